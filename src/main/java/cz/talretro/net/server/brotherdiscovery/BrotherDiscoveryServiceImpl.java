/*
 * Keeps the list of peer servers ("brothers") for this node's app pools, polls their health, and
 * starts changes-watcher elections when peers appear or disappear. Pool membership changes come
 * from the CouchDB pool listener or from setAppPoolId. They pass through onNewAppPool or
 * onAppPoolRemove and end in refreshKnownBrothers, which compares knownBrothers with the server
 * lists of the current pools. A timer, started only once, calls checkAllServers every 30 seconds.
 * Each async result updates a BrotherState and, through updateBrotherOnlineState, moves the host
 * into or out of onlineBrothers, which fires the online or offline handlers. Membership and
 * brother bookkeeping run in synchronized methods on this instance, and getProxy builds
 * multi-target RMI stubs over the brothers whose last check was OK.
 */
package cz.talretro.net.server.brotherdiscovery;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.brotherdiscovery.HostState;
import cz.talretro.net.brotherdiscovery.HostStateAsyncCheck;
import cz.talretro.net.rmi.Connector;
import cz.talretro.net.rmi.Naming;
import cz.talretro.net.rmi.RemoteStubMultiple;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.cloud.AppServerPoolChangedListener;
import cz.talretro.net.server.cloud.AppServerPools;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.CouchdbChangesWatcher;
import cz.talretro.net.server.events.WatcherNodeControl;
import cz.talretro.net.server.services.cloud.AppServerInfo;
import cz.talretro.net.server.services.cloud.AppServerPoolInfo;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.util.FlexiContainer;

import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PreDestroy;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tato služba
 * <ul>
 * <li>synchronizuje sdílené objekty se svými brathery
 * <li>a zprostředkuje jim změny v této node.
 * </ul>
 *
 */
public class BrotherDiscoveryServiceImpl implements BrotherDiscoveryService
{
    private static final Logger LOG = LoggerFactory.getLogger(BrotherDiscoveryServiceImpl.class);
    private static final Connector CONNECTOR = new ConnectorImpl();

    private final AtomicLong globalVersion = new AtomicLong();
    /**
     * Guards start so that the timer is scheduled and the listeners are notified at most once,
     * even when callers race.
     */
    private final AtomicBoolean isStarted = new AtomicBoolean(false);

    /**
     * All brothers by address, including this node's own entry once a health check has identified
     * it. It is a concurrent map because getBrothers hands out its values view to the timer, the
     * check callbacks and the proxy filler outside the instance lock.
     */
    private final Map<HostAndPort, BrotherState> knownBrothers = new ConcurrentHashMap<HostAndPort, BrotherState>();
    /**
     * Hosts whose last check was OK. A plain HashSet is enough because only the synchronized
     * updateBrotherOnlineState and onBrotherRemove touch it. A host entering or leaving this set
     * fires onBrotherOnline or onBrotherOffline exactly once per transition.
     */
    private final Set<HostAndPort> onlineBrothers = new HashSet<HostAndPort>();

    /**
     * Every pool this node serves, primary and fallback alike; refreshKnownBrothers lists servers
     * from it. It is copy-on-write because getAppPoolIds exposes it directly.
     */
    private final Set<String> myAppPoolIds = new CopyOnWriteArraySet<String>();
    /**
     * Subset of myAppPoolIds joined directly rather than as another pool's fallback; only these
     * ask brothers for the current watcher priority on joining.
     */
    private final Set<String> myPrimaryAppPools = new CopyOnWriteArraySet<String>();

    /**
     * Shared watcher-election control: the online and offline handlers compare its current
     * priority and call electNew.
     */
    private final WatcherNodeControl changesWatcher =
        FlexiContainer.getMainComponentLazy(WatcherNodeControl.class);

    private final AppServerPools appServerPools;

    private final Collection<BrotherDiscoveryServiceListener> listeners =
        new CopyOnWriteArrayList<BrotherDiscoveryServiceListener>();

    /**
     * Daemon timer thread named after the class, so it never keeps the JVM alive; cancelled in
     * stop.
     */
    private final Timer timer = new Timer(getClass().getSimpleName(), true);

