package cz.talretro.api;


/**
 * Arguments of an evidence call: the request context and the URL suffix of the request
 * (format, e.g. ".xml"), used to build links in the answer.
 */
public class RequestArgs {

	private final RequestContext requestContext;
	private final String urlSuffix;

	public RequestArgs(RequestContext requestContext) {
		this(requestContext, "");
	}

	public RequestArgs(RequestContext requestContext, String urlSuffix) {
		this.requestContext = requestContext;
		this.urlSuffix = urlSuffix == null ? "" : urlSuffix;
	}

	public RequestContext getRequestContext() {
		return requestContext;
	}

	public String getUrlSuffix() {
		return urlSuffix;
	}
}
