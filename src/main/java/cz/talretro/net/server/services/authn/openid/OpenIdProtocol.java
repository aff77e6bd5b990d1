/*
 * Implements the relying-party side of OpenID 2.0 over HTTP: finding a provider endpoint, setting
 * up an HMAC-SHA1 association, building the browser redirect URL and checking the signed response.
 * OpenIdEndpointsCache calls requestEndpoint and requestAssociation to fill its caches, and
 * authnRequest then builds the redirect from the endpoint and association held in
 * OpenIdProtocolData. When the browser returns, getRequestIdFromResponse reads the request id so
 * the caller can find the stored request. validateResponse then checks the mode, the required
 * fields, the return address and the signature before yielding the email. All methods are static
 * and share no mutable state.
 */
package cz.talretro.net.server.services.authn.openid;

import cz.talretro.net.server.services.authn.Args;
import cz.talretro.net.server.services.authn.AuthnException;
import cz.talretro.net.server.services.authn.AuthnHelper;
import cz.talretro.net.server.services.authn.AuthnInvalidResponseException;
import cz.talretro.net.server.services.authn.AuthnResponse;
import cz.talretro.net.server.services.authn.registry.AuthnRequest;
import cz.talretro.net.server.services.authn.registry.AuthnRequestId;
import cz.talretro.service.AuthnType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementace OpenID protokolu.
 */
public final class OpenIdProtocol {

	private static final Logger LOG = LoggerFactory.getLogger(OpenIdProtocol.class);
		
	/**
	 * Alias under which attribute exchange values are read from responses; it equals the alias the
	 * cache assigns to endpoints when none is given.
	 */
	private static final String DEFAULT_ALIAS = "ext1";

	private static final String HMAC_SHA1_ALGORITHM = "HmacSHA1";

	private static final String RESPONSE_MODE_POSSITIVE_ASSERTION = "id_res";

	/**
	 * Timeout passed to each HTTP call made here: 5 * 1000 = 5000 ms.
	 */
	private static final int HTTP_TIMEOUT_IN_MILLIS = 5 * 1000;
	
	private OpenIdProtocol() {
	}
	
	/**
	 * Builds the OpenID authentication request URL (GET request) for the given request.
	 * The realm is the concatenation of scheme, hostname and port of the response consumer URL.
	 */
	public static URI authnRequest(final AuthnRequest<OpenIdProtocolData> req) throws AuthnException {
		Args.notNull(req);
		
		String requestUrl;
		try {
			
			// return_to and the realm both come from the response consumer URL, so
			// validateResponse can later compare openid.return_to against that same value.
			requestUrl = OpenIdProtocol.getAuthenticationUrl(req.getProtocolData().getEndpoint(),req.getProtocolData().getAssociation(), req.getResponseConsumerUrl(), OpenIdProtocol.createRealmFromUrl(req.getResponseConsumerUrl()));
			if (LOG.isDebugEnabled()) {
				LOG.debug("OpenID request URL: {}",AuthnHelper.urlDecode(requestUrl));
			}
			return URI.create(requestUrl);
		
		} catch (URISyntaxException e) {
			throw new AuthnException("", e);
		}
	}
	
	/**
	 * Keeps the scheme, host and port, and drops user info, path, query and fragment. URI.getPort
	 * returns -1 when no port is given, and the seven-argument URI constructor then leaves the
	 * port out. A consumer URL with a callback path on port 8443 yields only scheme, host and
	 * :8443.
	 */
	private static String createRealmFromUrl(String url) throws URISyntaxException {
		URI uri = URI.create(url);
		return new URI(uri.getScheme(), null, uri.getHost(), uri.getPort(), null,  null, null).toString();
	}


