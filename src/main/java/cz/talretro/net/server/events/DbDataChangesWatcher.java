/*
 * Polls the changelog of each watched company database and turns each recorded create, update or
 * delete into an AsyncEvent pushed to the main event loop. Each instance/company pair is a
 * WatchedDataDb resource held by one WatchingThread. The resource's initialSeqNum and
 * findAndProcessChanges overrides supply the starting version and dispatch new changes, and it
 * persists the last version it dispatched. Cluster listeners add or drop resources as instances
 * and companies change. The WatcherNodeControl methods let node election pause, resume, reset or
 * start the thread. Most work runs with instance and company ids placed in
 * CurrentInstanceCompanyKeys and removed in finally blocks.
 */
package cz.talretro.net.server.events;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.InstanceCompanyKeys;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.changes.Change;
import cz.talretro.api.changes.ChangeList;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryHolder;
import cz.talretro.net.server.cloud.CertificateChangedListener;
import cz.talretro.net.server.cloud.CompanyChangedListener;
import cz.talretro.net.server.cloud.CouchdbChangesWatcher;
import cz.talretro.net.server.cloud.InstanceChangedListener;
import cz.talretro.net.server.cloud.InstanceRegistry;
import cz.talretro.net.server.cloud.UserChangedListener;
import cz.talretro.net.server.cloud.WatcherNodeElection;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.cloud.InstanceInfo;
import cz.talretro.net.server.tcp.SslHolder;
import cz.talretro.system.FlexiBeeDaemons;
import cz.talretro.system.IsCloudInfo;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WatchedResource;
import cz.talretro.util.WatchedResourceFilter;
import cz.talretro.util.WatchingThread;
import cz.talretro.vo.DatabaseInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DbDataChangesWatcher implements InstanceChangedListener, CompanyChangedListener, UserChangedListener,
        CertificateChangedListener, WatcherNodeControl {

    /**
     * Passed to pause(int) by electNew while a new watcher node is being elected.
     */
    public static final int DEFAULT_PAUSE_TIME_DURING_ELECTION = 5;

    public static final long PREFERRED_WATCHER_PRIORITY_OFFSET = 0x4000000000000000L;

    private static final Logger LOG = LoggerFactory.getLogger(DbDataChangesWatcher.class);

    private final WatchingThread<Long, WatchedDataDb> thread = new WatchingThread<>(DbDataChangesWatcher.class.getSimpleName());

    private final WatcherNodeElection watcherNodeElection;

    /**
     * Priority of the current watcher node as set by setCurrent; null means none is known, which
     * getCurrent reports as -1, and electNew sets it back to null.
     */
    private volatile Long currentWatcherPriority;

    private final CentralServerDatabase centralServerDatabase;

    private final HookProcessor hookProcessor;

    private final InstanceRegistry instanceRegistry;

    /**
     * Registers no cluster listeners and leaves instanceRegistry null, so the instance checks and
     * setupForPools need the five-argument constructor.
     */
    public DbDataChangesWatcher(final CentralServerDatabase centralServerDatabase, final HookProcessor hookProcessor,
                                final WatcherNodeElection watcherNodeElection) {
        this(centralServerDatabase, hookProcessor, watcherNodeElection, null, null);
    }

    /**
     * When a CouchdbChangesWatcher is given, this object subscribes to its company, instance, user
     * and certificate notifications; with null it receives none of them.
     */
    public DbDataChangesWatcher(final CentralServerDatabase centralServerDatabase, final HookProcessor hookProcessor,
                                final WatcherNodeElection watcherNodeElection, final InstanceRegistry instanceRegistry,
                                final CouchdbChangesWatcher couchdbChangesWatcher) {
        this.centralServerDatabase = centralServerDatabase;
        this.hookProcessor = hookProcessor;
        this.watcherNodeElection = watcherNodeElection;
        this.instanceRegistry = instanceRegistry;
        if (couchdbChangesWatcher != null) {
            couchdbChangesWatcher.addCompanyChangedListener(this);
            couchdbChangesWatcher.addInstanceChangedListener(this);
            couchdbChangesWatcher.addUserChangedListener(this);
            couchdbChangesWatcher.addCertificateChangedListener(this);
        }
    }

    /**
     * Each call builds a new WatchedDataDb, which also fetches the ChangesHelper from
     * CompanyManager; what happens to a pair already watched is up to WatchingThread.
     */
    public void add(final String instanceId, final String companyId) {
        this.thread.addWatchedResource(new WatchedDataDb(instanceId, companyId));
    }

    /**
     * The resource to drop is named by a freshly built WatchedDataDb with the same ids; matching
     * it to the watched one is left to WatchingThread.
     */
    public void remove(final String instanceId, final String companyId) {
        this.thread.removeWatchedResource(new WatchedDataDb(instanceId, companyId));
    }

    /**
     * Companies come from the central database's list of those with watching enabled; each goes
     * through enableDataChangesWatching, which still skips a company whose changelog is not
     * enabled.
     */
    private void addForCurrentInstance() {
        for (String companyId : this.centralServerDatabase.listCompanyIdsWithWatchingChangesEnabled()) {
            enableDataChangesWatching(companyId);
        }
    }

    /**
     * Drops every watched resource whose instance id equals the given one, whatever its company.
     */
    private void removeForInstance(final String instance) {
        this.thread.removeResources(new WatchedResourceFilter<DbDataChangesWatcher.WatchedDataDb>() {

            @Override
            public boolean accept(final WatchedDataDb resource) {
                return resource.instanceId.equals(instance);
            }
        });
    }

    /**
     * True only if the central database knows the company, its watching flag is set and its state
     * is ESTABLISHED; a missing record gives false.
     */
    private boolean hasWatchingChangesEnabled(String companyId) {
        DatabaseInfo dbInfo = this.centralServerDatabase.findDatabaseInfo(companyId);
        return dbInfo != null && dbInfo.isWatchingChanges() && dbInfo.getStavEnum() == DatabaseInfo.DB_STAV.ESTABLISHED;
    }

    /**
     * True only for a registered, unblocked instance whose app server pool is this node's primary
     * pool; an instance the registry does not return gives false.
     */
    private boolean isEnabledMyInstance(final String instance) {
        InstanceInfo instanceInfo = this.instanceRegistry.get(instance);
        return instanceInfo != null && !instanceInfo.isBlocked() &&
                BrotherDiscoveryHolder.getInstance().isMyPrimaryAppPool(instanceInfo.getAppServerPool());
    }

    /**
     * Ignored unless the watching thread runs. An eligible instance triggers a rescan through
     * addForCurrentInstance, which registers companies under the central database's own instance
     * id, not the one passed in. Otherwise all resources of the passed instance are dropped.
     */
    @Override
    public void onInstanceChanged(final String instance, final boolean deleted) {
        if (this.isRunning()) {
            if (isEnabledMyInstance(instance)) {
                addForCurrentInstance();
            } else {
                removeForInstance(instance);
            }
        }
    }

    /**
     * A pair is watched only when both the company and its instance qualify; any other case
     * removes it. So a company that loses the flag or leaves ESTABLISHED, or whose instance
     * becomes blocked, stops being watched.
     */
    @Override
    public void onCompanyChanged(String instance, String companyId) {
        if (this.isRunning()) {
            if (hasWatchingChangesEnabled(companyId) && isEnabledMyInstance(instance)) {
                add(instance, companyId);
            } else {
                remove(instance, companyId);
            }
        }
    }

    /**
     * Runs even when the thread is stopped; only a deletion acts, by disposing that user's
     * contexts in the instance.
     */
    @Override
    public void onUserChanged(String instance, String user, boolean deleted) {
        DbDataChangesWatcher.LOG.debug("On user {} change, deleted {}", user, deleted);
        if (!deleted) {
            return;
        }
        CompanyManager companyManager = FlexiContainer.getMainComponent(CompanyManager.class);
        companyManager.disposeUserContexts(instance, user);
    }

    @Override
    public void onCertificateChanged() {
        // Reloads the SSL key store from the database manager on every certificate change, whether
        // or not watching runs.
        SslHolder.reloadKeyStore(DatabaseManagerFactory.instance());
    }

    /**
     * Exposes the watching thread itself as the management object.
     */
    public Object getMBean() {
        return this.thread;
    }

    /**
     * With hooks disabled in the server configuration nothing starts; otherwise the thread is
     * started through startStopped, and go, pause, unpause and reset below act on it afterwards.
     */
    @PostConstruct
    public void start() {
        final ServerConfiguration conf =
                FlexiContainer.getMainComponent(ServerConfiguration.class);
        if (!conf.getEnableHooks()) {
            LOG.info(String.format("Web hooks are not enabled for this node, ChangesWatcher start aborted."));
            return;
        }

        this.thread.startStopped();
    }

    /**
     * Ends the watching thread first, then shuts down the node election.
     */
    @PreDestroy
    public void stop() {
        this.thread.end();
        this.watcherNodeElection.shutdown();
    }

    /**
     * One instance/company database being watched; its ids are fixed at creation and its
     * WatchedResource name is "Database instance/company".
     */
    private final class WatchedDataDb extends WatchedResource<Long> {

        final String instanceId;

        final String companyId;

        private final ChangesHelper changesHelper;

        WatchedDataDb(final String instanceId, final String companyId) {
            super(String.format("Database %s/%s", instanceId, companyId));

            this.instanceId = instanceId;
            this.companyId = companyId;
            this.changesHelper = CompanyManager.instance().getChangesHelper();
        }

        /**
         * The ids are in CurrentInstanceCompanyKeys while the persistence kernel is initialized
         * and the last processed version is read; they are cleared in finally so the thread
         * carries no company afterwards.
         */
        @Override
        protected Long initialSeqNum() {
            try {
                CurrentInstanceCompanyKeys.setAll(this.instanceId, this.companyId);
                CompanyManager.instance().ensurePersistenceKernelInitialized();
                return this.changesHelper.lastWatcherProcessedVersion();
            } finally {
                CurrentInstanceCompanyKeys.removeAll();
            }
        }

        @Override
        protected void findAndProcessChanges() {
            try {
                CurrentInstanceCompanyKeys.setAll(this.instanceId, this.companyId);

                // Fetches from one past the last seen version, so that version is not dispatched
                // again; with last seen 41 the list starts at 42.
                final ChangeList changes = this.changesHelper.listChanges(this.getLastSeenChangeSeqNum() + 1, null, null);
                for (final Change change : changes) {
                    // Each change is marked as processed right after its event is pushed, one at a
                    // time.
                    processChange(change);
                    changeProcessed(change.inVersion);
                }
                // The processed version is written back only when something was dispatched, and
                // only after the whole list; an exception inside the loop leaves the stored
                // version unchanged.
                if (!changes.isEmpty()) {
                    this.changesHelper.watcherProcessedVersion(changes.getLastChangeVersion());
                }
            } finally {
                CurrentInstanceCompanyKeys.removeAll();
            }
        }

        /**
         * Changelog events run as the system user with the default locale, in this resource's
         * instance and company.
         */
        private void processChange(final Change change) {
            final EventContext context = new EventContext(this.instanceId, this.companyId, FlexiBeeDaemons.SYSTEM_USER.getUsername(), LocaleResolver.getDefaultLocale());

            EventReason reason = null;
            // Only CREATE, UPDATE and DELETE are mapped; any other operation leaves the reason
            // null.
            switch (change.operation) {
                case CREATE:
                    reason = EventReason.CREATED;
                    break;
                case UPDATE:
                    reason = EventReason.UPDATED;
                    break;
                case DELETE:
                    reason = EventReason.DELETED;
                    break;
            }

            final AsyncEvent event = new AsyncEvent(change.evidenceType, change.id, reason);
            MainEventLoop.get().pushEvent(event, context);
            // The guard avoids formatting the event string when debug logging is off.
            if (DbDataChangesWatcher.LOG.isDebugEnabled()) {
                DbDataChangesWatcher.LOG.debug(String.format("Dispatched %s.", event));
            }

        }

        @Override
        protected int waitDuration() {
            return 5000;
        }

        /**
         * Returns a new InstanceCompany holding this resource's ids.
         */
        public InstanceCompanyKeys getKeys() {
            return new InstanceCompany(instanceId, companyId);
        }
    }

    @Override
    public boolean isRunning() {
        return this.thread.isRunning();
    }

    @Override
    public void go() {
        this.thread.go();
    }

    /**
     * A full reset also resets the hook processor before resetting the watching thread; otherwise
     * only the thread is reset.
     */
    @Override
    public void reset(final boolean full) {
        if (full) {
            this.hookProcessor.reset();
        }
        this.thread.reset();
    }

    @Override
    public void pause() {
        this.thread.pause();
    }

    @Override
    public void pause(final int time) {
        this.thread.pause(time);
    }

    @Override
    public void unpause() {
        this.thread.unpause();
    }

    /**
     * A running thread is paused for DEFAULT_PAUSE_TIME_DURING_ELECTION before a new election is
     * scheduled. The known priority is then cleared, so getCurrent returns -1 until setCurrent is
     * called again.
     */
    @Override
    public void electNew() {
        if (this.isRunning()) {
            this.pause(DEFAULT_PAUSE_TIME_DURING_ELECTION);
        }
        this.watcherNodeElection.schedule();
        this.currentWatcherPriority = null;
    }

    @Override
    public void setCurrent(final Long priority) {
        this.currentWatcherPriority = priority;
    }

    @Override
    public long getCurrent() {
        return this.currentWatcherPriority != null ? this.currentWatcherPriority : -1;
    }

    /**
     * Only the company id is placed in the thread keys and removed afterwards, so an instance id
     * set by the caller, as in setupForPools, stays. A company is watched and the hook processor
     * notified only when its changelog is enabled; otherwise a warning is logged and the company
     * is skipped. The resource is registered under the central database's instance id.
     */
    public void enableDataChangesWatching(final String companyId) {
        try {
            CurrentInstanceCompanyKeys.setCompanyId(companyId);
            CompanyManager.instance().ensurePersistenceKernelInitialized();
            if (CompanyManager.instance().getChangesHelper().isChangelogEnabled()) {
                this.add(this.centralServerDatabase.getInstanceId(), companyId);
                this.hookProcessor.notifyChange(this.centralServerDatabase.getInstanceId(), companyId);
            } else {
                LOG.warn(String.format("Company '%s' has watching changes enabled, but there are no changes triggers! It'll NOT be watched!", companyId));
            }
        } finally {
            CurrentInstanceCompanyKeys.removeCompanyId();
        }
    }

    /**
     * Starts watching changes of the instances in the given app server pools.
     *
     * @param appPools          IDs of app server pools.
     */
    public void setupForPools(final Set<String> appPools) {
        LOG.info(String.format("ChangesWatcher will be setup for pools: %s", appPools));
        for (String poolId : appPools) {
            // Instances are looked up per pool in the registry; an empty pool adds nothing.
            List<InstanceInfo> instances = this.instanceRegistry.findByAppServerPool(poolId);
            LOG.debug(String.format("Looking for hooks in '%s' pool instances: %s", poolId, instances));
            for (InstanceInfo instance : instances) {
                try {
                    // The instance id is held in the thread keys only while addForCurrentInstance
                    // runs for it, and is removed even on failure.
                    CurrentInstanceCompanyKeys.setInstanceId(instance.getId());
                    this.addForCurrentInstance();
                } finally {
                    CurrentInstanceCompanyKeys.removeInstanceId();
                }
            }
        }
    }

    /**
     * Returns a new list of instance/company keys, one per watched resource, in the order
     * WatchingThread lists them.
     */
    public List<InstanceCompanyKeys> getWatchedResources() {
        List<WatchedDataDb> wr = this.thread.getWatchedResources();
        List<InstanceCompanyKeys> result = new ArrayList<>(wr.size());
        for (WatchedDataDb db : wr) {
            result.add(db.getKeys());
        }
        return result;
    }

    public WatchingThread.State getWatchingState() {
        return this.thread.getWatchingState();
    }

    /**
     * Requires a company id in CurrentInstanceCompanyKeys, else throws IllegalStateException.
     * Outside the cloud the resource is added or removed at once; in the cloud only the flag
     * changes. The flag in the central database is written in both cases, after any local change.
     */
    public void setCurrentCompanyWatchingEnabled(boolean enable) {
        String companyId = CurrentInstanceCompanyKeys.getCompanyId();
        if (companyId == null) {
            throw new IllegalStateException("Current company ID not set!");
        }
        if (!FlexiContainer.getMainComponent(IsCloudInfo.class).isCloud()) {
            if (enable) {
                this.add(this.centralServerDatabase.getInstanceId(), companyId);
            } else {
                this.remove(this.centralServerDatabase.getInstanceId(), companyId);
            }
        }
        this.centralServerDatabase.setWatchingChanges(companyId, enable);
    }

}
