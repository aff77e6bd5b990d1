package cz.talretro.net.server.services.authn.registry;

import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryHolder;
import cz.talretro.net.server.services.AbsolutePath;
import cz.talretro.net.server.services.authn.Args;
import cz.talretro.net.server.services.authn.AuthnException;
import cz.talretro.net.server.services.authn.AuthnHelper;
import cz.talretro.net.server.services.authn.AuthnInvalidResponseException;
import cz.talretro.net.server.services.authn.AuthnProtocol;
import cz.talretro.net.server.services.authn.AuthnProtocolData;
import cz.talretro.net.server.services.authn.openid.Association;
import cz.talretro.net.server.services.authn.openid.Endpoint;
import cz.talretro.net.server.services.authn.openid.OpenIdEndpointsCache;
import cz.talretro.net.server.services.authn.openid.OpenIdProtocolData;
import cz.talretro.net.server.services.authn.saml.SamlProtocolData;

import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Serves as storage for SSO requests. Remembers information needed before, during and after user
 * login via some SSO protocol.
 *
 */
public class AuthnRequestRegistryImpl implements AuthnRequestRegistry
{

	private static final Logger LOG = LoggerFactory.getLogger(AuthnRequestRegistryImpl.class);

	/**
	 * See {@link #removeTimedOutRequests()}
	 */
	private static final int REQUEST_TIMEOUT_LIMIT_IN_MINUTES = 15;

	/**
	 * See {@link #removeTimedOutRequests()}
	 */
	private static final long REQUEST_CLEANING_PERIOD = TimeUnit.MINUTES.toMillis(5);

	/**
	 * Source of randomness for request IDs.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * Map for associating returned request ID 'RelayState' query attributes with request data
	 * needed for response processing. Just an instance.
	 */
	private final ConcurrentMap<AuthnRequestId, AuthnRequest<?>> requests = new ConcurrentHashMap<>();

	/**
	 * Timer for cleaning invalid and unfinished SSO requests. Just an instance.
	 */
	private final Timer timer;


	/**
	 * Constructor starting asynchronous request cleaner.
	 */
	public AuthnRequestRegistryImpl()
	{
		// A daemon thread, so a pending cleaner never keeps the JVM alive on its own.
		this.timer = new Timer(this.getClass().getSimpleName() + ".Cleaner", true);
		// First run after 5 minutes, then every 5. With the 15-minute limit, an abandoned request
		// may stay in the map for up to about 20 minutes.
		this.timer.schedule(new TimerTask() {

			@Override
			public void run()
			{
				removeTimedOutRequests();
			}
		} , REQUEST_CLEANING_PERIOD, REQUEST_CLEANING_PERIOD);
	}


	/**
	 * Stops request cleaner timer.
	 */
	@PreDestroy
	public void stop()
	{
		this.timer.cancel();
	}


	/**
	 * Generates fresh request-ID 'RelayState' value.
	 *
	 * @return unique SSO request ID
	 *
	 * @throws AuthnException
	 */
	private AuthnRequestId generateRequestId() throws AuthnException
	{
		return generateRequestId("");
	}


	/**
	 * Generates fresh request-ID 'RelayState' value with given prefix.
	 *
	 * @param prefix prefix to be added to random string
	 *
	 * @return unique SSO request ID
	 *
	 * @throws AuthnException
	 */
	private AuthnRequestId generateRequestId(String prefix) throws AuthnException
	{
		// 40 letters or digits drawn from SecureRandom; start and end of 0 mean the whole
		// character range, filtered to alphanumerics. With the "id" prefix a SAML ID is 42
		// characters and starts with a letter, never a digit.
		return new AuthnRequestId(prefix + RandomStringUtils.random(40, 0, 0, true, true, null, RANDOM));
	}


	/**
	 * Removes all requests that are too old according to {@link #REQUEST_TIMEOUT_LIMIT_IN_MINUTES}.
	 *
	 * Invoked periodically from {@link #timer}.
	 */
	protected void removeTimedOutRequests()
	{
		Instant limit = Instant.now().minus(REQUEST_TIMEOUT_LIMIT_IN_MINUTES, ChronoUnit.MINUTES);
		// ConcurrentHashMap iteration tolerates removal during the loop and may or may not show
		// requests added meanwhile.
		for (AuthnRequest<?> authnRequest : this.requests.values())
		{
			if (authnRequest.isTimedOut(limit))
			{
				// removeRequest may take the same entry concurrently; a null result means another
				// caller already removed it, so only this call's own removals are logged.
				AuthnRequest<?> removedReq = requests.remove(authnRequest.getRequestId());
				if (removedReq != null)
				{
					LOG.info("Timed out SSO request " + removedReq + " removed");
				}
			}
		}
	}


	@Override
	public AuthnRequest<SamlProtocolData> createSamlRequest(UriInfo uriInfo, HttpHeaders httpHeaders, String returnUrl, SamlProtocolData samlData)
	        throws AuthnException
	{
		Args.notNull(samlData);
		Args.notNull(uriInfo);
		Args.notNull(httpHeaders);

		String reqUrl = AbsolutePath.get(uriInfo, httpHeaders).toString();
		// AbsolutePath output must end with "/sso" or AuthnException is thrown before any ID is
		// generated or stored.
		String responseConsumerUrl = prepareResponseProcessingUrl(reqUrl, "/sso-saml");

		AuthnRequest<SamlProtocolData> authnRequest = new AuthnRequest<>(AuthnProtocol.SAML, generateRequestId("id"), returnUrl,
				responseConsumerUrl, samlData);

		return storeRequest(authnRequest);
	}


