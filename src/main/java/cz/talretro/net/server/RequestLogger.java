/*
 * Jetty request log that writes one INFO line per finished request, skipping URIs under two static
 * prefixes. The line holds the method, full URL with query, duration, remote address with any
 * X-Forwarded-For value, remote user, status and reason, the current user from HttpCurrentRequest,
 * and a filtered header list. After logging, that current user is reset.
 */
package cz.talretro.net.server;

import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RequestLogger extends AbstractLifeCycle implements RequestLog {

    private static final Logger LOG = LoggerFactory.getLogger(RequestLogger.class);

    private static final String UNLOGGED_PREFIX_1 = "/flexibee-static/";
    private static final String UNLOGGED_PREFIX_2 = "/static";

    /**
     * Exact header names, lowercased so matching ignores case.
     */
    private static final Set<String> LOGGED_HEADERS = Stream.of(
            "User-Agent", "Transfer-Encoding", "TE", "Forwarded"
            , "Via", "Upgrade", "Referer", "X-Requested-With"
    ).map(String::toLowerCase)
            .collect(Collectors.toSet());

    /**
     * Lowercased name prefixes, so for example "Content-Type" and "If-None-Match" are logged.
     */
    private static final Set<String> LOGGED_HEADERS_BY_PREFIX = Stream.of("Accept", "Content", "If-", "X-Forwarded-", "X-FlexiBee-")
            .map(String::toLowerCase)
            .collect(Collectors.toSet());

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void log(Request request, Response response) {
        // Nothing is built when logging is disabled or INFO is off; in that case, and for skipped
        // URIs, the current user is not reset.
        boolean logIsPossible = isEnabled() && LOG.isInfoEnabled();
        if (!logIsPossible) {
            return;
        }

        String requestUri = request.getRequestURI();
        if (isSpamReq(requestUri)) {
            return;
        }

        // Milliseconds between the request's Jetty timestamp and now.
        long duration = System.currentTimeMillis() - request.getTimeStamp();
        String requestQueryString = request.getQueryString();
        String queryString = StringUtils.isEmpty(requestQueryString) ? "" : "?" + requestQueryString;
        String remoteHostHeader = request.getHeader("X-Forwarded-For");
        String remoteHost = request.getRemoteAddr() + (remoteHostHeader == null ? "" : " (" + remoteHostHeader + ")");
        String remoteUserPart = request.getRemoteUser() == null ? "" : " - " + request.getRemoteUser();
        String responseReason = response.getReason() == null ? "" : " " + response.getReason();
        String user = HttpCurrentRequest.getCurrentUser();
        LOG.info("{} {}{} [{} ms] {}{} => {}{}\nuser={} headers={}",
                request.getMethod(), request.getRequestURL(), queryString, duration, remoteHost, remoteUserPart, response.getStatus(),
                responseReason, user, getHeadersToLog(request));
        HttpCurrentRequest.resetCurrentUser();
    }

    /**
     * Only the first value of each header is included, formatted as "Name: value".
     */
    private static Object[] getHeadersToLog(Request request) {
        return Collections.list(request.getHeaderNames()).stream()
                .filter(RequestLogger::isHeaderToLog)
                .map(n -> n + ": " + request.getHeader(n))
                .toArray();
    }

    private static boolean isHeaderToLog(String headerName) {
        String name = headerName.toLowerCase();
        return LOGGED_HEADERS.contains(name) || LOGGED_HEADERS_BY_PREFIX.stream().anyMatch(name::startsWith);
    }

    /**
     * Plain prefix tests, so "/static" also covers a path such as "/staticfiles/x".
     */
    public static boolean isSpamReq(String requestUri) {
        return requestUri.startsWith(UNLOGGED_PREFIX_1) || requestUri.startsWith(UNLOGGED_PREFIX_2);
    }
}
