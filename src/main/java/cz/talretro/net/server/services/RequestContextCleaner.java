/*
 * Collects request contexts per thread during a request and releases them at the end. Contexts
 * enter a thread-local list through addRequestContext, getRequestContext or
 * prepareCompanyContextCleanup. cleanRequest must then run on the same thread; it closes them in
 * insertion order and clears further per-thread state.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.RequestContext;
import cz.talretro.api.RequestContextProvider;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.HttpCurrentRequest;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class RequestContextCleaner {

    private static final Logger LOG = LoggerFactory.getLogger(RequestContextCleaner.class);
    /**
     * Each thread lazily gets its own empty list, and after remove() the next get starts a new
     * one.
     */
    private static final ThreadLocal<List<RequestContext>> REQUESTS = new ThreadLocal<List<RequestContext>>() {
        @Override
        protected List<RequestContext> initialValue() {
            return new ArrayList<>();
        }
    };

    private RequestContextCleaner() {
        // no instances
    }

    public static void addRequestContext(RequestContext context) {
        LOG.debug("addRequestContext(context={})", context);
        REQUESTS.get().add(context);
    }

    /**
     * Obtains the context from the provider and registers it, so it is closed by cleanRequest; a
     * null provider fails fast.
     */
    public static RequestContext getRequestContext(RequestContextProvider requestContextProvider,
                                                   UserContext userContext) {
        if (requestContextProvider == null) {
            // early discovery
            throw new IllegalStateException("requestContextProvider can't be null");
        }
        final RequestContext requestContext = requestContextProvider.getRequestContext(userContext);
        addRequestContext(requestContext);
        return requestContext;
    }

    public static void prepareCompanyContextCleanup(final CompanyManager companyManager,
                                                    final CompanyContext companyContext,
                                                    final UserContext userContext) {
        addRequestContext(new RequestContext() {
            public UserContext getUserContext() {
                return userContext;
            }

            public CompanyContext getCompanyContext() {
                return companyContext;
            }

            @Override
            public void close() {
                companyManager.putBack(companyContext);
                companyContext.getProjectHelper(userContext).invalidateCache();
            }
        });
    }

    public static void cleanRequest() {
        LOG.debug("Cleaning resources");
        List<RequestContext> contexts = REQUESTS.get();
        // The list is detached before closing, so contexts added during closing land in a fresh
        // list, and the thread's list is gone even if a close throws.
        REQUESTS.remove();
        for (RequestContext rc : contexts) {
            LOG.debug("Cleaning resource {}", rc);
            rc.close();
        }
        // After all contexts close, the company keys, ApiHelper entries and actor MDC values are
        // cleared as well.
        CurrentInstanceCompanyKeys.clearAll();
        ApiHelper.removeAll();
        HttpCurrentRequest.clearActorMdc();
    }
}
