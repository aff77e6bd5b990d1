package cz.talretro.net.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * CSRF token provider
 *
 */
public interface CsrfTokenProvider {

    /**
     * Obtain existing or create new unique token.
     *
     * @param resp may be necessary - response object
     */
    String get(HttpServletRequest req, HttpServletResponse resp);

    /**
     * Checks if given request already contains CSRF token.
     */
    boolean isPresent(HttpServletRequest req);
}
