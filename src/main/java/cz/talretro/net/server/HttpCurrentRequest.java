package cz.talretro.net.server;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Trida pro uchovavani HTTP requestu a response v threadlocalu.
 */
public final class HttpCurrentRequest {

    private static final Logger LOG = LoggerFactory.getLogger(HttpCurrentRequest.class);

    private static final ThreadLocal<HttpServletRequest> CURRENT_REQUEST = new ThreadLocal<>();

    private static final ThreadLocal<HttpServletResponse> CURRENT_RESPONSE = new ThreadLocal<>();

    private HttpCurrentRequest() {
    }

    public static void setCurrentRequest(HttpServletRequest request, HttpServletResponse response) {
        LOG.trace("setCurrentRequest(request={}, response={})", request, response);
        CURRENT_REQUEST.set(request);
        CURRENT_RESPONSE.set(response);
    }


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
}
