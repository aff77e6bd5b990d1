/*
 * Follows the changes feed of the CouchDB central server database on a background watching thread
 * and passes each changed document to typed listener lists. The constructor takes the connector
 * from CouchdbHolder and registers one WatchedCouchdb resource with a WatchingThread; start and
 * stop run and end that thread. For each change, WatchedCouchdb reads a type, an instance and an
 * app id out of the document id and marks the instance as current while listeners run. It then
 * calls the listeners of the matching type in registration order and hands the change's sequence
 * to changeProcessed.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WatchedResource;
import cz.talretro.util.WatchingThread;
import cz.talretro.vo.OpaqueId;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.ektorp.CouchDbConnector;
import org.ektorp.changes.ChangesCommand;
import org.ektorp.changes.ChangesFeed;
import org.ektorp.changes.DocumentChange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Watches CouchDB central server DB for changes.
 *
 */
public final class CouchdbChangesWatcher {

    private static final Logger LOG = LoggerFactory.getLogger(CouchdbChangesWatcher.class);
    final CouchDbConnector db;
    /**
     * One list per document type; the add methods append to them and WatchedCouchdb reads them on
     * the watching thread.
     */
    final List<InstanceChangedListener> instanceChangedListeners;
    final List<DbServerPoolChangedListener> dbServerPoolChangedListeners;
    final List<AppServerPoolChangedListener> appServerPoolChangedListeners;
    final List<GroupChangedListener> groupChangedListeners;
    final List<SettingsChangedListener> settingsChangedListeners;
    final List<CompanyChangedListener> companyChangedListeners;
    final List<CompanyPoolsChangedListener> companyPoolsChangedListeners;
    final List<UserChangedListener> userChangedListeners;
    final List<CertificateChangedListener> certificateChangedListeners;
    final List<FirewallChangedListener> firewallChangedListeners;

    private final WatchingThread<String, WatchedCouchdb> thread;


    public CouchdbChangesWatcher(CouchdbHolder couchdbHolder) {
        db = couchdbHolder.centralServerDb();

        // Copy-on-write lists let add calls run while the watching thread loops over a list. Each
        // loop walks the snapshot taken when it began, so a listener added mid-dispatch first
        // hears the next change.
        instanceChangedListeners = new CopyOnWriteArrayList<>();
        dbServerPoolChangedListeners = new CopyOnWriteArrayList<>();
        appServerPoolChangedListeners = new CopyOnWriteArrayList<>();
        groupChangedListeners = new CopyOnWriteArrayList<>();
        settingsChangedListeners = new CopyOnWriteArrayList<>();
        companyChangedListeners = new CopyOnWriteArrayList<>();
        companyPoolsChangedListeners = new CopyOnWriteArrayList<>();
        userChangedListeners = new CopyOnWriteArrayList<>();
        certificateChangedListeners = new CopyOnWriteArrayList<>();
        firewallChangedListeners = new CopyOnWriteArrayList<>();

        // The thread is named after this class, and nothing is followed until start is called.
        thread = new WatchingThread<>(CouchdbChangesWatcher.class.getSimpleName());
        thread.addWatchedResource(new WatchedCouchdb());
    }


    /**
     * There is no duplicate check, so a listener added twice is called twice for each change.
     */
    public void addInstanceChangedListener(InstanceChangedListener listener) {
        instanceChangedListeners.add(listener);
    }


    public void addDbServerPoolChangedListener(DbServerPoolChangedListener listener) {
        dbServerPoolChangedListeners.add(listener);
    }


    public void addAppServerPoolChangedListener(AppServerPoolChangedListener listener) {
        appServerPoolChangedListeners.add(listener);
    }


    public void addGroupChangedListener(GroupChangedListener listener) {
        groupChangedListeners.add(listener);
    }


    public void addSettingsChangedListener(SettingsChangedListener listener) {
        settingsChangedListeners.add(listener);
    }


    public void addCompanyChangedListener(CompanyChangedListener listener) {
        companyChangedListeners.add(listener);
    }


    public void addCompanyPoolsChangedListener(CompanyPoolsChangedListener listener) {
        companyPoolsChangedListeners.add(listener);
    }


