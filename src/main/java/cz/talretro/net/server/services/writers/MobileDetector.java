/*
 * Classifies a servlet request as slow mobile, mobile, tablet or unsupported old browser, and
 * exposes the results as public flags. The constructor works in three stages. It first matches
 * lower-cased user-agent substrings, then lets cookies override those guesses. Request parameters
 * override both and, when a response is given, store the new choice in a cookie with path / so
 * later requests keep it. Instances come only from the two detect factories; the one without a
 * response never sets cookies.
 */
package cz.talretro.net.server.services.writers;

import java.util.Optional;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

final public class MobileDetector {

    private final HttpServletRequest request;
    private final HttpServletResponse response;

    /**
     * These public, mutable flags hold the final result of the constructor's three stages.
     */
    public boolean isSlowMobile;
    public boolean isMobile;
    public boolean isTablet;
    public boolean isNotSupportedBrowser;

    private MobileDetector(HttpServletRequest request, HttpServletResponse response) {
        this.request = request;
        this.response = response;
        final String userAgent = request.getHeader("user-agent");
        // A slow-mobile match forces isMobile to true below, so every slow mobile agent also
        // counts as mobile.
        isSlowMobile = matchesAgent(userAgent, new String[] { "midp", "opera mobi", "opera mini" });
        // Matches Internet Explorer 3 to 7 by their compatible token; cookies and parameters never
        // change this flag.
        isNotSupportedBrowser = matchesAgent(userAgent, new String[] { "compatible; msie 3.",
                "compatible; msie 4.", "compatible; msie 5.", "compatible; msie 6.",
                "compatible; msie 7." });

        if (isSlowMobile) {
            isMobile = true;
        } else {
            // Example: an agent string containing iPad matches ipad here, so it is mobile, and the
            // tablet check below then sets isTablet as well.
            isMobile = matchesAgent(userAgent, new String[] { "mobile", "midp", "opera mobi",
                    "opera mini", "minimo", "palmos", "windows ce", "pda", "phone", "symbian",
                    "microb", "kindle", "ipad" });
        }
        // The user agent can mark a tablet only if it was first classified as mobile.
        if (isMobile) {
            isTablet = matchesAgent(userAgent, new String[] { "ipad" });
        } else {
            isTablet = false;
        }
        // uživatel přepnul prohlížeč z mobilního/desktopového na desktopový/mobilní
        final Optional<Boolean> isMobileFromCookie = isEnabledFromCookie(request, "isMobile");
        if (isMobileFromCookie.isPresent()) {
            isMobile = isMobileFromCookie.get().booleanValue();
        }
        final Optional<Boolean> isTabletFromCookie = isEnabledFromCookie(request, "isTablet");
        if (isTabletFromCookie.isPresent()) {
            isTablet = isTabletFromCookie.get().booleanValue();
        }
        // The slow-mobile cookie is honoured only if the request is still mobile after the cookie
        // overrides, so a leftover isSlowMobile cookie has no effect on desktop.
        if (isMobile) {
            final Optional<Boolean> isSlowMobileFromCookie = isEnabledFromCookie(request,
                    "isSlowMobile");
            if (isSlowMobileFromCookie.isPresent()) {
                isSlowMobile = isSlowMobileFromCookie.get().booleanValue();
            }
        }

        // explicitní přepnutí parametrem požadavku, uloží se do cookie
        if (request.getParameterMap().containsKey("isMobile")) {
            // Only the first value counts, compared case-insensitively with true; any other value,
            // including an empty one, means false. The isMobile parameter takes precedence, and
            // isTablet is consulted only when isMobile is absent.
            String[] mob = (String[]) request.getParameterMap().get("isMobile");
            if (mob.length > 0) {
                isMobile = "true".equalsIgnoreCase(mob[0]);
                if (response != null) {
                    Cookie c = new Cookie("isMobile", isMobile ? "true" : "false");
                    c.setPath("/");
                    response.addCookie(c);
                }
            }
        } else if (request.getParameterMap().containsKey("isTablet")) {
            String[] mob = (String[]) request.getParameterMap().get("isTablet");
            if (mob.length > 0) {
                // A tablet choice sets isMobile and isTablet to the same value but is saved only
                // as an isTablet cookie. On later requests that cookie overrides the tablet flag
                // alone, and isMobile again comes from the user agent or an isMobile cookie.
                isMobile = "true".equalsIgnoreCase(mob[0]);
                isTablet = isMobile;
                if (response != null) {
                    Cookie c = new Cookie("isTablet", isMobile ? "true" : "false");
                    c.setPath("/");
                    response.addCookie(c);
                }
            }
        }

        // Checked after the isMobile and isTablet parameters, so a request that switches to mobile
        // can set slowness in the same call.
        if (isMobile && request.getParameterMap().containsKey("isSlowMobile")) {
            String[] mob = (String[]) request.getParameterMap().get("isSlowMobile");
            if (mob.length > 0) {
                isSlowMobile = "true".equalsIgnoreCase(mob[0]);
                if (response != null) {
                    Cookie c = new Cookie("isSlowMobile", isSlowMobile ? "true" : "false");
                    c.setPath("/");
                    response.addCookie(c);
                }
            }
        }
    }

    /**
     * Returns false for a missing header. The entries in agents must be lower case, because only
     * the header is lower-cased before matching.
     */
    public static boolean matchesAgent(String userAgent, String[] agents) {
        if (userAgent == null) {
            return false;
        }
        final String lUserAgent = userAgent.toLowerCase();
        for (String agent : agents) {
            if (lUserAgent.contains(agent)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Cookie names match case-insensitively and the first match wins. An empty Optional means
     * there is no such cookie, so callers keep their earlier value.
     */
    public static Optional<Boolean> isEnabledFromCookie(HttpServletRequest request, String name) {
        if (request.getCookies() != null) {
            for (Cookie cookie : request.getCookies()) {
                if (cookie.getName().equalsIgnoreCase(name)) {
                    return Optional.of("true".equalsIgnoreCase(cookie.getValue()));
                }
            }
        }
        return Optional.empty();
    }

    public static MobileDetector detect(HttpServletRequest request, HttpServletResponse response) {
        return new MobileDetector(request, response);
    }

    public static MobileDetector detect(HttpServletRequest request) {
        return new MobileDetector(request, null);
    }
}
