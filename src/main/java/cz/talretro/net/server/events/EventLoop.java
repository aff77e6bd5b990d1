/*
 * Runs asynchronous events through a list of handlers on a thread pool. pushEvent wraps each event
 * and its context in a task. The task goes through the registered handlers in order and skips
 * those whose class annotations exclude the event's reason or evidence type. Each remaining
 * handler runs under a freshly built user, authenticator and request context. A handler that
 * throws is logged and the next one still runs. After close, new events are dropped and
 * getQueueSize returns -1.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.RequestContextProvider;
import cz.talretro.api.UserContext;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.RequestContextCleaner;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.WSBusinessException;
import cz.talretro.system.FlexiBeeDaemons;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadPoolExecutor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class EventLoop {

    private static final Logger LOG = LoggerFactory.getLogger(EventLoop.class);

    private final ThreadPoolExecutor executor;

    final AdminHelper adminHelper;

    /**
     * A copy-on-write list, so a task already looping over it keeps the handlers present when its
     * loop began; registrations and removals apply to later loops.
     */
    final List<AsyncEventHandler> handlers;

    public EventLoop(final ThreadPoolExecutor executor, final AdminHelper adminHelper) {
        this.executor = executor;
        this.adminHelper = adminHelper;
        this.handlers = new CopyOnWriteArrayList<AsyncEventHandler>();
    }

    public void registerHandler(final AsyncEventHandler handler) {
        this.handlers.add(handler);
    }

    public void unregisterHandler(final AsyncEventHandler handler) {
        this.handlers.remove(handler);
    }

    /**
     * Events pushed after shutdown are discarded without notice.
     */
    public void pushEvent(final AsyncEvent event, final EventContext context) {
        if (this.executor.isShutdown()) {
            return;
        }
        this.executor.submit(new EventHandlingTask(event, context));
    }

    public void close() {
        this.executor.shutdown();
    }

    /**
     * Counts tasks waiting in the executor queue, not those running; -1 means the loop is closed.
     */
    public int getQueueSize() {
        if (this.executor.isShutdown()) {
            return -1;
        }
        return this.executor.getQueue().size();
    }

    private final class EventHandlingTask implements Runnable {

        private final AsyncEvent event;

        private final EventContext context;

        EventHandlingTask(final AsyncEvent event, final EventContext context) {
            this.event = event;
            this.context = context;
        }

        /**
         * An exception from one handler, including a user that cannot be resolved, is logged and
         * does not stop the others.
         */
        @Override
        public void run() {
            for (final AsyncEventHandler handler : handlers) {
                if (this.skip(handler)) {
                    continue;
                }
                try {
                    this.runHandler(handler);

                } catch (Exception e) {
                    LOG.error("Event handler [" + handler + "] failed", e);
                }
            }
        }

        private void runHandler(final AsyncEventHandler handler) throws Exception {

            LOG.debug("runHandler(handler={})", handler);

            // Request, authenticator and thread keys are cleared whether the handler returns or
            // throws, or its user, access or context cannot be set up.
            try {
                // The event's instance and company become the thread keys for every lookup below.
                CurrentInstanceCompanyKeys.setAll(context);

                CentralServerDatabase csDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
                // A name unknown to the central database is accepted only if it names a daemon,
                // whose system user is then used; otherwise a WSBusinessException ends this
                // handler's run.
                UserInfo userInfo = csDatabase.findUser(context.user);
                if (userInfo == null) {
                    FlexiBeeDaemons daemon = FlexiBeeDaemons.getByName(context.user);
                    if (daemon == null) {
                        throw new WSBusinessException(String.format("User '%s' not exist", context.user));
                    } else {
                        userInfo = adminHelper.getSystemUser(daemon);
                    }
                }

                TalreTroPrincipal principal = new TalreTroPrincipal(userInfo, null, null, false);
                ServerAuthenticator authenticator = new ServerAuthenticator();
                // The authenticator is marked as already authenticated for the resolved user and
                // installed for this thread as the preferred authenticator while the handler runs.
                authenticator.setAlreadyAuthenticated(true);
                authenticator.setUser(context.user);
                authenticator.setUserInfo(userInfo);
                PreferredAuthenticator.set(authenticator);

                final CompanyManager companyManager = CompanyManager.instance();
                // Access is checked for the principal before the company and user contexts are
                // built; the user context takes only the language of the context locale, so the
                // locale must not be null.
                DatabaseInfo database = companyManager.checkAccess(principal, context.company, true);
                CompanyContext companyContext = companyManager.getCompanyContext(context.company, database);
                UserContext userContext = companyManager.getUserContext(companyContext, userInfo, context.locale.getLanguage());
                RequestContextProvider requestContextProvider = companyContext.createStandaloneRequestContextProvider();
                RequestContext requestContext = RequestContextCleaner.getRequestContext(requestContextProvider, userContext);

                RequestArgs requestArgs = new RequestArgs(requestContext);

                handler.handle(companyContext, requestArgs, this.event);
            } finally {
                RequestContextCleaner.cleanRequest();
                PreferredAuthenticator.remove();
                CurrentInstanceCompanyKeys.removeAll();
            }
        }

        /**
         * A handler runs only if each annotation present on its class lists the event's value. For
         * example, a handler marked OnlyEventReason with CREATED skips a DELETED event, while a
         * handler with neither annotation gets every event.
         */
        private boolean skip(final AsyncEventHandler h) {
            Class<? extends AsyncEventHandler> handlerClass = h.getClass();

            OnlyEventReason onlyEventReason = handlerClass.getAnnotation(OnlyEventReason.class);

            if (onlyEventReason != null
                    && !this.arrayContains(onlyEventReason.value(), this.event.reason)) {
                return true;
            }

            OnlyEvidenceType onlyEvidenceType = handlerClass.getAnnotation(OnlyEvidenceType.class);

            if (onlyEvidenceType != null
                    && !this.arrayContains(onlyEvidenceType.value(), this.event.evidence)) {
                return true;
            }

            return false;
        }

        /**
         * Compares with element.equals, so the element must not be null.
         */
        private <T> boolean arrayContains(final T[] arr, final T element) {

            for (final T e : arr) {
                if (element.equals(e)) {
                    return true;
                }
            }

            return false;
        }
    }
}