    public BrotherDiscoveryServiceImpl(
        CouchdbChangesWatcher couchDbChangesWatcher,
        AppServerPools appServerPools)
    {
        this.appServerPools = appServerPools;

        // Without this watcher, the service learns about pools only through setAppPoolId and
        // setClusterHosts.
        if (couchDbChangesWatcher != null) {
            couchDbChangesWatcher.addAppServerPoolChangedListener(new AppServerPoolChangedListener() {
                @Override
                public void onAppServerPoolChanged(String poolId)
                {
                    serverPoolChanged(poolId);
                }
            });
        }
    }

    public void start()
    {
        // compareAndSet lets only the first caller through, so later calls from setAppPoolId or
        // setClusterHosts do nothing, and listeners added after that point never receive
        // serviceStarted.
        if (isStarted.compareAndSet(false, true)) {
            // The first check runs after 500 ms, then every 30 s; Timer.schedule uses a fixed
            // delay, so late runs push the later ones back.
            timer.schedule(new TimerTask() {
                public void run()
                {
                    // Catching Throwable keeps the timer alive: an exception escaping run would
                    // end the Timer thread and stop all further checks.
                    try {
                        checkAllServers();
                    } catch (Throwable e) {
                        LOG.warn("Uhandled exception", e);
                    }
                }
            }, 500, 30000);

            // Listeners are told only after the timer is scheduled, so polling has already begun
            // when they run.
            for (BrotherDiscoveryServiceListener l : listeners) {
                l.serviceStarted();
            }

        }
    }

    @PreDestroy
    public void stop()
    {
        // After this, start cannot reschedule: isStarted stays true and a cancelled Timer accepts
        // no new tasks.
        timer.cancel();
    }

    /**
     * Vyzkouším aktuálně známé servery.
     *
     */
    public void checkAllServers()
    {
        // Iterates the live map values and starts one async check per brother, passing its
        // previous state. Results arrive through the callback, so this loop returns before any
        // outcome is known.
        for (final BrotherState bs : getBrothers()) {
            new HostStateAsyncCheck(ConnectorImpl.ASYNC_HTTP_CLIENT, bs.getHostAndPort(), bs.getState(),
                (HostState hostState) -> {
                    // This node recognises its own entry when the remote uuid equals SERVER_ID,
                    // ignoring case. A result without an es part leaves the flag as it was.
                    if (hostState.es != null) {
                        bs.setItsMyself(TalreTroServer.SERVER_ID.toString()
                            .equalsIgnoreCase(hostState.es.uuid));
                    }
                    // The state must be stored first, because updateBrotherOnlineState reads it
                    // back through getState.
                    bs.setState(hostState);
                    updateBrotherOnlineState(bs);
                }).checkHostState(TalreTroServer.getVersion());
        }
    }

    synchronized void updateBrotherOnlineState(BrotherState bs)
    {
        // Acts only on transitions. For example, two OK results in a row add the host once and
        // fire onBrotherOnline once, and a failed check for a host that is not online does
        // nothing.
        if (bs.getState().isOk()) {
            if (!onlineBrothers.contains(bs.getHostAndPort())) {
                onlineBrothers.add(bs.getHostAndPort());
                onBrotherOnline(bs);
            }
        } else {
            if (onlineBrothers.contains(bs.getHostAndPort())) {
                onlineBrothers.remove(bs.getHostAndPort());
                onBrotherOffline(bs);
            }
        }
    }

