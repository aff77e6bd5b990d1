/*
 * Resolves the user context for a company within the current request. The caller's access is
 * checked through the CompanyManager first. Server-authenticated principals without a username get
 * null, and detached companies are refused unless the flag says to ignore that. Otherwise the
 * company and user contexts are fetched and registered with RequestContextCleaner, so they are
 * released when the request is cleaned.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.UserContext;
import cz.talretro.vo.DatabaseInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProcessTemplate {

    private static final Logger LOG = LoggerFactory.getLogger(ProcessTemplate.class);

    private ProcessTemplate() {
        // no instances
    }

    /**
     * Same as the five-argument overload, with the detached-company check enforced.
     */
    public static UserContext getCompanyContext(CompanyManager companyManager, String companyId, TalreTroPrincipal user,
                                                String langCode) {
        return getCompanyContext(companyManager, companyId, user, langCode, false);
    }

    public static UserContext getCompanyContext(CompanyManager companyManager, String companyId, TalreTroPrincipal user,
                                                String langCode, boolean ignoreDetachedCheck) {
        LOG.debug("getCompanyContext(companyManager, companyId={}, user={}, langCode={})", companyId, user, langCode);
        DatabaseInfo di = companyManager.checkAccess(user, companyId, false);
        // Callers must handle null here, because access has already been checked but no contexts
        // are created.
        if (user.isServerAuthWithoutUsername()) {
            // no user context for server auth - no need for context
            return null;
        }

        // Example: show false with ignoreDetachedCheck false throws, while show false with true
        // continues.
        if (!di.getShow() && !ignoreDetachedCheck) {
            throw new IllegalStateException("Company is detached (show = false)");
        }
        final CompanyContext context = companyManager.getCompanyContext(companyId, di);
        final UserContext userContext = companyManager.getUserContext(context, user.getUserInfo(), langCode);

        // Registered before the null checks, so cleanRequest still sees the pair when one of the
        // checks below throws.
        RequestContextCleaner.prepareCompanyContextCleanup(companyManager, context, userContext);

        if (userContext == null) {
            // just for early discovery
            throw new IllegalStateException("UserContext can't be null");
        }

        if (context == null) {
            // just for early discovery
            throw new IllegalStateException("Context can't be null");
        }
        return userContext;
    }
}
