package cz.talretro.net.server;

import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * CSRF token kept in the "CSRF-Token" cookie (HttpOnly, SameSite=Lax). A token made during a
 * request is remembered in the request, so every caller in that request gets the same token.
 */
public final class CsrfTokenInCookie implements CsrfTokenProvider {

	public static final String COOKIE_NAME = "CSRF-Token";

	private static final String REQUEST_ATTRIBUTE = CsrfTokenInCookie.class.getName();

	/**
	 * Obtain the token of the cookie, or create a new one. The new token's cookie is set on the
	 * response when one is given; otherwise the caller sets it.
	 */
	@Override
	public String get(HttpServletRequest req, HttpServletResponse resp) {
		String token = getFromCookie(req);
		if (token != null) {
			return token;
		}
		Object created = req.getAttribute(REQUEST_ATTRIBUTE);
		if (created != null) {
			return created.toString();
		}
		token = UUID.randomUUID().toString();
		req.setAttribute(REQUEST_ATTRIBUTE, token);
		if (resp != null) {
			resp.addHeader("Set-Cookie", COOKIE_NAME + "=" + token + "; Path=/" + (req.isSecure() ? "; Secure" : "")
					+ "; HttpOnly; SameSite=Lax");
		}
		return token;
	}

	/**
	 * Checks if the request carries the token cookie.
	 */
	@Override
	public boolean isPresent(HttpServletRequest req) {
		return getFromCookie(req) != null;
	}

	private static String getFromCookie(HttpServletRequest req) {
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (Cookie cookie : cookies) {
				if (COOKIE_NAME.equals(cookie.getName()) && cookie.getValue() != null && !cookie.getValue().isEmpty()) {
					return cookie.getValue();
				}
			}
		}
		return null;
	}
}