	@Override
	public AuthnRequest<OpenIdProtocolData> createOpenIdRequest(HttpServletRequest request, String returnUrl, String opName) throws AuthnException
	{
		Args.notNull(request);
		Args.notEmpty(opName);

		Endpoint endpoint = OpenIdEndpointsCache.getInstance().lookupEndpoint(opName);
		Association association = OpenIdEndpointsCache.getInstance().lookupAssociation(endpoint);

		AuthnRequestId requestId = generateRequestId();
		String responseConsumerUrl = prepareResponseProcessingUrl(request.getRequestURL().toString(), "/sso-openid");
		// The OpenID response consumer URL itself carries the request ID as the RelayState
		// parameter, so the response can be matched back to this entry.
		String responseConsumerUrlWithRelayStateParam = AuthnHelper.appendUrlParameter(responseConsumerUrl, "RelayState", requestId.getId());
		OpenIdProtocolData protocolData = new OpenIdProtocolData(endpoint, association);

		AuthnRequest<OpenIdProtocolData> authnRequest = new AuthnRequest<>(AuthnProtocol.OPENID, requestId, returnUrl,
				responseConsumerUrlWithRelayStateParam, protocolData);

		return storeRequest(authnRequest);
	}


	/**
	 * Add given request to the map for later resolving.
	 *
	 * @param req request to store
	 *
	 * @throws AuthnException
	 */
	private <T extends AuthnProtocolData> AuthnRequest<T> storeRequest(AuthnRequest<T> req) throws AuthnException
	{
		// On an ID collision the earlier request is replaced and lost; it is only logged.
		AuthnRequest<?> oldReq = this.requests.put(req.getRequestId(), req);
		if (oldReq != null)
		{
			LOG.warn("SSO request collision occured, old request " + oldReq.getRequestId() + " was replaced");
		}
		if (LOG.isDebugEnabled())
		{
			LOG.debug("SSO request stored successfully: " + req);
		}
		if (LOG.isTraceEnabled())
		{
			LOG.trace(String.format("storeRequest(%s): request.size()=%d", req, this.requests.size()));
		}

		return req;
	}


	@Override
	public <T extends AuthnProtocolData> AuthnRequest<T> removeRequest(AuthnProtocol expectedType, AuthnRequestId requestId, boolean askBrothers)
	        throws AuthnException, AuthnInvalidResponseException
	{
		if (LOG.isTraceEnabled())
		{
			LOG.trace("removeRequest(" + expectedType + ", " + requestId + "): requests.size()=" + this.requests.size());
		}

		@SuppressWarnings("unchecked")
		AuthnRequest<T> req = (AuthnRequest<T>) this.requests.remove(requestId);
		// Brothers are asked only after a local miss and only when the caller allows it.
		if (req == null && askBrothers)
		{
			// request not found on this (proxy) cluster node, ask brothers
			req = BrotherDiscoveryHolder.getInstance().getProxyBrothers().removeSsoRequest(expectedType, requestId);
		}

		if (req != null)
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug("SSO request " + requestId + " successfully removed");
			}
			// A found request of another protocol fails with AuthnException, not
			// AuthnInvalidResponseException.
			if (req.getType() != expectedType)
			{
				throw new AuthnException(String.format("Stored request ID=%s has wrong SSO service type %s (expected %s)", req.getRequestId(),
						req.getType(), expectedType));
			}

			return req;
		}
		else
		{
			// Covers unknown IDs, requests already consumed and requests dropped by the cleaner
			// alike.
			throw new AuthnInvalidResponseException("Unknown SSO request " + requestId + " specified");
		}
	}


	@Override
	public void destroyRequest(AuthnRequest<?> req)
	{
		try
		{
			// Never asks brothers. Failures, including a request already removed or timed out, are
			// logged and not rethrown.
			removeRequest(req.getType(), req.getRequestId(), false);
		}
		catch (Exception e)
		{
			LOG.error("SSO request removing failed", e);
		}
	}


	/**
	 * Prepares response processing URL from given request URL (e.g. login and RP ver. 2 URL),
	 * changes the path to the required local endpoint.
	 *
	 * @param requestUrl request URL (any) to be mapped to new one
	 * @param responsePagePath new servlet path to point to response handler
	 *
	 * @return response handler URL
	 *
	 * @throws AuthnException
	 */
	private String prepareResponseProcessingUrl(String requestUrl, String responsePagePath) throws AuthnException
	{
		if (!requestUrl.endsWith("/sso"))
		{
			throw new AuthnException("Login URL (path) does NOT end with '/sso'");
		}
		// Replaces only the trailing "/sso". For example ".../login/sso" with "/sso-saml" gives
		// ".../login/sso-saml".
		return requestUrl.substring(0, requestUrl.length() - "/sso".length()) + responsePagePath;
	}

}
