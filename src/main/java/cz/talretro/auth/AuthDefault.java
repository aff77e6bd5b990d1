package cz.talretro.auth;

import cz.talretro.auth.totp.OTPVerificator;
import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.service.WSTwoPhaseDifferentTimeException;
import cz.talretro.service.WSTwoPhaseNotAuthorizedException;
import cz.talretro.util.AuthUtils;
import cz.talretro.vo.UserInfo;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.StringTokenizer;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Defaultní implementace {@link Auth}, výchozí třída pro autentizaci.
 *
 */
public class AuthDefault extends AuthBaseV2
{
	/**
	 * Zahashuje heslo na základě typu a používá originální heslo pro získání soli. <br/>
	 * 
	 * Heslo je v podobě: typ:sůl:hash<br/>
	 * Pokud neobsahuje heslo řetezec v této podobě, pak se použije MD5 hash bez soli.
	 * @param plainTextPassword vstupní heslo
	 * @param origPassword heslo, které je již uloženo v databázi
	 * @return zahashované heslo připravené pro porovnání s heslem v DB
	 */
	public static String encryptPasswordForVerification(String plainTextPassword, String origPassword)
	{
		StringTokenizer st  = new StringTokenizer(origPassword, ":");
		if (st.countTokens() == 3)
		{
			String type = st.nextToken();
			String salt = st.nextToken();

			return AuthUtils.encryptPassword(plainTextPassword, type, salt);
		}
		else
		{
			return DigestUtils.md5Hex(plainTextPassword);
		}
	}
    
    /**
     * Autentifikace s kontrolou druhého faktoru
     * @param connection spojení s databázovým serverem
     * @param password heslo, které zadal uživatel
     * @param pinOrToken PIN nebo token podle zvoleného typu autentifikace
     * @return použitelnost uživatele na konkrétní firmě a zároveň i otestování správnosti hesla
     */
    @Override
    public boolean authenticate(UserAuthenticationFacade connection, String password, String pinOrToken) throws WSNotAuthorizedException, WSBlockedException
    {
        return authenticate(connection, password, pinOrToken, 0);
    }
    
    /**
     * Autentifikace s kontrolou druhého faktoru
     * @param connection spojení s databázovým serverem
     * @param password heslo, které zadal uživatel
     * @param pinOrToken PIN nebo token podle zvoleného typu autentifikace
     * @return použitelnost uživatele na konkrétní firmě a zároveň i otestování správnosti hesla
     */
    @Override
    public boolean authenticate(UserAuthenticationFacade connection, String password, String pinOrToken, long userTimestamp) throws WSNotAuthorizedException
    {
        if (!connection.isUserAvailable())
        {
            return false;
        }
        
        final boolean passwordVerified = connection.verifyPassword(password);
        
        if (passwordVerified && !connection.verifyOtp(pinOrToken))
        {
            if(userTimestamp != 0)
            {
                compareTimeServerVsClient(userTimestamp);
            }
            throw new WSTwoPhaseNotAuthorizedException();
        }

        return passwordVerified;
    }

    /**
     * Porovnání jestli se časy klienta a serveru rovnají (může dojít k generování jiného TOTP kódu)
     */
    private void compareTimeServerVsClient(long userTimestamp) throws WSTwoPhaseDifferentTimeException {
        LocalDateTime clientDateTime = LocalDateTime.ofInstant(Instant.ofEpochMilli(userTimestamp), ZoneOffset.UTC);
        LocalDateTime serverDateTime = LocalDateTime.now(ZoneOffset.UTC);
        OTPVerificator otpVerificator = new OTPVerificator();
        if (otpVerificator.isTimeDifferenceSignificant(clientDateTime, serverDateTime))
        {
            throw new WSTwoPhaseDifferentTimeException();
        }
    }
    
	@Override
	public boolean isTwoPhaseAuthEnabled(UserAuthenticationFacade connection, String username)
	{
        final UserInfo userInfo = connection.getUserInfo();
		return userInfo.isTwoPhaseAuthEnabledForUser();
	}
}