    public void addUserChangedListener(UserChangedListener listener) {
        userChangedListeners.add(listener);
    }


    public void addCertificateChangedListener(CertificateChangedListener listener) {
        certificateChangedListeners.add(listener);
    }


    public void addFirewallChangedListener(FirewallChangedListener listener) {
        firewallChangedListeners.add(listener);
    }

    /**
     * Returns the watching thread itself, typed as Object.
     */
    public Object getMBean() {
        return thread;
    }

    @PostConstruct
    public void start() {
        thread.start();
    }


    @PreDestroy
    public void stop() {
        thread.end();
    }


    private final class WatchedCouchdb extends WatchedResource<String> {

        /**
         * Set when a listener or dispatch step throws a RuntimeException, and cleared only when
         * the loop in findAndProcessChanges finishes without an exception. While it is still set,
         * the next call handles one change and then leaves the loop.
         */
        private boolean failedState = false;


        WatchedCouchdb() {
            super("CouchDB central server");
        }


        @Override
        protected String initialSeqNum() {
            // Reads the central database's current update sequence from its info, as a string.
            return db.getDbInfo().getUpdateSeqAsString();
        }


        @Override
        protected int waitDuration() {
            return 0;
        }


        @Override
        protected void findAndProcessChanges() {
            // Filters server-side with the changes function of the CouchChanges design document
            // and starts from getLastSeenChangeSeqNum. It also asks for a heartbeat every 5000 ms
            // while idle, which keeps reads inside the 30 s socket timeout set in CouchdbHolder.
            ChangesCommand cmd = new ChangesCommand.Builder()
                    .filter(CouchChanges.class.getSimpleName() + "/changes")
                    .heartbeat(5000)
                    .since(getLastSeenChangeSeqNum())
                    .build();
            ChangesFeed feed = db.changesFeed(cmd);
            try {
                do {
                    // A feed that has stopped ends the loop normally, which clears failedState and
                    // cancels the feed.
                    if (!feed.isAlive()) {
                        break;
                    }

                    // next() can throw InterruptedException, and the outer catch swallows it, so
                    // an interrupt just ends this pass.
                    DocumentChange change = feed.next();
                    String docId = change.getId();
                    // Both parts come from the conventional document id. The instance is empty for
                    // documents that belong to no instance, such as global certificates.
                    String type = ConventionDocument.getTypeFromConventionalId(docId);
                    String instance = ConventionDocument.getInstanceFromConventionalId(docId);
                    // The current instance is set only for instance-scoped ids, so listeners for
                    // global documents run without one.
                    if (StringUtils.isNotEmpty(instance)) {
                        CurrentInstanceCompanyKeys.setInstanceId(instance);
                    }
                    try {
                        // Only one branch matches. Documents of any other type reach no listener
                        // but are still marked processed below.
                        if ("instance".equals(type)) {
                            instanceChanged(instance, change.isDeleted());
                        } else if ("dbServerPool".equals(type)) {
                            // Pool changes pass only the app id part of the document id; the
                            // instance part is not forwarded.
                            String id = ConventionDocument.getAppIdFromConventionalId(docId);
                            dbServerPoolChanged(id);
                        } else if ("appServerPool".equals(type)) {
                            String id = ConventionDocument.getAppIdFromConventionalId(docId);
                            appServerPoolChanged(id);
                        } else if ("group".equals(type)) {
                            String group = ConventionDocument.getAppIdFromConventionalId(docId);
                            groupChanged(instance, group);
                        } else if ("setting".equals(type)) {
                            String variableName = ConventionDocument.getAppIdFromConventionalId(docId);
                            settingChanged(instance, variableName);
                        } else if ("company".equals(type)) {
                            String company = ConventionDocument.getAppIdFromConventionalId(docId);
                            companyChanged(instance, company);
                        } else if("companyPools".equals(type)) {
                            String company = ConventionDocument.getAppIdFromConventionalId(docId);
                            companyPoolsChanged(instance, company);
                        } else if ("user".equals(type)) {
                            String username = ConventionDocument.getAppIdFromConventionalId(docId);
                            userChanged(instance, username, change.isDeleted());
                        } else if ("certificate".equals(type) && isGlobalCertificate(instance)) {
                            certificateChanged();
                        } else if ("firewall".equals(type)) {
                            firewallChanged();
                        }
                        // Recorded only after every listener for the change has returned; if one
                        // throws, this sequence is not recorded.
                        changeProcessed(change.getStringSequence());
                    } catch (RuntimeException e) {
                        // The flag is set before rethrowing, and the exception then leaves
                        // findAndProcessChanges after the finally blocks clear the instance and
                        // cancel the feed.
                        failedState = true;
                        throw e;
                    } finally {
                        // Runs for every change, including those that threw, so an instance id set
                        // for one change does not carry over to the next.
                        CurrentInstanceCompanyKeys.removeInstanceId();
                    }
                } while (!failedState);
                // Reached only when the loop ends without an exception, either through a dead feed
                // or through a flag left set by an earlier failed pass.
                failedState = false;
            } catch (InterruptedException e) {
                // ignore
            } finally {
                // Cancels the feed on every exit path: normal, interrupted or failed.
                feed.cancel();
            }
        }