	public static AuthnRequestId getRequestIdFromResponse(final HttpServletRequest request) throws AuthnInvalidResponseException, AuthnException {
		if (LOG.isDebugEnabled()) {
			String queryString = request.getQueryString();		
			if(StringUtils.isNotEmpty(queryString)) {
				LOG.debug("OpenID response: {}",AuthnHelper.urlDecode(queryString));
			}
		}
		
		// RelayState carries the id of the pending request; without it the response cannot be
		// matched to any stored request.
		String requestIdParam = request.getParameter("RelayState");
		if(StringUtils.isNotEmpty(requestIdParam)) {
			return new AuthnRequestId(requestIdParam);
		} else {
			throw new AuthnInvalidResponseException(String.format("OpenID response for unknown request (%s parameter is missing)","RelayState"));
		}
	
	}
	
	
	public static AuthnResponse validateResponse(final HttpServletRequest httpReq, final AuthnRequest<OpenIdProtocolData> req) throws AuthnException, AuthnInvalidResponseException {
		Args.notNull(httpReq);
		Args.notNull(req);
		
		byte[] macKey;
		
		// An invalidate_handle means the provider did not accept the association handle sent in
		// the request. A fresh association is therefore fetched and cached for later requests, and
		// its key is used for verification.
		String invalidateHandle = httpReq.getParameter("openid.invalidate_handle");
		if(StringUtils.isNotEmpty(invalidateHandle)) {
			
			// the provider invalidated our association -- request a new one and use its key
			Association newAssoc = OpenIdEndpointsCache.getInstance().replaceInvalidAssociation(req.getProtocolData().getEndpoint());
			macKey = newAssoc.getRawMacKey();	
			
		} else {
			macKey = req.getProtocolData().getAssociation().getRawMacKey();
		}

		// Response values are read under DEFAULT_ALIAS, not the endpoint's alias. The email from
		// the verified response is returned together with the original request id.
		Authentication authn = processResponse(httpReq, macKey, DEFAULT_ALIAS, req.getResponseConsumerUrl());
		
		return new AuthnResponse(req.getRequestId(), authn.getEmail());
	}
	
	
	/**
	 * Validate OpenID response. If succeded return authenticated user data otherwise throw {@link AuthnInvalidResponseException}.
	 */
	private static Authentication processResponse(final HttpServletRequest request, final byte[] macKey, final String alias, final String returnTo) throws AuthnException, AuthnInvalidResponseException { 
		Args.notNull(request);
		Args.notNull(macKey);
		Args.notEmpty(alias);
		Args.notEmpty(returnTo);

		// The mode is checked first, so cancel and error responses fail with their own message
		// before any field checks.
		verifyResponseMode(request, RESPONSE_MODE_POSSITIVE_ASSERTION);

		// validate presence of required fields
		final String identity = request.getParameter("openid.identity");
		if (identity == null) {
			throw new AuthnInvalidResponseException("Missing 'openid.identity'.");
		}

		if (request.getParameter("openid.invalidate_handle") != null) {
			throw new AuthnInvalidResponseException("Invalidate handle.");
		}
		
		final String sig = request.getParameter("openid.sig");
		if (sig == null) {
			throw new AuthnInvalidResponseException("Missing 'openid.sig'.");
		}

		final String signed = request.getParameter("openid.signed");
		if (signed == null) {
			throw new AuthnInvalidResponseException("Missing 'openid.signed'.");
		}

		// verify return_to
		final String actualReturnTo = request.getParameter("openid.return_to");
		// Exact string match: a differing parameter order or encoding in openid.return_to fails,
		// as does a missing value (null).
		if (!returnTo.equals(actualReturnTo)) {
			throw new AuthnInvalidResponseException("Bad 'openid.return_to'.");
		}
		
		final String emailParamName = "openid." + alias + ".value.email";
		final String email = request.getParameter(emailParamName);
		if(StringUtils.isEmpty(email)) {
			throw new AuthnInvalidResponseException(String.format("Missing '%s' parameter",emailParamName));
		}
		
		// Verify signed request data. (check signature)
		final List<String> signedParams = Arrays.asList(signed.split("[\\,]+"));
		// Identity, return_to and the email must be among the signed fields; otherwise a valid
		// signature over other fields would not cover the values used here.
		for (String requiredParam : new String[] { "identity", "return_to", alias + ".value.email" }) {
			if (!signedParams.contains(requiredParam)) {
				throw new AuthnInvalidResponseException(String.format("Parameter 'openid.%s' is not signed.", requiredParam));
			}
		}
		
		// Rebuilds the key-value text the signature covers. Each signed field becomes one
		// name:value line in the listed order, ending in a newline, and a missing parameter
		// contributes an empty value. For signed "identity,return_to" the text is
		// identity:I\nreturn_to:R\n.
		final StringBuilder sb = new StringBuilder(512);
		for (String param : signedParams) {
			sb.append(param).append(':');
			final String value = request.getParameter("openid." + param);
			if (value != null) {
				sb.append(value);
			}
			sb.append('\n');
		}
		
		// The locally computed Base64 HMAC must equal openid.sig character for character.
		if (!sig.equals(getHmacSha1(sb.toString(), macKey))) {
			throw new AuthnInvalidResponseException("Verify signature failed.");
		}
		
		// parse response request params
		final Authentication auth = new Authentication();
		auth.setIdentity(identity);
		auth.setEmail(email);
		auth.setFullname(request.getParameter("openid." + alias + ".value.fullname"));
		auth.setFirstname(request.getParameter("openid." + alias + ".value.firstname"));
		auth.setLastname(request.getParameter("openid." + alias + ".value.lastname"));
		auth.setGender(request.getParameter("openid." + alias + ".value.gender"));
		auth.setLanguage(request.getParameter("openid." + alias + ".value.language")); 
		return auth;

	}
	
