/*
 * Builds the absolute URI of the current request as a client outside the server should see it. It
 * starts from the JAX-RS absolute path and switches http to https when the first X-Is-Secure value
 * is "on". When the proxy URL header is present, that URL becomes the base and the request's
 * relative path is appended. A proxy URL that fails to parse is logged, and the scheme-adjusted
 * URI is returned instead.
 */
package cz.talretro.net.server.services;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class AbsolutePath {

	private static final Logger LOG = LoggerFactory.getLogger(AbsolutePath.class);

	private static final String FLEXIBEE_PROXY_URL_HEADER_NAME = "X-FlexiBee-Proxy-URL";

	public static URI get(UriInfo uriInfo, HttpHeaders httpHeaders) {
		URI result = uriInfo.getAbsolutePath();

		List<String> secureHeaderValues = httpHeaders.getRequestHeader("X-Is-Secure");
		if (secureHeaderValues != null && !secureHeaderValues.isEmpty() && "on".equalsIgnoreCase(secureHeaderValues.get(0))
				&& result.getScheme() != null && "http".equalsIgnoreCase(result.getScheme())) {
			result = UriBuilder.fromUri(result).scheme("https").build();
		}

		String proxyUrlStr = httpHeaders.getRequestHeaders().getFirst(FLEXIBEE_PROXY_URL_HEADER_NAME);
		if (proxyUrlStr == null) return result;
		try {
			URI proxyUrl = new URI(proxyUrlStr);
			// The proxy URL replaces scheme, host and base path, so the https switch above has no
			// effect on this branch.
			return UriBuilder.fromUri(proxyUrl).path(uriInfo.getPath()).build();
		} catch (URISyntaxException e) {
			LOG.error(FLEXIBEE_PROXY_URL_HEADER_NAME + " is not valid URI", e);
			return result;
		}
	}

	private AbsolutePath() {
	}
}