    @Override
    public void setAppPoolId(String poolId)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("setAppPoolId(%s)", poolId));
        }

        // Unlocked pre-check; onNewAppPool repeats it under the lock, so a concurrent duplicate is
        // still ignored.
        if (!myAppPoolIds.contains(poolId)) {
            onNewAppPool(poolId, false);
        }

        // Joining a pool also starts polling if it has not started yet.
        start();
    }

    @Override
    public Set<String> getAppPoolIds()
    {
        // Returns the live copy-on-write set, so callers see later membership changes and can
        // iterate without locking.
        return myAppPoolIds;
    }

    @Override
    public Set<String> getPrimaryAppPools()
    {
        return myPrimaryAppPools;
    }

    @Override
    public boolean isMyPrimaryAppPool(String poolId)
    {
        return getPrimaryAppPools().contains(poolId);
    }

    @Override
    public synchronized void setClusterHosts(Collection<HostAndPort> clusters)
    {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("setClusterHosts(%s)", clusters));
        }

        // Only adds hosts; hosts missing from clusters stay known. A later refreshKnownBrothers
        // still drops any host not listed in the current pools.
        for (HostAndPort hostAndPort : clusters) {
            if (!knownBrothers.containsKey(hostAndPort))
                onNewBrother(hostAndPort);
        }

        start();
    }

    private synchronized void serverPoolChanged(String poolId)
    {
        // Outcomes: a deleted pool is left if this node was a member; an unknown own address
        // ignores the change; a pool that still lists this node refreshes the brothers because its
        // server list may have changed; a pool that no longer lists it is left; a pool that newly
        // lists it is joined as primary.
        AppServerPoolInfo poolInfo = appServerPools.getById(poolId);
        if (poolInfo == null) {
            if (myAppPoolIds.contains(poolId)) {
                onAppPoolRemove(poolId);
            }

        } else {
            // This node's address is known only after a health check has flagged some brother as
            // itself, so pool changes that arrive before then are dropped.
            BrotherState myself = getMyState();
            if (myself == null) {
                LOG.warn(String
                    .format("My address is unknown, change of app pool '%s' ignored!", poolId));
                return;
            }

            if (myAppPoolIds.contains(poolId)) {
                if (poolContainsServer(poolInfo, myself.getHostAndPort())) {
                    refreshKnownBrothers();
                } else {
                    onAppPoolRemove(poolId);
                }
            } else {
                if (poolContainsServer(poolInfo, myself.getHostAndPort())) {
                    onNewAppPool(poolId, false);
                }
            }
        }
    }

    private boolean poolContainsServer(AppServerPoolInfo poolInfo, HostAndPort server)
    {
        // Matches by HostAndPort equality, so the same host on another port does not count.
        for (AppServerInfo serverInfo : poolInfo.getServers()) {
            if (server.equals(serverInfo.getHostAndPort())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Re-entrant: a primary pool recursively joins its fallback with fallbackPool true. Because
     * the fallback step is skipped for fallback pools, only one level is followed.
     */
    private synchronized void onNewAppPool(String poolId, boolean fallbackPool)
    {
        // Also ends the recursion when the fallback pool is already a member.
        if (myAppPoolIds.contains(poolId)) {
            return;
        }

        LOG.info(String.format("I am member of new appPool: %s%s", poolId, (fallbackPool ? " (fallback)" : "")));

        AppServerPoolInfo pool = appServerPools.getById(poolId);
        if (pool == null) {
            LOG.warn(String.format("Unknown app pool '%s' ignored!", poolId));
            return;
        }

        // The id must be added before refreshKnownBrothers, which lists servers for myAppPoolIds.
        myAppPoolIds.add(poolId);
        if (!fallbackPool)
            myPrimaryAppPools.add(poolId);

        restartChangesWatcher();
        refreshKnownBrothers();

        if (!fallbackPool) {
            // Asks the brothers whose last check was OK, excluding this node, for the watcher
            // priority they currently hold, so a joining primary adopts the existing election
            // result. A null answer keeps the local value.
            Long currentWatcherPriority = getProxyBrothers().getCurrentWatcherPriority();
            if (currentWatcherPriority != null) {
                LOG.debug(String.format("Current ChangesWatcher's priority determined from pool: %s", currentWatcherPriority));
                changesWatcher.setCurrent(currentWatcherPriority);
            }
        }

        if (!fallbackPool && StringUtils.isNotEmpty(pool.getFallbackAppPoolId())) {
            this.onNewAppPool(pool.getFallbackAppPoolId(), true);
        }
    }

    private synchronized void onAppPoolRemove(String poolId)
    {
        // remove returns false for non-members, so removing a pool twice has no effect.
        if (myAppPoolIds.remove(poolId)) {
            myPrimaryAppPools.remove(poolId);

            LOG.info(String.format("I have lost membership in appPool: %s", poolId));
            restartChangesWatcher();
            refreshKnownBrothers();
        }
    }

    private void restartChangesWatcher()
    {
        // A stopped watcher is left alone. A running one is reset and a new election is started
        // because its pool assignment changed.
        if (changesWatcher.isRunning()) {
            LOG.info("Restarting ChangesWatcher after change in appPool assignment...");
            changesWatcher.reset(false);
            changesWatcher.electNew();
        }
    }

    protected synchronized void syncBrother(HostAndPort hostAndPort)
        throws RemoteException
    {
        // Nothing is fetched unless the brother is known, its last check was OK, it reported an es
        // part, and it runs the same version as this node (compared ignoring case).
        BrotherState state = knownBrothers.get(hostAndPort);
        if (state == null)
            return;

        BrotherDiscovery discovery = state.getDiscovery();

        String myVersion = TalreTroServer.getVersion();

        if (!state.getState().isOk()) {
            return;
        }
        if (state.getState().es == null) {
            return;
        }
        if (!myVersion.equalsIgnoreCase(state.getState().es.version)) {
            return;
        }

        // The timestamp is set before the remote call, so it records the attempt even when
        // getChanges throws.
        state.setLastUpdate(new Date());
        // Incremental: asks only for changes after the version received last time, which is 0 for
        // a new brother.
        ResourceAnswer answer = discovery.getChanges(state.getLastVersion());

        if (answer.resources != null) {
            for (SynchronizedResource resource : answer.resources) {
                if (resource instanceof CompanySessionInfo) {
                    CompanySessionInfo info = (CompanySessionInfo)resource;

                } else if (resource instanceof AuthSessionInfo) {
                    AuthSessionInfo info = (AuthSessionInfo)resource;
                }
            }
        }

        // Stored only after a successful answer, so a failed call retries from the same version.
        state.setLastVersion(answer.lastVersion);
    }

    @Override
    public long getCurrentVersion()
    {
        return globalVersion.get();
    }

    private synchronized void refreshKnownBrothers()
    {
        // Example: known {A,B} and pool servers {B,C} give A removed (with offline handling first
        // if it was online), then C added and looked up.
        Set<HostAndPort> brothers = appServerPools.listServersForPools(myAppPoolIds);

        Collection<HostAndPort> removed = CollectionUtils.subtract(knownBrothers.keySet(), brothers);
        for (HostAndPort server : removed) {
            onBrotherRemove(server);
        }

        Collection<HostAndPort> added = CollectionUtils.subtract(brothers, knownBrothers.keySet());
        for (HostAndPort server : added) {
            onNewBrother(server);
        }
    }

    private synchronized void onNewBrother(HostAndPort hostAndPort)
    {
        // Byl tento brother přidaný mezi tím, co jsem jej hledal?
        if (knownBrothers.containsKey(hostAndPort))
            return;

        // Declared outside the try so the catch branch can still record the entry with whatever
        // stub was obtained.
        BrotherDiscovery discovery = null;

        try {
            LOG.info(String.format("Found new brother: %s", hostAndPort));

            // This network lookup runs inside the lock, so other synchronized methods wait for it.
            discovery =
                (BrotherDiscovery)Naming.lookup(CONNECTOR,
                    hostAndPort.getHost(),
                    Integer.toString(hostAndPort.getPort()),
                    BrotherDiscovery.class, 2);

            BrotherState state = new BrotherState(discovery, hostAndPort);

            // Stored before syncBrother, because syncBrother reads the entry back from
            // knownBrothers.
            knownBrothers.put(hostAndPort, state);
            syncBrother(hostAndPort);

        } catch (RemoteException e) {
            // budu se zkoušet připojit pravidelně
            BrotherState state = new BrotherState(discovery, hostAndPort);
            // A failed lookup still registers the host, possibly with a null stub, so it appears
            // in getBrothers and gets health checks. If syncBrother was the call that failed, the
            // entry is replaced by a fresh state holding the same stub.
            knownBrothers.put(hostAndPort, state);
            LOG.error("onNewBrother failed for " + hostAndPort, e);
        }
    }

    private synchronized void onBrotherRemove(HostAndPort hostAndPort)
    {
        // Offline handling runs only if the host was online, so a lost watcher still triggers an
        // election.
        BrotherState removedBrother = knownBrothers.remove(hostAndPort);
        if (removedBrother != null) {
            if (onlineBrothers.remove(hostAndPort)) {
                onBrotherOffline(removedBrother);
            }
            LOG.info(String.format("Lost brother: %s", hostAndPort));
        }
    }

    private void onBrotherOnline(BrotherState bs)
    {
        LOG.info(String.format("Brother '%s' is ONLINE.", bs.getHostAndPort()));

        // A negative current priority means no watcher is active, so any node coming online starts
        // an election.
        if (changesWatcher.getCurrent() < 0) {
            LOG.info(String.format(
                "New online node '%s' is available and there is no ChangesWatcher now. Election will be triggered.",
                bs.getHostAndPort()));
            changesWatcher.electNew();

        } else if (changesWatcher.getCurrent() < 4611686018427387904L
            && bs.getState().getEs() != null
            && bs.getState().getEs().getWatcherPriority() >= 4611686018427387904L) {

            // Second case: the current priority is below the fixed threshold and the newcomer
            // reports one at or above it, so a re-election is requested.
            LOG.info(String
                .format(
                    "New online node '%s' that is preferred ChangesWatcher is available. Election will be triggered.",
                    bs.getHostAndPort()));
            changesWatcher.electNew();
        }
    }

    private void onBrotherOffline(BrotherState bs)
    {
        LOG.info(String.format("Brother '%s' is OFFLINE.", bs.getHostAndPort()));

        // With a known priority, an election follows only if the lost node held the current one.
        // Without an es part that cannot be told, so an election is always started.
        if (bs.getState().getEs() != null) {
            long watcherPriority = bs.getState().getEs().getWatcherPriority();
            if (changesWatcher.getCurrent() == watcherPriority) {
                LOG.warn(String
                    .format(
                        "Node '%s' that was ChangesWatcher (priority %d) is offline. New election will be triggered.",
                            bs.getHostAndPort(), watcherPriority));
                changesWatcher.electNew();
            }

        } else {
            LOG.warn(String.format(
                "Node '%s' with unknown ChangesWatcher priority is offline. New election will be triggered.",
                    bs.getHostAndPort()));
            changesWatcher.electNew();
        }
    }

    @Override
    public String getUUID()
    {
        // The same id that checkAllServers compares with remote uuids to flag this node's entry.
        return TalreTroServer.SERVER_ID.toString();
    }

    @Override
    public BrotherDiscovery getProxyBrothers()
    {
        return getProxy(false);
    }

    @Override
    public BrotherDiscovery getProxyAll()
    {
        return getProxy(true);
    }

    private BrotherDiscovery getProxy(final boolean includeMyself)
    {
        RemoteStubMultiple.FillUrls filler = new RemoteStubMultiple.FillUrls() {
            public void filUrls(List<String> remoteUrls, List<String> objectUrls)
            {
                for (BrotherState state : getBrothers()) {
                    String url = "http://" + state.getHostAndPort().toString() + "/mini-rmi/";
                    if (state.getState().isOk() && (includeMyself || !state.getItsMyself())) {
                        remoteUrls.add(url);
                        objectUrls.add(url + "BrotherDiscovery");
                    }
                }
            }
        };

        try {
            return (BrotherDiscovery)Naming.lookupMultiple(CONNECTOR, filler, BrotherDiscovery.class, 15);
        } catch (RemoteException e) {
            // Wrapped as unchecked because getProxyBrothers and getProxyAll declare no checked
            // exceptions.
            throw new RuntimeException(e);
        }
    }

    @Override
    public Collection<BrotherState> getBrothers()
    {
        // Live values view of the concurrent map: it reflects later additions and removals and
        // iterates without ConcurrentModificationException.
        return knownBrothers.values();
    }

    @Override
    public BrotherState getMyState()
    {
        // Returns null until a health check has matched SERVER_ID to some brother; if several
        // match, the first in iteration order wins.
        for (BrotherState bs : getBrothers()) {
            if (bs.getItsMyself()) {
                return bs;
            }
        }
        return null;
    }

    @Override
    public boolean getIsClusteringEnabled()
    {
        // Evaluated from the license on every call, not cached.
        return CsLicenseHelper.instance(
            DatabaseManagerFactory.instance().getDefaultIdCsSkupina()).getClusterEnabled();
    }

    @Override
    public boolean getIsCloudClusteringEnabled()
    {
        return Cloud.isMultiInstanceCloud();
    }

    @Override
    public void addListener(BrotherDiscoveryServiceListener listener)
    {
        listeners.add(listener);
    }

    /**
     * Testuju, jestli je požadavek ze známého serveru.
     */
    @Override
    public boolean isBrotherAddress(String remoteAddr)
    {
        // Compares only the host part, exactly and case-sensitively, and ignores the port. A
        // brother registered by name does not match a numeric remote address.
        for (BrotherState bs : getBrothers()) {
            HostAndPort hp = bs.getHostAndPort();
            if (hp.getHost().equals(remoteAddr))
                return true;
        }
        return false;
    }
}
