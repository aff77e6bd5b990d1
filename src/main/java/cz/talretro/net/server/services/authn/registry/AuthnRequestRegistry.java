package cz.talretro.net.server.services.authn.registry;

import cz.talretro.net.server.services.authn.AuthnException;
import cz.talretro.net.server.services.authn.AuthnInvalidResponseException;
import cz.talretro.net.server.services.authn.AuthnProtocol;
import cz.talretro.net.server.services.authn.AuthnProtocolData;
import cz.talretro.net.server.services.authn.openid.OpenIdProtocolData;
import cz.talretro.net.server.services.authn.saml.SamlProtocolData;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

/**
 * SSO request storage interface.
 *
 */
public interface AuthnRequestRegistry
{

	/**
	 * Initiates SAML 2.0 login process. Forwards the user to IdP login page.
	 *
	 * @param uriInfo
	 * @param httpHeaders
	 * @param returnUrl OPTIONAL URL for redirection after successful login
	 * @param samlData data needed for logging-in through SAML
	 *
	 * @return authentication request for given input
	 *
	 * @throws AuthnException
	 */
	public AuthnRequest<SamlProtocolData> createSamlRequest(UriInfo uriInfo, HttpHeaders httpHeaders, String returnUrl,
			SamlProtocolData samlData) throws AuthnException;


	/**
	 * Creates new OpenID authentication request for supplied data.
	 *
	 * @param request {@link HttpServletRequest} from handling servlet
	 * @param returnUrl OPTIONAL URL for redirection after successful login
	 * @param opDomain openID provider's domain (entered by user)
	 *
	 * @return AuthnRequest object instance
	 *
	 * @throws AuthnException
	 */
	public AuthnRequest<OpenIdProtocolData> createOpenIdRequest(HttpServletRequest request, String returnUrl, String opDomain) throws AuthnException;


	/**
	 * Removes given request from the storage.
	 *
	 * @param reqId 'RelayState' request ID
	 * @param expectedType SSO protocol (SAML, OpenID, ..)
	 * @param searchBrothers if true, and request not found, search will go to cluster proxy
	 *            brothers as well
	 *
	 * @return request container
	 *
	 * @throws AuthnException
	 * @throws AuthnInvalidResponseException thrown when SSO request not found (i.e. probaby timed
	 *             out or unknown ID specified in query - assuming invalid / timed out request)
	 */
	public <T extends AuthnProtocolData> AuthnRequest<T> removeRequest(AuthnProtocol expectedType, AuthnRequestId reqId, boolean searchBrothers)
	        throws AuthnException, AuthnInvalidResponseException;


	/**
	 * Request destroyer for case the request is no longer needed and there is need for removing it
	 * form the request storage.
	 *
	 * @param req request to destroy
	 */
	public void destroyRequest(AuthnRequest<?> req);

}
