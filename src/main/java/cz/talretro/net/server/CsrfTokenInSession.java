package cz.talretro.net.server;

import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Token for current user-session
 *
 */
public final class CsrfTokenInSession implements CsrfTokenProvider {

    private static final String CSRF_TOKEN_IN_SESSION_KEY = "CSRF_TOKEN";

    /**
     * Obtain existing or create new unique token for session.
     *
     * @param resp leave null, not used
     */
    @Override
    public String get(HttpServletRequest req, HttpServletResponse resp) {
        // Creates a session when none exists, so asking for a token always leaves the client with
        // a session.
        HttpSession sess = req.getSession(true);
        Object csrfTokenInSession = sess.getAttribute(CSRF_TOKEN_IN_SESSION_KEY);
        if (csrfTokenInSession == null) {
            // Generated once per session and reused until the session ends.
            csrfTokenInSession = UUID.randomUUID().toString();
            sess.setAttribute(CSRF_TOKEN_IN_SESSION_KEY, csrfTokenInSession);
        }
        return csrfTokenInSession.toString();
    }

    /**
     * Checks if given request already contains CSRF token.
     */
    @Override
    public boolean isPresent(HttpServletRequest req) {
        // Passing false keeps this check from creating a session.
        HttpSession sess = req.getSession(false);
        if (sess != null) {
            Object csrfTokenInSession = sess.getAttribute(CSRF_TOKEN_IN_SESSION_KEY);
            return csrfTokenInSession != null;
        }
        return false;
    }
}
