/*
 * Servlet filter that normalises each request it handles before the application sees it, and
 * clears the request-scoped state afterwards. doFilter logs the request and may redirect or reject
 * plain HTTP. It then stacks HttpServletRequestWrapper layers, each wrapping the previous one, to
 * fix the content type, the scheme, the Accept and Accept-Language headers and a trailing slash.
 * Next it sets response headers for server version, trace context, CORS and caching, and records
 * the host and port. Finally it either forwards /c/…/activiti paths to /activiti or continues the
 * chain. init must run first, because doFilter uses the configuration and thread pool monitor it
 * resolves.
 */
package cz.talretro.net.server;

import cz.talretro.api.ForceHttps;
import cz.talretro.api.HostAndPort;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.http.NoParametersRequestWrapper;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.net.server.services.RequestContextCleaner;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSStringUtils;
import cz.talretro.vo.OpaqueId;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FlexiBeeHandlerFilter implements Filter {
	private static final Logger LOG = LoggerFactory.getLogger(FlexiBeeHandlerFilter.class);
	/**
	 * Matches /c/<segment>/activiti with an optional remainder; group 1 is the segment after /c/
	 * and group 2 the rest, e.g. /c/demo/activiti/tasks gives demo and tasks.
	 */
	private static final Pattern PATTERN = Pattern.compile("/c/([^/]+)/activiti/?(.*)"); 
    /**
     * Matches a final slash at the end of a URI, optionally followed by a ;parameter segment;
     * group 1 keeps the parameter, so replacing the match with $1 drops only the slash.
     */
    private static final Pattern TRAILING_SLASH = Pattern.compile("/(;[^/]*)?$");
    /**
     * Separators allowed in the configured origin list: any run of commas, semicolons and
     * whitespace.
     */
    private static final Pattern ORIGIN_LIST_SEPARATOR = Pattern.compile("[,;\\s]+");
    public static final String HTTP = "http";
    public static final String HTTPS = "https";
    public static final String X_IS_SECURE_HEADER = "X-Is-Secure";
    public static final String X_IS_SECURE_ON = "on"; 
    
    private ServerConfiguration cfg;
    private ServerThreadPoolMonitor serverThreadPoolMonitor;
    
    /**
     * Returns the first cookie whose name equals name exactly; a null array from getCookies()
     * becomes an empty Optional.
     */
    public static Optional<Cookie> getCookieByName(HttpServletRequest request, String name) {
        final Cookie[] cookies = request.getCookies();

        if (cookies == null) {
            return Optional.empty();
        }

        return Arrays.stream(cookies)
                .filter(c -> Objects.equals(name, c.getName()))
                .findFirst();
    }

    /**
     * True when the forceOldWui cookie parses as true (case-insensitive; any other value is
     * false), when running in the cloud on port 7000, or when the license does not support the new
     * app. Because of short-circuit evaluation, the supplier is called only when neither earlier
     * condition holds.
     */
    public static boolean stayInOldWui(final HttpServletRequest request, Supplier<OpaqueId> licenseGroupId) {

        final boolean forceOldWui = getCookieByName(request, "forceOldWui")
                .map(Cookie::getValue)
                .map(Boolean::parseBoolean)
                .orElse(false);

        // On admin port of the cloud the old UI is kept
        final boolean isCloudAdminPort = Cloud.isCloud() && request.getServerPort() == 7000;

        return forceOldWui || isCloudAdminPort || !isFlexiAppSupported(licenseGroupId);
    }

    private static boolean isFlexiAppSupported(Supplier<OpaqueId> licenseGroupId) {

        final boolean isFlexiAppSupported = CsLicenseHelper.instance(licenseGroupId.get()).isFlexiAppSupported();
        return isFlexiAppSupported;
    }

    /**
     * Secure if the scheme is https in any case, or, only under cloud config, if X-Is-Secure
     * equals on ignoring case; e.g. scheme http with header ON counts only when cloudConfig is
     * true.
     */
    private static boolean isSecureConnection(String scheme, String isSecureHeader, boolean cloudConfig) {
    	return HTTPS.equalsIgnoreCase(scheme) || (cloudConfig && X_IS_SECURE_ON.equalsIgnoreCase(isSecureHeader));
	}

	/**
	 * Always honours the X-Is-Secure header whatever the configured cloud mode, so the redirect
	 * and scheme decisions can differ from what isSecure() later reports.
	 */
	private static boolean isHttpsForRedirect(String scheme, String isSecureHeader) {
		return isSecureConnection(scheme, isSecureHeader, true);
	}

	private static boolean isAllowedOrigin(String access, String origin) {
		if (access.contains("*")) {
			return true;
		}
		final String trimmedOrigin = origin.trim();
		if (trimmedOrigin.isEmpty()) {
			return false;
		}
		return Arrays.stream(ORIGIN_LIST_SEPARATOR.split(access.trim()))
				.anyMatch(allowed -> allowed.equalsIgnoreCase(trimmedOrigin));
	}

	/**
	 * Resolves the shared configuration and the monitor once; doFilter dereferences both, so it
	 * depends on this having run.
	 */
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.cfg = FlexiContainer.getMainComponent(ServerConfiguration.class);
		this.serverThreadPoolMonitor = FlexiContainer.getMainComponent(ServerThreadPoolMonitor.class);
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) servletRequest;
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        
        // Paired with requestFinished in the outer finally, so the count stays balanced even on
        // the early returns of the HTTPS redirect or rejection.
        this.serverThreadPoolMonitor.requestStarted(request);
        try {

        // Path info can be null; an empty string keeps the startsWith checks below from failing.
        String target = request.getPathInfo();
        if (target == null) {
            target = "";
        }
        String requestMethod = request.getMethod();
        String requestScheme = request.getScheme();
        String requestURL = request.getRequestURL().toString();
        final String requestUrlWithQuery = requestURL + (request.getQueryString() != null ? ("?" + request.getQueryString()) : "");
        // Status checks and static files are logged only at debug level, keeping routine traffic
        // out of the info log.
        if (isSpamRequest(request, target)) {
        	LOG.debug("{} {}", requestMethod, requestUrlWithQuery);
        } else {
        	LOG.info("{} {}", requestMethod, requestUrlWithQuery);
        }
		// Form-encoded POST or PUT requests outside the user and login paths are rewrapped when
		// the URL ends in .xml or .json, passing that media type to the wrapper. Other URLs keep
		// the request unchanged and are not logged.
		if (MediaType.APPLICATION_FORM_URLENCODED.equals(request.getContentType())
				&& ("POST".equals(requestMethod) || "PUT".equals(requestMethod))
				&& !target.startsWith("/u")
				&& !target.startsWith("/v2/u")
				&& !target.startsWith("/v3/u")
				&& !target.startsWith("/login-logout/login")
				&& !target.startsWith("/v2/login-logout/login")
				&& !target.startsWith("/v3/login-logout/login")) {
			if (requestURL.endsWith(".xml")) {
				request = new NoParametersRequestWrapper(request, MediaType.APPLICATION_XML);
	        } else if (requestURL.endsWith(".json")) {
				request = new NoParametersRequestWrapper(request, MediaType.APPLICATION_JSON);
	        }
			if (request instanceof NoParametersRequestWrapper) {
				LOG.info(String.format("HTTP %s request URL=%s with Content-Type=%s was fixed to %s", requestMethod, requestURL, MediaType.APPLICATION_FORM_URLENCODED, request.getContentType()));
			}
		}
		// isHttps drives the redirect and the https scheme override. isSecureConnection honours
		// the header only under cloud config, and it is what the wrapper reports from isSecure().
		final String isSecureHeader = request.getHeader(X_IS_SECURE_HEADER);
		final boolean isHttps = isHttpsForRedirect(requestScheme, isSecureHeader);
		final boolean isSecureConnection = isSecureConnection(requestScheme, isSecureHeader, cfg.isCloudConfig());
		ForceHttps forceHttps = cfg.getForceHttps();
		if (!isHttps && forceHttps.isEnabled()) {
			if ("GET".equalsIgnoreCase(requestMethod) || "HEAD".equalsIgnoreCase(requestMethod)) {
				response.setStatus(HttpServletResponse.SC_MOVED_PERMANENTLY);
				response.addHeader(HttpHeaders.LOCATION, requestUrlWithQuery
						.replace(HTTP + "://", HTTPS + "://"));
				response.flushBuffer();
				return;
			} else {
				if (forceHttps == ForceHttps.YES) {
					response.sendError(HttpServletResponse.SC_BAD_REQUEST, "HTTPS only");
					return;
				}
			}
		}
		// Makes downstream code see the https scheme when the connection is secure or is reported
		// as secure through X-Is-Secure.
		if (isHttps) {
			request = new HttpServletRequestWrapper(request) {
				@Override
				public boolean isSecure() {
					return isSecureConnection;
				}
				
				@Override
				public String getScheme() {
					return HTTPS;
				}
			};
		}
		String accept = request.getHeader(HttpHeaders.ACCEPT);
		if (accept != null) {
			int posAll = accept.indexOf("*/*");
			int posHtml = accept.indexOf("text/html");
			int posXml = accept.indexOf("application/");
			int posFirst = posAll;
			if ((posFirst > posXml) && (posXml != -1)) {
				posFirst = posXml;
			}
			if (((posFirst < posHtml) || (posHtml == -1)) && (posFirst != -1)) {
				final String newAccept = MediaType.TEXT_HTML + "," + accept;
				request = new HttpServletRequestWrapper(request) {
					@Override
					public String getHeader(String name) {
						if (HttpHeaders.ACCEPT.equalsIgnoreCase(name)) {
							return newAccept;
						}
						return super.getHeader(name);
					}
					
					@Override
					public Enumeration getHeaders(String name) {
						if (HttpHeaders.ACCEPT.equalsIgnoreCase(name)) {
							return Collections.enumeration(Collections.singletonList(newAccept));
						}
						return super.getHeaders(name);
					}
				};
			}
		}
		// Underscored language tags such as cs_CZ are rewritten to cs-CZ for every Accept-Language
		// read through getHeader or getHeaders.
		String acceptLanguage =	request.getHeader(HttpHeaders.ACCEPT_LANGUAGE);
		if (acceptLanguage != null && acceptLanguage.contains("_")) {
			final String newAcceptLanguage = acceptLanguage.replace('_', '-');
			request = new HttpServletRequestWrapper(request) {
				@Override
				public String getHeader(String name) {
					if (HttpHeaders.ACCEPT_LANGUAGE.equalsIgnoreCase(name)) {
						return newAcceptLanguage;
					}
					return super.getHeader(name);
				}

				@Override
				public Enumeration getHeaders(String name) {
					if (HttpHeaders.ACCEPT_LANGUAGE.equalsIgnoreCase(name)) {
						return Collections.enumeration(Collections.singletonList(newAcceptLanguage));
					}
					return super.getHeaders(name);
				}
			};
		}
        // Strips one trailing slash from paths longer than /, except under /mini-rmi, and
        // overrides both path info and request URI; e.g. /c/demo/ becomes /c/demo, and a URI
        // ending /demo/;jsessionid=1 ends /demo;jsessionid=1. The stripped target also feeds the
        // activiti match below.
        if (target.length() > 1 && target.endsWith("/") && !target.startsWith("/mini-rmi")) {
        	target = target.substring(0, target.length() - 1);
        	final String path = target;
            request = new HttpServletRequestWrapper(request) {
                @Override
                public String getPathInfo() {
                    return path;
                }

                @Override
                public String getRequestURI() {
                    return TRAILING_SLASH.matcher(super.getRequestURI()).replaceFirst("$1");
                }
            };
        }
        response.setHeader("Server", "FlexiBee.eu/"+TalreTroServer.getVersion());
        // W3C trace context headers are echoed back unchanged so the caller can correlate the
        // response.
        String traceparent = request.getHeader("traceparent");
        if (traceparent != null) {
        	response.setHeader("traceparent", traceparent);
        }
        String tracestate = request.getHeader("tracestate");
        if (tracestate != null) {
        	response.setHeader("tracestate", tracestate);
        }
        // Everything from here on runs inside the try whose finally clears the request-scoped
        // holders, whether the request is forwarded, chained or fails.
        try {
        	String host = request.getServerName();
        	// Under Docker with server name localhost, the host parsed from the full request URL
        	// is used instead; localhost is kept if parsing returns null.
        	if (TalreTroServer.docker && "localhost".equals(host)) {
        		String targetHost = WSStringUtils.parseHost(requestUrlWithQuery);
        		if (targetHost != null) {
        			host = targetHost;
        		}
        	}
	        CurrentHostAndPort.set(new HostAndPort(host, request.getServerPort()));
	        String origin = request.getHeader("Origin");
	        if (origin != null) {
	        	// CORS headers are added only when the database variables hold an allowed-origin
	        	// value and the Origin matches it. The exact origin is echoed rather than *, with
	        	// Allow-Credentials true, and the allowed methods prefer
	        	// Access-Control-Request-Methods over the singular header.
	        	String access = DatabaseManagerFactory.instance().getVariables().getAccessControlAllowOrigin();
	            if (access != null) {
	            	if (isAllowedOrigin(access, origin)) {
	            		String accessControlRequestMethod = request.getHeader("Access-Control-Request-Method");
	            		String accessControlRequestMethods = request.getHeader("Access-Control-Request-Methods");
	            		String accessControlRequestHeaders = request.getHeader("Access-Control-Request-Headers");
	            		String accessControlAllowMethods = accessControlRequestMethods != null ? accessControlRequestMethods : accessControlRequestMethod;
	            		response.setHeader("Access-Control-Allow-Origin", origin);
	            		response.setHeader("Access-Control-Allow-Methods", accessControlAllowMethods);
	            		response.setHeader("Access-Control-Allow-Headers", accessControlRequestHeaders);
	            		response.setHeader("Access-Control-Allow-Credentials", Boolean.TRUE.toString());
	            		response.setHeader("Access-Control-Expose-Headers", "Location, X-FlexiBee-EInvoicing-Provider-Unavailable");
	            		response.setHeader("Access-Control-Max-Age", "600");
	            	}
	            }
	        }
	        // Responses for the /download and /flexibee-static servlet paths keep their cache
	        // behaviour; all others are marked not cacheable.
	        boolean staticContent = "/download".equals(request.getServletPath()) ||
	        		"/flexibee-static".equals(request.getServletPath());
	        if (!staticContent) {
	        	// dynamic content must not be cached by the browser
	        	response.setHeader(HttpHeaders.CACHE_CONTROL, "private, max-age=0, no-cache");
	        }
	        // Forwards /c/demo/activiti/tasks to /activiti/demo/tasks, and /c/demo/activiti to
	        // /activiti/demo/. The wrapper reports the new URI as path info, URI and URL, while
	        // the forward request_uri attribute still returns the original target.
	        Matcher m = PATTERN.matcher(target);
	        if (m.matches()) {
	            final String newUri = "/activiti/" + m.group(1) + '/' + m.group(2);
	            final String origUri = target;
	
	            request = new HttpServletRequestWrapper(request) {
	                @Override
	                public String getPathInfo() {
	                    return newUri;
	                }
	
	                @Override
	                public Object getAttribute(String name) {
	                    if ("javax.servlet.forward.request_uri".equals(name)) {
	                        return origUri;
	                    }
	                    return super.getAttribute(name);
	                }
	
	                @Override
	                public String getRequestURI() {
	                    return newUri;
	                }
	
	                @Override
	                public StringBuffer getRequestURL() {
	                    return new StringBuffer(newUri);
	                }
	            };
	            RequestDispatcher dispatcher = request.getRequestDispatcher(newUri);
	            // The current request is registered before dispatching in both branches so
	            // downstream code can look it up; the finally resets it.
	            HttpCurrentRequest.setCurrentRequest(request, response);
	            dispatcher.forward(request, response);
	        } else {
	        	HttpCurrentRequest.setCurrentRequest(request, response);
	            filterChain.doFilter(request, response);
	        }
        } finally {
	        // Runs after every outcome, so nothing set for this request is left behind: the
	        // request context, current request, preferred authenticator and host/port.
	        RequestContextCleaner.cleanRequest();
	        HttpCurrentRequest.resetCurrentRequest();
			PreferredAuthenticator.remove();
			CurrentHostAndPort.remove();
        }
        } finally {
        	this.serverThreadPoolMonitor.requestFinished();
        }
    }

	/**
	 * Protected so subclasses can change which requests are logged at debug rather than info.
	 */
	protected boolean isSpamRequest(HttpServletRequest request, String target) {
		return target.startsWith("/status-check") ||
				"/flexibee-static".equals(request.getServletPath());
	}

    @Override
    public void destroy() {
    }
}