	/**
	 * A null or unknown mode falls through to the last check and is reported as unexpected.
	 */
	private static void verifyResponseMode(final HttpServletRequest request, final String expectedMode) throws AuthnInvalidResponseException {
		final String respMode = request.getParameter("openid.mode");
		if ("cancel".equals(respMode)) {
			throw new AuthnInvalidResponseException("OpenID autentization canceled (by user)");	// user doesn't approved identity revealation
		}
		
		if ("error".equals(respMode)) {
			throw new AuthnInvalidResponseException("OpenID autentization failed: " + request.getParameter("openid.error"));	 // operationaly error
		}
		
		if (!expectedMode.equals(respMode)) {
			throw new AuthnInvalidResponseException("Unexpected OpenID response mode: "+ respMode);
		}
	}
	
	/**
	 * For HMAC-SHA1 
	 */
	private static String getHmacSha1(final String data, final byte[] key) throws AuthnException  {
		try {
			// Computes HMAC-SHA1 over the UTF-8 bytes of data with the raw association key and
			// returns it as Base64, so it can be compared with openid.sig. Checked failures are
			// wrapped in AuthnException.
			final Mac mac = Mac.getInstance(HMAC_SHA1_ALGORITHM);
			mac.init(new SecretKeySpec(key, HMAC_SHA1_ALGORITHM));
			return Base64.encodeBase64String(mac.doFinal(data.getBytes("UTF-8")));
		} catch (GeneralSecurityException e) {
			throw new AuthnException("Security exception",e);
		} catch (IllegalStateException e) {
			throw new AuthnException(e);
		} catch (UnsupportedEncodingException e) {
			throw new AuthnException(e);
		}
	}
	
	/**
	 * Builds a checkid_setup query. identifier_select for both claimed_id and identity lets the
	 * provider choose the user identity, and an attribute exchange fetch under the given alias
	 * marks email as required. The realm parameter is left out when empty.
	 */
	private static String getAuthnQuery(String alias, String returnTo, String associationHandle, String realm) throws AuthnException {
		List<String> list = new ArrayList<>(10);
		list.add("openid.ns=http://specs.openid.net/auth/2.0");
		list.add("openid.claimed_id=http://specs.openid.net/auth/2.0/identifier_select");
		list.add("openid.identity=http://specs.openid.net/auth/2.0/identifier_select");
		list.add("openid.mode=checkid_setup");
		
		
		list.add("openid.ns."+alias+"=http://openid.net/srv/ax/1.0");
		list.add("openid."+alias+".mode=fetch_request");
		list.add("openid."+alias+".type.email=http://axschema.org/contact/email");
		list.add("openid."+alias+".required=email");
		
		list.add("openid.return_to="+ returnTo);
    	
		list.add("openid.assoc_handle="+ associationHandle); 
		if(StringUtils.isNotEmpty(realm)) {
			list.add("openid.realm="+realm);
		}
	    	
		return AuthnHelper.buildQuery(list);
	}
	
	/**
	 * Association request with a no-encryption session and HMAC-SHA1, so the response carries the
	 * MAC key directly; this is why requestAssociation accepts only https.
	 */
	private static String getAssocQuery() throws AuthnException {
		List<String> list = new ArrayList<>(4);
		list.add("openid.ns=http://specs.openid.net/auth/2.0");
		list.add("openid.mode=associate");
		list.add("openid.session_type=no-encryption");
		list.add("openid.assoc_type=HMAC-SHA1");

		return AuthnHelper.buildQuery(list);
	}
	
