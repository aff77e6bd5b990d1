/*
 * Copies a download-token query parameter into a cookie of the same name with path "/", then
 * always passes the request on unchanged.
 */
package cz.talretro.net.server;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.NewCookie;

public class DownloadTokenFilter implements Filter {
	private static final String DOWNLOAD_TOKEN_PARAM = "download-token";
	private static final String DOWNLOAD_TOKEN_COOKIE = "download-token";
	/**
	 * The name must start the query or follow "&", and the value must be 1 to 64 letters, digits,
	 * "_" or "-" ending at "&" or the end. "a=1&download-token=ab_9" yields "ab_9", while
	 * "download-token=a.b" does not match.
	 */
	private static final Pattern TOKEN_PARAM_PATTERN = Pattern.compile("(?:^|&)" + DOWNLOAD_TOKEN_PARAM + "=([A-Za-z0-9_-]{1,64})(?:&|$)");

	@Override
	public void init(FilterConfig fc) throws ServletException {
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain fc) throws IOException, ServletException {
		String query = ((HttpServletRequest) request).getQueryString();
		if (query != null) {
			Matcher matcher = TOKEN_PARAM_PATTERN.matcher(query);
			if (matcher.find()) {
				// A max age of -1 gives the cookie no expiry, so the browser drops it when the
				// session ends; it is not marked secure.
				NewCookie cookie = new NewCookie(DOWNLOAD_TOKEN_COOKIE, matcher.group(1), "/", null, null, -1, false);
				((HttpServletResponse) response).addHeader("Set-Cookie", cookie.toString());
			}
		}
		
		fc.doFilter(request, response);
	}

	@Override
	public void destroy() {
	}
}
