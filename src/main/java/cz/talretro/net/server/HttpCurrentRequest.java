/*
 * Binds the HTTP request, response and acting user to the current thread so code without those
 * parameters can reach them, and copies user identities into the SLF4J MDC for log lines. Callers
 * set values when a request starts and must clear them afterwards, or a pooled thread carries them
 * into its next request.
 */
package cz.talretro.net.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Trida pro uchovavani HTTP requestu a response v threadlocalu.
 */
public final class HttpCurrentRequest {

    private static final Logger LOG = LoggerFactory.getLogger(HttpCurrentRequest.class);

    /**
     * Each thread has its own slot, so a thread that never called a setter reads null.
     */
    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    private static final ThreadLocal<HttpServletResponse> CURRENT_RESPONSE = new ThreadLocal<>();

    /**
     * Uzivatel, pod kterym bezi aktualni request; cte ho RequestLogger az po dokonceni requestu.
     */
    private static final ThreadLocal<String> CURRENT_USER = new ThreadLocal<>();

    private static final String MDC_AUTH_USER = "authUser";

    private static final String MDC_USER = "user";

    private HttpCurrentRequest() {
    }

    public static void setCurrentRequest(HttpServletRequest request, HttpServletResponse response) {
        LOG.trace("setCurrentRequest(request={}, response={})", request, response);
        CURRENT_REQUEST.set(request);
        CURRENT_RESPONSE.set(response);
    }


    /**
     * Clears only the request and response; the user and the MDC entries need resetCurrentUser and
     * clearActorMdc.
     */
    public static void resetCurrentRequest() {
        LOG.trace("resetCurrentRequest()");
        CURRENT_REQUEST.remove();
        CURRENT_RESPONSE.remove();
    }

    public static HttpServletRequest getCurrentRequest() {
        return CURRENT_REQUEST.get();
    }

    public static HttpServletResponse getCurrentResponse() {
        return CURRENT_RESPONSE.get();
    }

    /**
     * Identita, ktera se autentizovala (server-auth, certifikat instance), do logovaciho kontextu.
     */
    public static void setAuthUser(String authUser) {
        MDC.put(MDC_AUTH_USER, authUser);
    }

    /**
     * Writes the name to both the thread-local and the MDC, so undoing it takes both
     * resetCurrentUser and clearActorMdc.
     */
    public static void setCurrentUser(String user) {
        CURRENT_USER.set(user);
        MDC.put(MDC_USER, user);
    }

    public static String getCurrentUser() {
        return CURRENT_USER.get();
    }

    public static void resetCurrentUser() {
        CURRENT_USER.remove();
    }

    /**
     * Removes both identity keys from this thread's MDC and leaves CURRENT_USER set.
     */
    public static void clearActorMdc() {
        MDC.remove(MDC_AUTH_USER);
        MDC.remove(MDC_USER);
    }
}