	/** Return OpenID authentication URL for specified <b>endpoint</b> and <b>realm</b>. */
	private static String getAuthenticationUrl(Endpoint endpoint, Association association, String returnTo, String realm) throws AuthnException {	
		// Appends the query with '&' when the endpoint URL already has a query string, else with
		// '?'.
		String url = endpoint.getUrl() + (endpoint.getUrl().contains("?") ? '&' : '?') + getAuthnQuery(endpoint.getAlias(), returnTo, association.getAssociationHandle(), realm);
		return url;
	}
	
	/**
	 * Sends HTTP request to <b>url</b> and returns {@link Endpoint} built from the <code>URI</code> element of the response. 
	 */
	public static Endpoint requestEndpoint(String url, String alias) throws AuthnException {
		Args.notEmpty(url);
		Args.notEmpty(alias);

		// Fetches the discovery document, asking for XRDS. The endpoint URL is the text
		// AuthnHelper.mid takes between <URI> and </URI>, and its lifetime comes from the response
		// via AuthnHelper.getMaxAge. The alias is stored for later authentication queries.
		Map<String, String> map = AuthnHelper.httpRequest(url, "GET", "application/xrds+xml", null, HTTP_TIMEOUT_IN_MILLIS);

		Endpoint endpoint = new Endpoint(AuthnHelper.mid(AuthnHelper.getContent(map), "<URI>", "</URI>"), alias, AuthnHelper.getMaxAge(map));

		if (LOG.isDebugEnabled()) {
			LOG.debug("Determined endpoint: " + endpoint);
		}
		return endpoint;
	}
	
	/**
	 * Read association parameters for specified <b>endpoint</b> from the key-value HTTP response.
	 */
	public static Association requestAssociation(Endpoint endpoint) throws AuthnException {
		Args.notNull(endpoint);

		String endpointUrl = endpoint.getUrl();
		// The association key travels unencrypted, so only https endpoints are accepted.
		if (!endpointUrl.startsWith("https://")) {
			throw new AuthnException("OpenID provider endpoint is not secure (to exchange keys): " + endpointUrl);
		}
		
		Map<String, String> map = AuthnHelper.httpRequest(endpointUrl, "POST", "*/*", getAssocQuery(), HTTP_TIMEOUT_IN_MILLIS);

		BufferedReader r;
		try {
			Association assoc = new Association();
			r = new BufferedReader(new StringReader(AuthnHelper.getContent(map)));
			String line;
			// Each line is split at its first colon into key and value. Lines without a colon and
			// unknown keys are ignored, and a missing field leaves that property unset.
			while ((line = r.readLine()) != null) {
				line = line.trim();
				final int pos = line.indexOf(':');
				if (pos != -1) {
					final String key = line.substring(0, pos);
					final String value = line.substring(pos + 1);

					if ("session_type".equals(key)) {
						assoc.setSessionType(value);
					} else if ("assoc_type".equals(key)) {
						assoc.setAssociationType(value);
					} else if ("assoc_handle".equals(key)) {
						assoc.setAssociationHandle(value);
					} else if ("mac_key".equals(key)) {
						assoc.setMacKey(value);
					} else if ("expires_in".equals(key)) {
						// expires_in is in seconds; multiplying by 950 instead of 1000 gives
						// milliseconds while keeping 95% of the lifetime, e.g. 3600 s becomes
						// 3420000 ms rather than 3600000.
						assoc.setMaxAge(Long.parseLong(value) * 950); // sec -> ms (trochu ranejs kvuli timeskew)
					}
				}
			}
			
			if(LOG.isDebugEnabled()) LOG.debug("Determined association: {}", assoc);
			return assoc;
		} catch (IOException e) {
			// Reading from an in-memory StringReader does no real I/O, so this branch is not
			// expected to run.
			throw new RuntimeException("IOException is impossible!", e);
		}
	}

	/**
	 * Resolves the discovery URL for an authentication type: the fixed provider URL, or the
	 * configured login URL for generic OpenID, which must not be blank. Any other type is
	 * rejected.
	 */
	public static String getEndpointUrl(AuthnType authnType, String ssoLoginUrl) throws AuthnException {
		if (authnType == AuthnType.GOOGLE) {
			return OpenIdEndpointsCache.ENDPOINT_URL_GOOGLE;
			
		} else if (authnType == AuthnType.OPENID) {
			if(StringUtils.isBlank(ssoLoginUrl)) {
				throw new AuthnException("OpenID protocol is not configured properly. Please specify endpoint (login) URL.");
			}
			return ssoLoginUrl;
		} else {
			throw new AuthnException(String.format("Unexpected authentication type: %s", authnType));
		}
	}
	
}
