/*
 * Keeps one server-wide cache of OpenID provider endpoints, keyed by URL, and of associations,
 * keyed by endpoint, and refills an entry from OpenIdProtocol when it is missing or expired.
 * Callers first resolve an endpoint with lookupEndpoint, then pass it to lookupAssociation.
 * replaceInvalidAssociation overwrites an association that the provider has rejected.
 */
package cz.talretro.net.server.services.authn.openid;

import cz.talretro.net.server.services.authn.AuthnException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Uloziste pro endpointy a asociace pro veskera OpenID protokol (globalni v ramci serveru, spolecne pro vsechny OpenID provideri a vsechny klienty).
 * Expirovane endpointy a asociace se pri dalsim pouziti znovu zjisti.
 */
public class OpenIdEndpointsCache {

	private static final Logger LOG = LoggerFactory.getLogger(OpenIdEndpointsCache.class);
	
	private static final String ENDPOINT_NAME_GOOGLE = "Google";
	private static final String ENDPOINT_ALIAS_GOOGLE = "ext1";
	public static final String ENDPOINT_URL_GOOGLE = "https://www.google.com/accounts/o8/id";
	
	private static final String ENDPOINT_NAME_YAHOO = "Yahoo";
	private static final String ENDPOINT_ALIAS_YAHOO = "ax";
	public static final String ENDPOINT_URL_YAHOO	= "http://open.login.yahooapis.com/openid20/www.yahoo.com/xrds";
	
	
	/**
	 * Holder idiom: the single instance is built when this nested class is first initialized,
	 * which happens on the first getInstance call.
	 */
	private static class OpenIdProtocolCacheHolder {
		static OpenIdEndpointsCache instance = new OpenIdEndpointsCache();  
	}
	
	public static OpenIdEndpointsCache getInstance() {
		return OpenIdProtocolCacheHolder.instance;
	}

	
	/**
	 * Both maps are concurrent because the one instance serves all requests; the shown code only
	 * puts entries and never removes them.
	 */
	private Map<String, Endpoint> endpointCache = new ConcurrentHashMap<String, Endpoint>();
	private Map<Endpoint , Association> associationCache = new ConcurrentHashMap<Endpoint, Association>();
	
	
	public Endpoint lookupEndpoint(String nameOrUrl) throws AuthnException {
		String url = null;
		String alias = null;

	
		// Any value with an http or https prefix is used directly as the discovery URL with the
		// default alias. Only the one provider name below is recognised, and every other string is
		// rejected.
		if(nameOrUrl.startsWith("http://") || nameOrUrl.startsWith("https://")) {
			url = nameOrUrl;
		} else if (ENDPOINT_NAME_GOOGLE.equals(nameOrUrl)) {
			url = ENDPOINT_URL_GOOGLE;
			alias = ENDPOINT_ALIAS_GOOGLE;
	
		} else {
			throw new AuthnException("Cannot find OP URL by name: "+nameOrUrl);
		}
		
		Endpoint endpoint = endpointCache.get(url);
		
		if(endpoint != null && !endpoint.isExpired()) {
			return endpoint;
		}
		
		endpoint = OpenIdProtocol.requestEndpoint(url, alias != null ? alias : "ext1");
		endpointCache.put(url, endpoint);
		return endpoint;
	}
	
	public Association lookupAssociation(Endpoint endpoint) throws AuthnException {
		Association assoc = associationCache.get(endpoint);
		if (assoc != null && !assoc.isExpired()) {
			return assoc;
		}

		assoc = OpenIdProtocol.requestAssociation(endpoint);
		associationCache.put(endpoint, assoc);
		return assoc;
	}
	
	public Association replaceInvalidAssociation(Endpoint endpoint) throws AuthnException {
		Association newAssocation = OpenIdProtocol.requestAssociation(endpoint);
		// put returns the previous value, so the log shows the replaced association, or null if
		// none was cached; a new association is fetched and stored either way.
		Association invalidAssociation = associationCache.put(endpoint, newAssocation);
		LOG.info("Invalid association "+invalidAssociation+" for endpoint "+endpoint+" replaced");
		return newAssocation;
	}


}
