/*
 * Stand-in for the API token service. Nothing in this server issues or stores API tokens (the
 * central database has no token table or column besides the password reset and refresh tokens),
 * so the tokens are the business of an outside service that is not part of this repository.
 * Without it every Bearer token is refused with 401 and the message asking for authentication.
 */
package cz.talretro.server.apitoken;

import cz.talretro.net.server.services.authn.ApiTokenAuthException;
import cz.talretro.net.server.services.authn.ApiTokenAuthFacade;
import cz.talretro.vo.UserInfo;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ApiTokenAuthFacadeImpl implements ApiTokenAuthFacade {

	@Override
	public UserInfo authenticate(String token, HttpServletRequest clientData) throws ApiTokenAuthException {
		throw new ApiTokenAuthException(HttpServletResponse.SC_UNAUTHORIZED, "authRequired");
	}
}
