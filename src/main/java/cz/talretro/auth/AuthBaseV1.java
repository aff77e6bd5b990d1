/*
 * Lets a subclass implement a single four-argument authenticate: the final facade-based
 * authenticate reads the username and UserInfo from the facade and forwards them with the
 * password. The remaining Auth methods get defaults: passwords are hashed through AuthUtils, new
 * user info passes through getUserInfo unchanged, password change is allowed, two-phase auth is
 * off, and refresh depends only on the facade.
 */
package cz.talretro.auth;

import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.util.AuthUtils;
import cz.talretro.vo.UserInfo;

import java.sql.Connection;

public abstract class AuthBaseV1 implements Auth
{
	private AuthUtils authUtils = new AuthUtils();

	public abstract boolean authenticate(Connection connection, UserInfo userInfo, String username, String password);

	@Override
	final public boolean authenticate(UserAuthenticationFacade connection, String password, String otpCode) throws WSNotAuthorizedException
	{
		String username = connection.getUsername();
		UserInfo userInfo = connection.getUserInfo();

		// Subclasses receive a null Connection here, and the OTP code is never checked on this
		// path.
		return authenticate(null, userInfo, username, password);
	}

	@Override
	public UserInfo initNewUserInfo(UserInfo userInfo)
	{
		return getUserInfo(null, userInfo);
	}

	@Override
	public String encryptPassword(String plainTextPassword)
	{
		return authUtils.encryptPasswordForSave(plainTextPassword);
	}

	public UserInfo getUserInfo(Connection connection, UserInfo userInfo)
	{
		return userInfo;
	}

	@Override
	public boolean canChangePassword(String username)
	{
		return true;
	}
    /**
	 * Metoda informuje zda je pro daného uživatele nastaveno dvoufaktorové ověřování.
	 * 
     * @param connection spojení s databázovým serverem
     * @param username jméno uživatele
     * @return informace, zda je nastaveno dvoufáktorové ověřování pro daného uživatele
     */
    @Override
    public boolean isTwoPhaseAuthEnabled(UserAuthenticationFacade connection, String username)
    {
        return false;
    }
    
    @Override
    public boolean authenticateRefresh(UserAuthenticationFacade connection, long validTill) throws WSNotAuthorizedException, WSBlockedException {
        // validTill is not consulted, and the token check runs only once the user is available.
        return connection.isUserAvailable() && connection.isRefreshTokenValid();
    }
}
