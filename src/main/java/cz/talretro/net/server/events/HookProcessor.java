/*
 * Turns change notifications for an instance and company into HTTP POSTs of change batches to each
 * hook registered for that company, and keeps the scheduling state for monitoring. notifyChange
 * queues one NotifyHooks task per company after one second; that task queues a FireHook per hook
 * after the hook's penalty timer; FireHook fetches up to 200 changes, posts them through fireHook
 * and schedules its next run with the delay hooksHelper returns for the collected penalties. Three
 * concurrent maps shared by callers and pool threads record pending company tasks, pending or
 * running hook tasks, and hooks being fired right now. putIfAbsent, replace and conditional remove
 * against a FutureHolder keep each key to one holder at a time, while retry, reset and stop act on
 * the same maps, executors and HTTP client.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.changes.ChangeList;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.api.changes.Hook;
import cz.talretro.api.changes.HookPenalty;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.exception.HookFiringException;
import cz.talretro.net.server.exception.HookIsGoneException;
import cz.talretro.net.server.exception.HookRedirectedException;
import cz.talretro.net.server.http.FlexiConnectionKeepAliveStrategy;
import cz.talretro.net.server.services.CompanyChanges;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.WSToXml;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.PreDestroy;
import javax.xml.stream.XMLStreamException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.ConnectionKeepAliveStrategy;
import org.apache.http.conn.routing.HttpRoute;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Hook events processor. This class gives and fires hooks.
 * <p/>
 * Look to these fields:
 * <ul>{@link #notifyHooksScheduled}</ul>
 * <ul>{@link #fireHookScheduled}</ul>
 *
 * @throws java.util.concurrent.RejectedExecutionException if Flexibee is halting
 */
public final class HookProcessor implements HookProcessorMBean {

    private static final Logger LOG = LoggerFactory.getLogger(HookProcessor.class);

    public enum ListMode {
        NORMAL,
        ACTIVE;

        /**
         * Parses a mode case-insensitively and never throws: null gives ACTIVE, "active" gives
         * ACTIVE, "normal" gives NORMAL, and unknown text such as "x" raises
         * IllegalArgumentException in valueOf, which is caught so the method falls through to
         * NORMAL.
         */
        public static ListMode valueOfSafe(String mode) {
            try {
                return mode == null ? ACTIVE : valueOf(mode.toUpperCase());
            } catch (IllegalArgumentException e) {

            }
            return NORMAL;
        }
    }

    /**
     * Both helpers are fetched once from the CompanyManager singleton when the processor is built.
     * Inside the tasks, every call on them runs after CurrentInstanceCompanyKeys.setAll for the
     * task's company and before removeAll.
     */
    final ChangesHelper changesHelper = CompanyManager.instance().getChangesHelper();
    final HooksHelper hooksHelper = CompanyManager.instance().getHooksHelper();

    /**
     * Factory for {@link #httpClient}.
     *
     * @return HTTP client
     */
    protected CloseableHttpClient createHttpClient() {
        // Besides building the client, this assigns the connManager field as a side effect;
        // getHttpClientStats reads that field, so after reset it reports on the newest pool. At
        // most 50 connections are open in total and 5 to one route, so a sixth concurrent request
        // to the same target waits for a free connection.
        connManager = new PoolingHttpClientConnectionManager();
        connManager.setDefaultMaxPerRoute(MAX_CONNECTIONS_PER_ROUTE);
        connManager.setMaxTotal(MAX_CONNECTIONS);
        // Connect attempts give up after 10 s and reads after 30 s without data; fireHook turns
        // both into REQUEST_TIMED_OUT. Up to two redirects are left to the client itself.
        RequestConfig.Builder config = RequestConfig.custom()
                .setConnectTimeout(CONN_TIMEOUT)
                .setSocketTimeout(SO_TIMEOUT)
                .setRedirectsEnabled(true)
                .setMaxRedirects(MAX_REDIRECTS);
        ConnectionKeepAliveStrategy keepAliveStrategy = new FlexiConnectionKeepAliveStrategy(CONN_KEEP_ALIVE);
        return HttpClients.custom().setKeepAliveStrategy(keepAliveStrategy).setConnectionManager(connManager).setDefaultRequestConfig(config.build()).setUserAgent(USER_AGENT).build();
    }

    /**
     * Factory for {@link #notifyHooksExecutor}.
     *
     * @return thread pool for notifying hooks
     */
    protected ScheduledThreadPoolExecutor createNotifyHooksExecutor() {
        // Four core threads; a ScheduledThreadPoolExecutor does not grow past its core size, and
        // with core timeout allowed, threads idle for 30 s exit, so an idle pool holds no threads.
        // Delayed tasks still queued at shutdown are dropped instead of run.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4);
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.allowCoreThreadTimeOut(true);
        executor.setThreadFactory(new HooksThreadFactory("NotifyHooksPool"));
        return executor;
    }

