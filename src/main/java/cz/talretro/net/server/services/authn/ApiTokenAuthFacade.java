package cz.talretro.net.server.services.authn;

import cz.talretro.vo.UserInfo;

import javax.servlet.http.HttpServletRequest;

/**
 * API token authentication.
 */
public interface ApiTokenAuthFacade
{
	/**
	 * The implementation is referenced only by its name, so this interface has no compile-time
	 * dependency on that class.
	 */
	static final String IMPLEMENTATION_CLASS_NAME = "cz.talretro.server.apitoken.ApiTokenAuthFacadeImpl";
	
	/**
	 * Checks whether the token is valid and returns UserInfo info about corresponding user.
	 *
	 * @param token Full token specification as passed from the client.
	 * @param clientData Client's request
	 * @return User info
	 * @throws ApiTokenAuthException Invalid token
	 */
	UserInfo authenticate(String token, HttpServletRequest clientData) throws ApiTokenAuthException;
}
