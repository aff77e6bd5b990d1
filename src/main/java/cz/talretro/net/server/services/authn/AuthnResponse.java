/*
 * Pairs an authentication request id with the authenticated UID, which getAuthorizationUID
 * returns.
 */
package cz.talretro.net.server.services.authn;

import cz.talretro.net.server.services.authn.registry.AuthnRequestId;

public class AuthnResponse
{

	private AuthnRequestId requestId;
	private String authnUID;
	
	public AuthnResponse(AuthnRequestId requestId, String authnUID)
	{
		// A null request id or a null or empty UID throws IllegalArgumentException before any
		// field is set.
		Args.notNull(requestId);
		Args.notEmpty(authnUID);
		
		this.requestId = requestId;
		this.authnUID = authnUID;
	}
	
	public AuthnRequestId getRequestId()
	{
		return this.requestId;
	}
	
	public String getAuthorizationUID()
	{
		return this.authnUID;
	}

}