    /**
     * Factory for {@link #fireHookExecutor}.
     *
     * @return thread pool for firing hooks
     */
    protected ScheduledThreadPoolExecutor createFireHookExecutor() {
        // Same settings as the notify pool but with eight threads, so at most eight hooks across
        // all companies are being fired at the same time.
        ScheduledThreadPoolExecutor executor =  new ScheduledThreadPoolExecutor(8);
        executor.setKeepAliveTime(30, TimeUnit.SECONDS);
        executor.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        executor.allowCoreThreadTimeOut(true);
        executor.setThreadFactory(new HooksThreadFactory("FiringHooksPool"));
        return executor;
    }

    /**
     * Fetch targets.
     */
    ScheduledThreadPoolExecutor notifyHooksExecutor;
    /**
     * Fire targets.
     */
    ScheduledThreadPoolExecutor fireHookExecutor;

    /**
     * Pool behind httpClient, kept in a field so getHttpClientStats can read totals and routes;
     * each createHttpClient call replaces it.
     */
    PoolingHttpClientConnectionManager connManager;
    /**
     * Sent as the User-Agent of every hook request; built once when the class loads.
     */
    private static final String USER_AGENT = "FlexiBee/" + TalreTroServer.getVersion();
    /**
     * It can be total 50 concurrent requests
     */
    private static final int MAX_CONNECTIONS = 50;
    /**
     * One destination can be targeted by 5 concurrent requests
     */
    private static final int MAX_CONNECTIONS_PER_ROUTE = 5;
    /**
     * Max redirects to follow when fire hook
     */
    private static final int MAX_REDIRECTS = 2;
    /**
     * Socket timeout in milliseconds
     */
    private static final int SO_TIMEOUT = 30000;
    /**
     * Connection timeout in milliseconds
     */
    private static final int CONN_TIMEOUT = 10000;

    /**
     * Keep-alive time in milliseconds passed to FlexiConnectionKeepAliveStrategy.
     */
    private static final int CONN_KEEP_ALIVE = 60000;


    /**
     * Initialized before the constructor body runs. reset swaps in a new client, and fireHook
     * reads this field at each request, so a request uses whichever client is current at that
     * moment.
     */
    CloseableHttpClient httpClient = createHttpClient();

    /**
     * Milestone mapping.
     * <p/>
     * Mapping assure that only one NotifyHooks task can exists for each tuple [instance, company].
     * This task's objects are scheduled futures wrapped in {@link HookProcessor.FutureHolder}.
     * <p/>
     * Invariants:
     * <ul><li>
     * Map entry can be removed only before {@link NotifyHooks} is being run (first line) and after it finished.
     * Under any circumstance it can never be removed between these two events.
     * </li><li>
     * Only one scheduling (adding entry to map) can exists at any time.
     * Unsuccessful juggled by {@link ConcurrentMap#putIfAbsent(Object, Object)} method.
     * </li></ul>
     */
    final ConcurrentMap<InstanceCompany, FutureHolder> notifyHooksScheduled;
    /**
     * Same concept as {@link #notifyHooksScheduled}.
     */
    final ConcurrentMap<InstanceCompanyHook, FutureHolder> fireHookScheduled;
    /**
     * List of currently firing hooks.
     *
     */
    final ConcurrentMap<InstanceCompanyHook, Boolean> firingHooks;


    /**
     * Executors and maps start empty; nothing runs until notifyChange or retry schedules a task.
     */
    public HookProcessor() {
        notifyHooksExecutor = createNotifyHooksExecutor();
        fireHookExecutor = createFireHookExecutor();
        notifyHooksScheduled = new ConcurrentHashMap<>();
        fireHookScheduled = new ConcurrentHashMap<>();        
        firingHooks = new ConcurrentHashMap<>();
    }

