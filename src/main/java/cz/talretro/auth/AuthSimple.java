package cz.talretro.auth;

import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.vo.UserInfo;

/**
 * Základní autentifikační třída. Heslo je uloženo v databázi tak jak je přijato od klienta
 * 
 *
 */
public class AuthSimple extends AuthBaseV2{

	public boolean authenticate(UserAuthenticationFacade connection, String password, String pinOrToken)
	{
        return connection.verifyOtp(pinOrToken) && connection.verifyPassword(password);
	}

	public UserInfo initNewUserInfo(UserInfo userInfo)
	{
		userInfo.setCreateCompany(true);
		return userInfo;
	}

	public String encryptPassword(String plainTextPassword)
	{
		return plainTextPassword;
	}
}
