package cz.talretro.auth;

import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.service.WSBlockedException;
import cz.talretro.util.AuthUtils;
import cz.talretro.vo.UserInfo;

public abstract class AuthBaseV2 implements Auth
{
	protected AuthUtils authUtils = new AuthUtils();

	public UserInfo initNewUserInfo(UserInfo userInfo)
	{
		return userInfo;
	}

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

	public String encryptPassword(String plainTextPassword)
	{
		return authUtils.encryptPasswordForSave(plainTextPassword);
	}
    
    @Override
    public boolean authenticateRefresh(UserAuthenticationFacade connection, long validTill) throws WSBlockedException {
        return connection.isUserAvailable() && connection.isRefreshTokenValid();
    }
}