    /**
     * Notify about change.
     * <p/>
     * This is entry point for incoming events about company change.
     * This events sets up {@link NotifyHooks} for that company. It can happen, that Notify task is already scheduled, and new task cannot be scheduled. Such circumstances ends silently.
     *
     * @param instanceId instance name
     * @param companyId  company name
     */
    public void notifyChange(String instanceId, String companyId) {
        // A fresh holder is offered to the map; if a holder is already there, a NotifyHooks task
        // for this company is pending and the call does nothing. For example, ten changes to one
        // company within one second produce a single NotifyHooks run that covers all of them.
        InstanceCompany instanceCompany = new InstanceCompany(instanceId, companyId);
        FutureHolder futureHolder = new FutureHolder();
        if (notifyHooksScheduled.putIfAbsent(instanceCompany, futureHolder) == null) {
            ScheduledFuture<?> future = null;
            try {
                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("Change in %s will fire hooks. Next scheduling disabled.", instanceCompany));
                future = notifyHooksExecutor.schedule(new NotifyHooks(instanceCompany), 1, TimeUnit.SECONDS);
            } finally {
                // If schedule threw, for example RejectedExecutionException after the executor was
                // shut down, future stays null and the entry is removed so later changes are not
                // blocked for good; the exception still reaches the caller.
                if (future != null) {
                    futureHolder.set(future);
                } else {
                    notifyHooksScheduled.remove(instanceCompany);
                }
            }
        }
    }


    /**
     * Ask hook if hook accept create with its creation.
     *
     * @param hook hook to ask
     * @return response penalties
     * @throws IOException             in case of I/O failure
     * @throws XMLStreamException      when tested changes fail (bug)
     * @throws HookFiringException     when should be hook removed
     */
    public EnumSet<HookPenalty> precreateCheck(Hook hook) throws IOException, XMLStreamException, HookFiringException {
        // Builds a change list starting just after the hook's last version with a limit of 0 and
        // sends it through fireHook, so the target gets a request in the hook's data format and
        // its reply is scored with the same penalties as a real fire. A 301, 308 or 410 reply
        // surfaces as an exception, not a penalty.
        ChangeList emptyChangeSet = changesHelper.listChanges(hook.getLastVersion() + 1L, 0, null);
        return fireHook(hook, emptyChangeSet);
    }


    /**
     * Run by the container on destroy. shutdownNow interrupts running tasks and discards queued
     * ones, delayed ones included; the three maps are left untouched.
     */
    @PreDestroy
    public void stop() {
        // don't wait for rest of tasks
        notifyHooksExecutor.shutdownNow();
        fireHookExecutor.shutdownNow();
        try {
            httpClient.close();
        } catch (IOException e) {
            LOG.error("Error while closing HTTP client:" + e.getMessage(), e);
        }
    }

    public void reset() {
            // The new executors and client are installed before the old ones are stopped, so a
            // notifyChange or retry arriving during the reset lands on working pools. Clearing the
            // maps means an old FireHook finishing afterwards finds no entry matching its holder,
            // so its conditional replace or remove does nothing and it cannot reschedule itself.
            ScheduledThreadPoolExecutor oldNotifyHooksExecutor = notifyHooksExecutor;
            ThreadPoolExecutor oldFireHooksExecutor = fireHookExecutor;
            CloseableHttpClient oldHttpClient = httpClient;

            // create new
            notifyHooksExecutor = createNotifyHooksExecutor();
            fireHookExecutor = createFireHookExecutor();
            httpClient = createHttpClient();

            notifyHooksScheduled.clear();
            fireHookScheduled.clear();
            firingHooks.clear();

            // stop old tasks
            oldNotifyHooksExecutor.shutdownNow();
            oldFireHooksExecutor.shutdownNow();
        try {
            oldHttpClient.close();
        } catch (IOException e) {
            LOG.error("Error while closing HTTP client:" + e.getMessage(), e);
        }
    }

    /**
     * Schedules a FireHook for the given hook after one second, regardless of any penalty delay
     * the pending task is waiting out, and cancels that pending task. The hook id is used as
     * given; if no such hook exists, the new task stops at its null check and does not reschedule.
     */
    public void retry(String instanceId, String companyId, int hookId) {
        InstanceCompany instanceCompany = new InstanceCompany(instanceId, companyId);
        InstanceCompanyHook instanceCompanyHook = new InstanceCompanyHook(instanceCompany, hookId);
        // The keys are set only around the scheduling and always removed in finally, so the
        // calling thread carries no company context afterwards.
        CurrentInstanceCompanyKeys.setAll(instanceCompany);
        try {
            FutureHolder futureNew = new FutureHolder();
            // put replaces any pending holder. The new task is scheduled before the old one is
            // cancelled, so the hook always has a task queued. cancel(false) does not interrupt an
            // old task that is already running; that task then leaves the new entry alone.
            FutureHolder futureOld = fireHookScheduled.put(instanceCompanyHook, futureNew);
            scheduleHookSafely(instanceCompanyHook, 1, futureNew);
            if (futureOld != null) futureOld.cancel();
        } finally {
            CurrentInstanceCompanyKeys.removeAll();
        }
    }

    /**
     * Delay is in seconds. Same pattern as notifyChange: the holder receives the future when
     * scheduling succeeds; if schedule throws, the entry for the key is removed so a later
     * notification can schedule the hook again, and the exception propagates.
     */
    void scheduleHookSafely(InstanceCompanyHook instanceCompanyHook, int delay, FutureHolder futureHolder) {
        ScheduledFuture<?> future = null;
        try {
            future = fireHookExecutor.schedule(new FireHook(instanceCompanyHook, futureHolder), delay, TimeUnit.SECONDS);
        } finally {
            if (future != null) {
                futureHolder.set(future);
            } else {
                fireHookScheduled.remove(instanceCompanyHook);
            }
        }
    }

    /**
     * Notify target about changes.
     *
     * @param hook    notification target
     * @param changes list of target's changes
     * @return penalties collected while firing
     * @throws IOException                    in case of fire task failure
     * @throws XMLStreamException             when changes cannot be written as XML
     * @throws HookFiringException            when the hook was redirected or is gone
     */
    EnumSet<HookPenalty> fireHook(Hook hook, ChangeList changes) throws IOException, XMLStreamException, HookFiringException {
        LOG.debug("Firing " + hook);            
        // The whole body is written into outStream before any connection is opened; data is taken
        // from it, outStream is closed right after writing, and data is closed in the outer
        // finally once the request is over.
        ByteArrayIfExceedFileOutputStream outStream = new ByteArrayIfExceedFileOutputStream();
        InputStream data;
        try {
            DataWriter dataWriter;
            // Only JSON, written as UTF-8, and XML are handled. Any other format throws
            // IllegalArgumentException before a request is sent, which FireHook scores as
            // INTERNAL_ERROR.
            switch (hook.dataFormat) {
                case JSON: {
                    dataWriter = new JSONDataWriter(new OutputStreamWriter(outStream, "utf-8"), null, null);
                    break;
                }
                case XML: {
                    dataWriter = new XMLDataWriter(WSToXml.createXMLStreamWriter(outStream), null, null);
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Hook data format '" + hook.dataFormat + "' is invalid, only XML and JSON are possible");
                }
            }
            CompanyChanges.generateOutput(dataWriter, changes);
            data = outStream.getData();
        } finally {
            outStream.close();
        }

        HttpPost httpPost = new HttpPost(hook.url);
        try {
            httpPost.addHeader("Content-Type", hook.dataFormat.getContentType());
            // The security key header is added only when the hook's key contains non-whitespace
            // text.
            if (StringUtils.isNotBlank(hook.getSecKey()))
                httpPost.addHeader("X-FB-Hook-SecKey", hook.getSecKey());

            // The length comes from outStream, so the request carries a fixed Content-Length
            // rather than a chunked body.
            httpPost.setEntity(new InputStreamEntity(data, outStream.length()));
            // Starts empty; a 2xx reply that is fast and small leaves the set empty.
            EnumSet<HookPenalty> penalties = EnumSet.noneOf(HookPenalty.class);
            try {
                long start = System.currentTimeMillis();
                CloseableHttpResponse response = httpClient.execute(httpPost);
                try {
                    // Covers connect, sending and receipt of the response head; reading the body
                    // comes afterwards and is not included.
                    long requestTime = System.currentTimeMillis() - start;
                    int statusCode = response.getStatusLine().getStatusCode();
                    // 301 and 308 become HookRedirectedException carrying the Location URL, and
                    // 410 becomes HookIsGoneException; FireHook reacts by storing the new URL or
                    // deregistering the hook. Every other status is scored in the default branch.
                    switch (statusCode) {
                        case 301:
                        case 308: {
                            Header locationHeader = response.getFirstHeader("Location");
                            String newUrl = locationHeader != null ? locationHeader.getValue() : null;
                            LOG.warn(String.format("Response status %d => auto-url-change for %s with URL=%s", statusCode, hook, newUrl));
                            // new URL checks that the Location value is an absolute URL; a
                            // relative value such as "/x" fails with MalformedURLException, which
                            // is no HookFiringException and is scored REQUEST_EXCEPTION by the
                            // catch-all below.
                            throw new HookRedirectedException(new URL(newUrl).toString());
                        }
                        case 410: {
                            LOG.warn(String.format("Response status %d => auto-deregister %s", statusCode, hook));
                            throw new HookIsGoneException();
                        }
                        default: {
                            // Any status at or above 300 is a penalty: 404 adds
                            // BAD_STATUS_CODE_IN_RESPONSE and 503 adds SERVER_ERROR_RESPONSE,
                            // while 200 adds none.
                            if (statusCode >= 300) {
                                LOG.info(String.format("Bad status code %d when firing %s", statusCode, hook));
                                if (statusCode >= 500) {
                                    penalties.add(HookPenalty.SERVER_ERROR_RESPONSE);
                                } else {
                                    penalties.add(HookPenalty.BAD_STATUS_CODE_IN_RESPONSE);
                                }
                            }
                            // Slowness is scored on its own, so a 200 that took 16 s still adds
                            // REQUEST_TOOK_TOO_LONG.
                            if (requestTime > 15000) {
                                LOG.info(String.format("Request took too long when firing %s", hook));
                                penalties.add(HookPenalty.REQUEST_TOOK_TOO_LONG);
                            }
                            HttpEntity responseEntity = response.getEntity();
                            // A body declared longer than 1024 bytes adds RESPONSE_HAD_BIG_BODY; a
                            // body of unknown length reports a negative length and is not
                            // penalized.
                            if (responseEntity != null && responseEntity.getContentLength() > 1024) {
                                LOG.info(String.format("Big response penalty when firing %s", hook));
                                penalties.add(HookPenalty.RESPONSE_HAD_BIG_BODY);
                            }
                            // Draining the body lets the connection return to the pool for reuse;
                            // the response is closed in finally either way.
                            EntityUtils.consume(responseEntity);
                            break;
                        }
                    }
                } finally {
                    response.close();
                }
            } catch (SocketTimeoutException e) {
                // Read timeouts and both kinds of connect failure all map to the same
                // REQUEST_TIMED_OUT penalty, and fireHook then returns normally.
                LOG.info(String.format("Socket timeout when firing %s", hook));
                penalties.add(HookPenalty.REQUEST_TIMED_OUT);
            } catch (ConnectException e) {
                LOG.info(String.format("Connect timeout (remote reason) when firing %s", hook));
                penalties.add(HookPenalty.REQUEST_TIMED_OUT);
            } catch (ConnectTimeoutException e) {
                LOG.info(String.format("Connect timeout (local reason) when firing %s", hook));
                penalties.add(HookPenalty.REQUEST_TIMED_OUT);
            } catch (HookFiringException e) {
                // A HookFiringException is passed on unchanged instead of being counted as
                // REQUEST_EXCEPTION by the catch-all below.
                throw e;
            } catch (Exception e) {
                // Any other failure, such as an I/O error mid-request, is logged and scored
                // REQUEST_EXCEPTION; the method still returns the penalties.
                LOG.warn(String.format("Error when firing %s", hook), e);                
                penalties.add(HookPenalty.REQUEST_EXCEPTION);
            }
            return penalties;
        } finally {
            // Closes the serialized body whether the request succeeded or failed.
            data.close();
        }
    }

    /**
     * Safe version of future task.
     */
    private static final class FutureHolder {

        /**
         * Set once scheduling succeeds; stays null if cancel arrives first.
         */
        private ScheduledFuture<?> future;

        /**
         * Remembers a cancel that arrived before set, so the future is cancelled as soon as it is
         * known.
         */
        private boolean cancelled;

        public FutureHolder() {
        }

        public synchronized void set(ScheduledFuture<?> future) {
            this.future = future;
            // a retry replaced this holder before its task was scheduled
            if (cancelled) future.cancel(false);
        }


        /**
         * Both methods are synchronized, so a cancel racing with set cannot leave a live future
         * uncancelled: whichever runs second sees the effect of the other.
         */
        public synchronized void cancel() {
            cancelled = true;
            if (future != null) future.cancel(false);
        }
    }

    /**
     * This task is run by one-second delay after event. It looks about other hooks for the same company as this hook and schedule fire tasks.
     * <p/>
     * According to {@link #notifyHooksScheduled} invariants, other task for the same company cannot be run in the parallel of same task 
     */
    private final class NotifyHooks implements Runnable {
        private final InstanceCompany instanceCompany;

        NotifyHooks(InstanceCompany instanceCompany) {
            this.instanceCompany = instanceCompany;
        }

        @Override
        public void run() {
            // Removing the entry before any work means a change arriving while hooks are being
            // scheduled starts a new NotifyHooks instead of being lost.
            notifyHooksScheduled.remove(instanceCompany);
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("Notifying hooks for %s. Next scheduling enabled.", instanceCompany));
            try {
                CurrentInstanceCompanyKeys.setAll(instanceCompany);
                scheduleCompanyHooks();
            } finally {
                CurrentInstanceCompanyKeys.removeAll();
            }
        }

        private void scheduleCompanyHooks() {
            List<Hook> allHooks = hooksHelper.getAll(false);
            if (allHooks.isEmpty()) {
                LOG.info(String.format("There is nothing to schedule, because company has no any hook."));
                return;
            }
            for (Hook hook : allHooks) {
                InstanceCompanyHook instanceCompanyHook = new InstanceCompanyHook(instanceCompany, hook);
                FutureHolder futureHolder = new FutureHolder();
                // putIfAbsent leaves a hook that already has a pending or running FireHook on its
                // existing timer; only hooks without an entry get a new task, delayed by their
                // penalty timer in seconds. With hooks 1 and 2 where 1 is still waiting, only hook
                // 2 is scheduled.
                if (fireHookScheduled.putIfAbsent(instanceCompanyHook, futureHolder) == null) {
                    scheduleHookSafely(instanceCompanyHook, hook.getPenaltyTimer(), futureHolder);
                }
            }
        }
    }

    /**
     * This task is run after penalty timer (fixed and calculated penalties) for {@link cz.talretro.api.changes.Hook} is reached.
     * <p/>
     * According to {@link #fireHookScheduled} invariants, other task for the same company cannot be run in the parallel of same task
     * <p/>
     * Processing data in batches. Batch size is {@link FireHook#MAX_CHANGES_IN_ONE_BATCH}.
     * <p/>
     * {@link #fireHook(cz.talretro.api.changes.Hook, cz.talretro.api.changes.ChangeList)} is called for each batch.
     */
    private final class FireHook implements Runnable {
        /**
         * Upper bound on changes fetched and posted in one run; with 500 pending changes, one run
         * posts 200 and the rest are not sent by that run.
         */
        private static final int MAX_CHANGES_IN_ONE_BATCH = 200;

        private final InstanceCompanyHook instanceCompanyHook;

        /**
         * Holder this task was scheduled with; compared in finally to tell whether the map entry
         * still belongs to this task.
         */
        private final FutureHolder futureHolder;

        FireHook(InstanceCompanyHook instanceCompanyHook, FutureHolder futureHolder) {
            this.instanceCompanyHook = instanceCompanyHook;
            this.futureHolder = futureHolder;
        }

        @Override
        public void run() {
            // Marks the hook as firing for getCurrentlyFiringHooks until finally removes it.
            firingHooks.put(instanceCompanyHook, Boolean.TRUE);
            CurrentInstanceCompanyKeys.setAll(instanceCompanyHook.instanceCompany);
            // The thread's current API flag is saved and restored in finally, because the hook's
            // own flag is set for the length of the run on a pooled thread.
            Boolean v3Api = ApiHelper.isV3();
            Hook hook = null;
            Integer rescheduleDelay = null;
            try {
                hook = hooksHelper.get(instanceCompanyHook.hookId, false);
                // If the hook no longer exists, the task ends with rescheduleDelay still null, so
                // finally removes its map entry.
                if (hook == null) {
                    LOG.info(String.format("%s is gone probably. Task ended.", instanceCompanyHook));
                    return;
                }
                ApiHelper.setV3Api(hook.isV3Api());
                ChangeList changes = fetchChanges(hook);
                // Nothing newer than the hook's last version means no request is sent and no next
                // run is scheduled.
                if (changes == null || changes.isEmpty()) {
                    LOG.debug(String.format("%s is up to date. Task ended.", hook));
                    return;
                }
                EnumSet<HookPenalty> penalties = fireHook(hook, changes);
                // hookFired receives the id, the last version in the batch and the penalties, and
                // returns the delay in seconds for the next run; a null return ends the cycle.
                rescheduleDelay = hooksHelper.hookFired(hook.id, changes.getLastChangeVersion(), penalties);
            } catch (HookRedirectedException redirectException) {
                // The new Location URL is stored and the hook is tried again after the
                // PERMANENT_REDIRECT score, used as the delay in seconds.
                hooksHelper.updateUrl(hook, redirectException.getNewUrl());
                rescheduleDelay = HookPenalty.PERMANENT_REDIRECT.score;
            } catch (HookIsGoneException e) {
                // The hook is deregistered; rescheduleDelay stays null, so finally drops the
                // entry.
                hooksHelper.deregister(hook);
            } catch (Exception e) {
                LOG.error("Unexpected error in " + FireHook.class.getSimpleName() + " task: " + e.getMessage(), e);
                // Any other failure, an unsupported data format included, retries after the
                // INTERNAL_ERROR score as the delay.
                rescheduleDelay = HookPenalty.INTERNAL_ERROR.score;
            } finally {
                // Either a new holder replaces this task's entry or the entry is removed here. This
                // keeps the invariant that the entry exists from scheduling until the task finishes.
                // An entry that a retry replaced meanwhile belongs to the retry's own task.
                if (rescheduleDelay != null) {
                    FutureHolder nextHolder = new FutureHolder();
                    if (fireHookScheduled.replace(instanceCompanyHook, futureHolder, nextHolder)) {
                        scheduleHookSafely(instanceCompanyHook, rescheduleDelay, nextHolder);
                    }
                } else {
                    fireHookScheduled.remove(instanceCompanyHook, futureHolder);
                }
                firingHooks.remove(instanceCompanyHook);
                CurrentInstanceCompanyKeys.removeAll();
                ApiHelper.setV3Api(v3Api);
            }
        }

        /**
         * Find out what is changed since hook's last version.
         *
         * @param hook hook
         * @return changes for instance and company
         */
        private ChangeList fetchChanges(Hook hook) {
            if (LOG.isDebugEnabled())
                LOG.debug("Fetching changes for " + hook);
            // Starts one past the hook's last version and asks for at most
            // MAX_CHANGES_IN_ONE_BATCH changes; with last version 41 the fetch starts at 42.
            return changesHelper.listChanges(hook.getLastVersion() + 1L, MAX_CHANGES_IN_ONE_BATCH, null);
        }
    }

    /**
     * Map key for one hook of one company. equals and hashCode use both the company key and the
     * hook id, so keys built separately by retry, NotifyHooks and FireHook match when their
     * InstanceCompany values are equal; hashCode is 31 times the company hash plus the id.
     */
    private static final class InstanceCompanyHook {
        final InstanceCompany instanceCompany;
        final int hookId;

        InstanceCompanyHook(InstanceCompany instanceCompany, Hook hook) {
            this(instanceCompany, hook.id);
        }

        InstanceCompanyHook(InstanceCompany instanceCompany, int hookId) {
            this.instanceCompany = instanceCompany;
            this.hookId = hookId;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof InstanceCompanyHook)) return false;

            InstanceCompanyHook that = (InstanceCompanyHook) o;

            if (hookId != that.hookId) return false;
            if (instanceCompany != null ? !instanceCompany.equals(that.instanceCompany) : that.instanceCompany != null)
                return false;

            return true;
        }

        @Override
        public int hashCode() {
            int result = instanceCompany != null ? instanceCompany.hashCode() : 0;
            result = 31 * result + hookId;
            return result;
        }

        @Override
        public String toString() {
            // Short form with the class name, hook id and company, used in logs and in the lists
            // of scheduled and firing hooks.
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE)
                    .append(hookId)
                    .append(instanceCompany)
                    .toString();
        }
    }

    /**
     * Lists companies with a NotifyHooks task still waiting; the entry disappears as soon as its
     * task starts, so a running one is not listed.
     */
    public List<String> getCurrentlyNotifyingCompanies() {
        List<String> result = new ArrayList<>();
        for (InstanceCompany instanceCompany : notifyHooksScheduled.keySet()) {
            result.add(instanceCompany.toString());
        }
        return result;
    }

    /**
     * Lists hooks with a FireHook pending or running, because an entry lives from scheduling until
     * its task ends.
     */
    public List<String> getCurrentlyScheduledHooks() {
        List<String> result = new ArrayList<>();
        for (InstanceCompanyHook instanceCompanyHook : fireHookScheduled.keySet()) {
            result.add(instanceCompanyHook.toString());
        }
        return result;
    }

    /**
     * Lists only hooks whose FireHook is inside run right now.
     */
    public List<String> getCurrentlyFiringHooks() {
        List<String> result = new ArrayList<>();
        for (InstanceCompanyHook instanceCompanyHook : firingHooks.keySet()) {
            result.add(instanceCompanyHook.toString());
        }
        return result;
    }

    /**
     * Names threads poolName-thread-N, counting from 1 for each factory; FiringHooksPool-thread-3
     * is the third thread that pool created.
     */
    static class HooksThreadFactory implements ThreadFactory {
        private final AtomicInteger threadNumber = new AtomicInteger(1);

        private final String poolName;

        public HooksThreadFactory(String poolName) {
            this.poolName = poolName;
        }

        public Thread newThread(Runnable r) {
            String name = poolName + "-thread-" + threadNumber.getAndIncrement();
            return new Thread(r, name);
        }
    }

    /**
     * The FetchChangesExecutor getters all read notifyHooksExecutor, so after reset they describe
     * the new pool; the state shows the Dead text after stop.
     */
    public String getFetchChangesExecutor_State() {
        return notifyHooksExecutor.isShutdown() ? "Dead (FlexiBee Server halting?)" : "Working";
    }

    public int getFetchChangesExecutor_ThreadPoolSize() {
        return notifyHooksExecutor.getPoolSize();
    }

    public int getFetchChangesExecutor_LargestThreadPoolSize() {
        return notifyHooksExecutor.getLargestPoolSize();
    }

    public int getFetchChangesExecutor_ActiveThreadCount() {
        return notifyHooksExecutor.getActiveCount();
    }

    /**
     * The queue also holds delayed tasks that are not yet due, such as a NotifyHooks still waiting
     * out its one second.
     */
    public long getFetchChangesExecutor_WaitingTaskCount() {
        return notifyHooksExecutor.getQueue().size();
    }

    /**
     * Totals count from the creation of the current pool, so they restart at zero after reset.
     */
    public long getFetchChangesExecutor_TotalSubmitedTaskCount() {
        return notifyHooksExecutor.getTaskCount();
    }

    public long getFetchChangesExecutor_TotalCompletedTaskCount() {
        return notifyHooksExecutor.getCompletedTaskCount();
    }

    /**
     * Same figures as above, read from fireHookExecutor.
     */
    public String getFireHooksExecutor_State() {
        return fireHookExecutor.isShutdown() ? "Dead (FlexiBee Server halting?)" : "Working";
    }

    public int getFireHooksExecutor_ThreadPoolSize() {
        return fireHookExecutor.getPoolSize();
    }

    public int getFireHooksExecutor_LargestThreadPoolSize() {
        return fireHookExecutor.getLargestPoolSize();
    }

    public int getFireHooksExecutor_ActiveThreadCount() {
        return fireHookExecutor.getActiveCount();
    }

    public long getFireHooksExecutor_WaitingTaskCount() {
        return fireHookExecutor.getQueue().size();
    }

    public long getFireHooksExecutor_TotalSubmitedTaskCount() {
        return fireHookExecutor.getTaskCount();
    }

    public long getFireHooksExecutor_TotalCompletedTaskCount() {
        return fireHookExecutor.getCompletedTaskCount();
    }

    /**
     * Insertion-ordered map from message keys to the getter values above; each value is read
     * separately, so together they are not one atomic snapshot.
     */
    public Map<String, Object> getNotifyHooksStats() {
        Map<String, Object> stat = new LinkedHashMap<>();
        stat.put("webHooksInfo.status.executorState", getFetchChangesExecutor_State());
        stat.put("webHooksInfo.status.executorActiveThreads", getFetchChangesExecutor_ActiveThreadCount());
        stat.put("webHooksInfo.status.executorPoolSize", getFetchChangesExecutor_ThreadPoolSize());
        stat.put("webHooksInfo.status.executorPoolSizeMax", getFetchChangesExecutor_LargestThreadPoolSize());
        stat.put("webHooksInfo.status.executorWaitingTasks", getFetchChangesExecutor_WaitingTaskCount());
        stat.put("webHooksInfo.status.executorCompletedTasks", getFetchChangesExecutor_TotalCompletedTaskCount());
        return stat;
    }

    public Map<String, Object> getFiringHooksStats() {
        Map<String, Object> stat = new LinkedHashMap<>();
        stat.put("webHooksInfo.status.executorState", getFireHooksExecutor_State());
        stat.put("webHooksInfo.status.executorActiveThreads", getFireHooksExecutor_ActiveThreadCount());
        stat.put("webHooksInfo.status.executorPoolSize", getFireHooksExecutor_ThreadPoolSize());
        stat.put("webHooksInfo.status.executorPoolSizeMax", getFireHooksExecutor_LargestThreadPoolSize());
        stat.put("webHooksInfo.status.executorWaitingTasks", getFireHooksExecutor_WaitingTaskCount());
        stat.put("webHooksInfo.status.executorCompletedTasks", getFireHooksExecutor_TotalCompletedTaskCount());
        return stat;
    }

    /**
     * Pool totals plus one string per route the connection manager knows; reads connManager, which
     * reset replaces together with the client.
     */
    public Map<String, Object> getHttpClientStats() {
        Map<String, Object> stat = new LinkedHashMap<>();
        stat.put("webHooksInfo.httpStatus.pool", connManager.getTotalStats().toString());
        List<String> routes = new ArrayList<>();
        for (HttpRoute r : connManager.getRoutes()) {
            routes.add(r.toString());
        }
        stat.put("webHooksInfo.httpStatus.routes", routes);
        return stat;
    }
}
