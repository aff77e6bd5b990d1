/*
 * Runs watcher elections among server nodes on one daemon scheduler thread. schedule() queues a
 * single electNow run three seconds later and ignores further calls until that run starts, so a
 * burst of requests becomes one election. electNow asks the brothers whether a better candidate
 * exists and, if none is reported, announces this node's priority to all of them. After shutdown,
 * schedule submits nothing.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryService;
import cz.talretro.util.FlexiContainer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WatcherNodeElectionImpl implements WatcherNodeElection {
    private static final Logger LOG = LoggerFactory.getLogger(WatcherNodeElectionImpl.class);

    private static final long ELECTION_DELAY = 3;

    private final ScheduledExecutorService executor;

    /**
     * Set under the lock in schedule, but cleared by the scheduler thread in electNow without the
     * lock, so it is volatile to make that clear visible.
     */
    private volatile boolean electionScheduled = false;

    public WatcherNodeElectionImpl() {
        executor = Executors.newScheduledThreadPool(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                final Thread t = new Thread(r, WatcherNodeElection.class.getSimpleName() + "-Scheduler");
                // Daemon, so a pending election never keeps the JVM alive.
                t.setDaemon(true);
                return t;
            }
        });
    }

    void electNow() {
        // volby prave probihaji, dalsi je mozne znovu naplanovat
        electionScheduled = false;

        final long myPriority = TalreTroServer.getWatcherPriority();

        // A negative priority keeps this node out of the election entirely; zero and above take
        // part.
        if (myPriority < 0) {
            LOG.info("I'm not ChangesWatcher candidate, hooks are disabled here.");
            return;
        }

        final BrotherDiscoveryService bds = FlexiContainer.getMainComponent(BrotherDiscoveryService.class);

        // Null is treated as no better candidate; any other value is only logged as the better
        // priority.
        final Long bestCandidate = bds.getProxyBrothers().nominateSelfIfYouAreBetterWatcher(myPriority);
        if (bestCandidate == null) {
            LOG.info(String.format("All brothers found me as the best ChangesWatcher (with priority %d).", myPriority));
            bds.getProxyAll().newWatcherElected(myPriority);
        } else {
            LOG.info(String.format("There was better candidate with priority %s.", bestCandidate));
        }
    }

    @Override
    public synchronized void schedule() {
        // The isShutdown check avoids the RejectedExecutionException that scheduling on a
        // shut-down executor would throw.
        if (!electionScheduled && !executor.isShutdown()) {
            LOG.debug("New changes watcher election scheduled.");
            executor.schedule(new Runnable() {
                @Override
                public void run() {
                    electNow();
                }
            }, ELECTION_DELAY, TimeUnit.SECONDS);
            this.electionScheduled = true;
        }
    }

    @Override
    public synchronized void shutdown() {
        // Cancels a pending election and interrupts a running one.
        executor.shutdownNow();
    }
}
