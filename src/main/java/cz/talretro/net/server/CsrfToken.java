package cz.talretro.net.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Manages tokens against CSRF attacks.
 */
public final class CsrfToken {

    private CsrfToken() {
        // forbid instantiation
    }

    /**
     * Every call goes to the cookie-based provider. CsrfTokenInSession is not used by this class.
     */
    private static final CsrfTokenProvider PROVIDER = new CsrfTokenInCookie();

    /**
     * Obtain existing or create new unique token.
     */
    public static String get(HttpServletRequest req, HttpServletResponse resp) {
        return PROVIDER.get(req, resp);
    }

    /**
     * Checks if given request already contains csrf token.
     */
    public static boolean isPresent(HttpServletRequest req) {
        return PROVIDER.isPresent(req);
    }
}