        private void instanceChanged(String instance, boolean deleted) {
            // The level check skips String.format when debug logging is off.
            if (LOG.isDebugEnabled()) {
                String changeType = deleted ? "deleted" : "changed";
                LOG.debug(String.format("Instance '%s' %s.", instance, changeType));
            }

            for (InstanceChangedListener listener : instanceChangedListeners) {
                listener.onInstanceChanged(instance, deleted);
            }
        }


        private void settingChanged(String instance, String variableName) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Setting '%s$%s' changed.", instance, variableName));
            }

            for (SettingsChangedListener listener : settingsChangedListeners) {
                listener.onSettingsChanged(instance, variableName);
            }
        }


        private void dbServerPoolChanged(String dbServerPool) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("DB server pool '%s' changed.", dbServerPool));
            }

            for (DbServerPoolChangedListener listener : dbServerPoolChangedListeners) {
                listener.onDbServerPoolChanged(dbServerPool);
            }
        }


        private void appServerPoolChanged(String appServerPool) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("App server pool '%s' changed.", appServerPool));
            }

            for (AppServerPoolChangedListener listener : appServerPoolChangedListeners) {
                listener.onAppServerPoolChanged(appServerPool);
            }
        }


        private void groupChanged(String instance, String groupIdStr) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Group '%s$%s' changed.", instance, groupIdStr));
            }
            // One OpaqueId is built per change and given to every group listener.
            OpaqueId groupId = new OpaqueId(groupIdStr);

            for (GroupChangedListener listener : groupChangedListeners) {
                listener.onGroupChanged(instance, groupId);
            }
        }


        private void companyChanged(String instance, String companyId) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("Company '%s$%s' changed.", instance, companyId));
            }

            for (CompanyChangedListener listener : companyChangedListeners) {
                listener.onCompanyChanged(instance, companyId);
            }
        }

        private void companyPoolsChanged(String instance, String companyId) {
            if (LOG.isDebugEnabled()) {
                LOG.debug(String.format("CompanyPools '%s$%s' changed.", instance, companyId));
            }
            for (CompanyPoolsChangedListener listener : companyPoolsChangedListeners) {
                listener.onCompanyPoolsChanged(instance, companyId);
            }
        }


        private void userChanged(String instance, String user, boolean deleted) {
            String changeType = deleted ? "deleted" : "changed";
            // Placeholders defer formatting, so no level check is needed here.
            LOG.debug("User '{}${}' {}.", instance, user, changeType);

            for (UserChangedListener listener : userChangedListeners) {
                listener.onUserChanged(instance, user, deleted);
            }
        }


        /**
         * A certificate is global when its id carries no instance part.
         */
        private boolean isGlobalCertificate(String instance) {
            return WSStringUtils.isEmpty(instance);
        }


        private void certificateChanged() {
            LOG.debug("Certificate changed.");

            for (CertificateChangedListener listener : certificateChangedListeners) {
                listener.onCertificateChanged();
            }
        }

        private void firewallChanged() {
            // Logged at info, unlike the other change types, which log at debug.
            LOG.info("Firewall changed.");
            for (FirewallChangedListener listener : firewallChangedListeners) {
                listener.onFirewallChanged();
            }
        }
    }
}
