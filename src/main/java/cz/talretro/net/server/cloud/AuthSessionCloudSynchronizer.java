/*
 * Propagates auth session changes to brother servers asynchronously. Each public action wraps the
 * session and a SyncAction into an entry on a bounded queue. A single worker thread, started by
 * start and stopped by stop, takes entries in order and runs them against the proxy from
 * BrotherDiscoveryService, logging and skipping failures. A pending counter guarded by the lock
 * counts each entry from scheduling until its action has run, and flush blocks until the worker
 * sees that counter at zero.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.net.server.brotherdiscovery.BrotherDiscovery;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryService;
import cz.talretro.net.server.services.data.AuthSessionInfo;

import java.rmi.RemoteException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthSessionCloudSynchronizer implements Runnable, AuthSessionSynchronizer {

    private static final Logger LOG = LoggerFactory.getLogger(AuthSessionCloudSynchronizer.class);

    static final long INITIAL_SESSIONS_SYNCHRONIZING_DELAY_IN_SECONDS = 1;

    /**
     * Capacity of the queue. With 100 entries waiting, scheduling blocks the caller until the
     * worker takes one.
     */
    static final int MAX_QUEUE_LENGTH = 100;

    final BrotherDiscoveryService brotherDiscoveryService;

    /**
     * Maps each scheduling method to one BrotherDiscovery call, so the worker can run entries
     * without knowing their kind.
     */
    enum SyncAction {

        PUSH {
            @Override
            public void sync(BrotherDiscovery brotherDiscovery, AuthSessionInfo sessionInfo) throws RemoteException {
                brotherDiscovery.pushSession(sessionInfo);
            }
        },
        DESTROY {
            @Override
            public void sync(BrotherDiscovery brotherDiscovery, AuthSessionInfo sessionInfo) throws RemoteException {
                brotherDiscovery.destroySession(sessionInfo);
            }
        },
        SYNC {
            @Override
            public void sync(BrotherDiscovery brotherDiscovery, AuthSessionInfo sessionInfo) throws RemoteException {
                brotherDiscovery.syncSession(sessionInfo);
            }
        },
        OBSOLETE_OTHERS {
            @Override
            public void sync(BrotherDiscovery brotherDiscovery, AuthSessionInfo sessionInfo) throws RemoteException {
                brotherDiscovery.obsoleteOtherSessions(sessionInfo);
            }
        },
        LOGOUT_OTHERS {
            @Override
            public void sync(BrotherDiscovery brotherDiscovery, AuthSessionInfo sessionInfo) throws RemoteException {
                brotherDiscovery.logoutOtherSessions(sessionInfo);
            }
        },
        LOG_OUT {
            @Override
            public void sync(BrotherDiscovery brotherDiscovery, AuthSessionInfo sessionInfo) throws RemoteException {
                brotherDiscovery.logOut(sessionInfo);
            }
        },
        LOG_IN {
            @Override
            public void sync(BrotherDiscovery brotherDiscovery, AuthSessionInfo sessionInfo) throws RemoteException {
                brotherDiscovery.logIn(sessionInfo);
            }
        },;

        public abstract void sync(BrotherDiscovery brotherDiscovery, AuthSessionInfo sessionInfo) throws Exception;
    }

    /**
     * Inner class, so doAction reads the enclosing service. The proxy is fetched when the action
     * runs, not when it is scheduled.
     */
    class SyncEntry {

        AuthSessionInfo sessionInfo;
        SyncAction action;

        public SyncEntry(AuthSessionInfo sessionInfo, SyncAction action) {
            this.sessionInfo = sessionInfo;
            this.action = action;
        }

        public void doAction() throws Exception {
            action.sync(brotherDiscoveryService.getProxyBrothers(), sessionInfo);
        }

        @Override
        public String toString() {
            return String.format("%s action on session '%s'", action, sessionInfo.getAuthSessionId().getShortId());
        }
    }

    private final BlockingQueue<SyncEntry> actions = new LinkedBlockingQueue<SyncEntry>(MAX_QUEUE_LENGTH);
    private final Thread thread;
    private boolean stop = false;
    private final ReentrantLock lock;
    /**
     * Written by the worker and when scheduling, and read by flush, all under lock.
     */
    private transient boolean emptyQueue;
    /**
     * Incremented after an entry is queued and decremented only after its action finishes. It
     * therefore also counts the entry the worker is running, which the queue size would not.
     */
    private int pendingActions;
    private final Condition isEmpty;

    public AuthSessionCloudSynchronizer(BrotherDiscoveryService brotherDiscoveryService) {
        this.brotherDiscoveryService = brotherDiscoveryService;
        this.lock = new ReentrantLock();
        this.isEmpty = lock.newCondition();
        // Created here but not started until start, so no entry runs before start is called.
        this.thread = new Thread(this, AuthSessionSynchronizer.class.getSimpleName());
    }

    @PostConstruct
    public void start() {
        this.thread.start();
    }

    @PreDestroy
    public void stop() {
        stop = true;
        // The interrupt frees the worker from a blocking take, and the loop then sees stop and
        // ends. Entries still queued are not run.
        this.thread.interrupt();
    }

    @Override
    public void run() {
        // Before each take, the worker records under the lock whether any scheduled action is still
        // pending, and if none is, wakes every waiting flush.
        while (!stop) {
            try {
                lock.lock();
                try {
                    // Uses <= 0 because the worker can finish an entry and decrement before the
                    // scheduler's increment, briefly leaving -1. Example: two scheduled entries
                    // move the count 0, 1, 2. After both run it is 0, and the next pass sets
                    // emptyQueue and wakes flush.
                    emptyQueue = pendingActions <= 0;
                    if (emptyQueue) {
                        isEmpty.signalAll(); // wake other awaiting thread
                    }
                } finally {
                    lock.unlock();
                }
                final SyncEntry entry = actions.take();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("%s is being propagated to my brothers.", entry));
                }
                // Catching here keeps one failed propagation from ending the worker. The entry is
                // dropped, not retried.
                try {
                    entry.doAction();
                } catch (Exception e) {
                    LOG.error(String.format("Propagation of %s failed: %s", entry, e.getMessage()), e);
                }
                // The decrement comes after doAction so that flush waits for the action to finish,
                // not only for the entry to leave the queue.
                lock.lock();
                try {
                    pendingActions--;
                } finally {
                    lock.unlock();
                }
            } catch (InterruptedException e) {
                // the stop flag decides whether the loop ends
            }
        }
    }

    @Override
    public void push(AuthSessionInfo sessionInfo) {
        scheduleSyncAction(sessionInfo, SyncAction.PUSH);
    }

    @Override
    public void destroy(AuthSessionInfo sessionInfo) {
        scheduleSyncAction(sessionInfo, SyncAction.DESTROY);
    }

    @Override
    public void sync(AuthSessionInfo sessionInfo) {
        scheduleSyncAction(sessionInfo, SyncAction.SYNC);
    }

    @Override
    public void obsoleteOthers(AuthSessionInfo currentSession) {
        scheduleSyncAction(currentSession, SyncAction.OBSOLETE_OTHERS);
    }

    @Override
    public void logoutOthers(AuthSessionInfo currentSession) {
        scheduleSyncAction(currentSession, SyncAction.LOGOUT_OTHERS);
    }

    @Override
    public void markLoggedOut(AuthSessionInfo currentSession) {
        scheduleSyncAction(currentSession, SyncAction.LOG_OUT);
    }

    @Override
    public void markNotLoggedOut(AuthSessionInfo currentSession) {
        scheduleSyncAction(currentSession, SyncAction.LOG_IN);
    }

    @Override
    public void flush() throws InterruptedException {
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("Flushing changes to my brothers..."));
        }
        lock.lock();
        try {
            if (!emptyQueue) {
                // wait for signal that queue is empty
                LOG.info(String.format("Flush is waiting for empty queue signal..."));
                isEmpty.await();
                if (LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Flush completed."));
                }
            }
        } finally {
            lock.unlock();
        }
    }

    private void scheduleSyncAction(AuthSessionInfo sessionInfo, SyncAction action) {
        // put may block while the queue is full. The counter rises only after put succeeds, so an
        // interrupted put leaves both queue and counter unchanged and the entry is only logged.
        final SyncEntry entry = new SyncEntry(sessionInfo, action);
        try {
            actions.put(entry);
            lock.lock();
            try {
                pendingActions++;
                emptyQueue = pendingActions <= 0;
            } finally {
                lock.unlock();
            }
        } catch (InterruptedException e) {
            LOG.error(String.format("Synchronization of %s was interrupted: %s", entry, e.getMessage()), e);
        }
    }
}
