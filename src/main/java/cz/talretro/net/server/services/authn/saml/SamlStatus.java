package cz.talretro.net.server.services.authn.saml;

import cz.talretro.net.server.services.authn.AuthnInvalidResponseException;

/**
 * Enumeration of SAML2 possible status codes.
 *
 */
public enum SamlStatus
{
	/**
	 * Authentication successful.
	 */
	SUCCESS,

	/**
	 * Any other unknown state or error on IdP side.
	 */
	OTHER_UNKNOWN_OR_FAILED;


	/**
	 * Determines {@link SamlStatus} for given URN status code in String (which is actually the
	 * "detail" section of SAML 2 response).
	 *
	 * @param statusCode status code inside given SAML response
	 *
	 * @return authentication status
	 *
	 * @throws AuthnInvalidResponseException thrown when unknown namespace is found
	 */
	public static SamlStatus forStatusCodeURI(String statusCode) throws AuthnInvalidResponseException
	{
		String statusRootUrn = "urn:oasis:names:tc:SAML:2.0:status";
		// Requires the namespace followed by a colon; a null code throws NullPointerException
		// here.
		if (!statusCode.startsWith(statusRootUrn + ":"))
		{
			throw new AuthnInvalidResponseException("Unknown namespace in SAML 2.0 status code");
		}
		
		// "urn:oasis:names:tc:SAML:2.0:status:Success" leaves "Success".
		String code = statusCode.substring(statusRootUrn.length()+1);
		
		// Exact, case-sensitive match. Any other code in the namespace maps to
		// OTHER_UNKNOWN_OR_FAILED.
		return "Success".equals(code) ? SUCCESS : OTHER_UNKNOWN_OR_FAILED;
	}

}
