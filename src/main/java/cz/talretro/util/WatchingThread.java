/*
 * Runs a background thread that repeatedly polls a set of watched resources, keyed by id, so each
 * one can find and process changes since its last seen sequence number. Callers steer it through a
 * shared atomic state: go, pause, unpause, reset and end change the state, and the loop checks it
 * before each resource. An idle loop waits on a monitor until notified. A failure while processing
 * changes ends the current pass and triggers a backoff sleep that doubles up to five minutes. The
 * same object also acts as a dynamic MBean that reports the overall state and each resource's last
 * seen change.
 */
package cz.talretro.util;

import static cz.talretro.util.WatchingThread.State.ENDING;
import static cz.talretro.util.WatchingThread.State.PAUSED;
import static cz.talretro.util.WatchingThread.State.RUNNING;
import static cz.talretro.util.WatchingThread.State.STOPPED;
import static java.lang.String.format;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.InvalidAttributeValueException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.ReflectionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("javadoc")
public final class WatchingThread<SN, WR extends WatchedResource<SN>> extends Thread
				implements DynamicMBean{

	private static final Logger LOG = LoggerFactory.getLogger(WatchingThread.class);

	/**
	 * Upper limit of the backoff, in seconds (300). Doubling from 1 gives 1, 2, 4, …, 256, then
	 * 300 for every later failure.
	 */
	private static final long MAX_BACKOFF = TimeUnit.MINUTES.toSeconds(5);     // 5 minutes
	private long backoff = 1; // seconds

	/**
	 * Keyed by resource id, so adding a resource whose id is already present does nothing.
	 */
	private final ConcurrentMap<String, WR> watchedResources = new ConcurrentHashMap<String, WR>();

	private final AtomicReference<State>	watchingState	= new AtomicReference<State>(State.RUNNING);

	/**
	 * Pause in milliseconds between passes. Adding a resource can only lower it; removing a
	 * resource leaves it as it is.
	 */
	private volatile int					waitDuration;
	/**
	 * Makes the empty check, the wait calculation and the insert in addWatchedResource one step.
	 */
	private final Object					resourcesLock	= new Object();
	/**
	 * Monitor that relax waits on and that go, unpause and addWatchedResource notify.
	 */
	private final Object					pauseLock		= new Object();

	private volatile boolean				isWaiting		= false;
	private volatile boolean				isPaused		= false;

	/**
	 * One-shot extra pause in seconds, set by pause(int) and cleared after the loop has slept it.
	 */
	private volatile int					sleepTime		= 0;
	private static final String WATCHER_STATE_MBEAN_ATTRIBUTE = "Watcher State";

	public WatchingThread(final String name) {
		super(name);
		waitDuration = 0;
	}

	public void addWatchedResource(final WR watchedResource) {
		if (watchedResources.containsKey(watchedResource.id)) {
			// already in
			return;
		}
		final boolean wasEmpty;
		// Example: existing waitDuration 5000 and new resource 2000 give 2000. Into an empty map,
		// the new resource's value replaces whatever was left.
		synchronized (resourcesLock) {
			wasEmpty = watchedResources.isEmpty();
			waitDuration = wasEmpty ?
					watchedResource.waitDuration() :
					Math.min(waitDuration, watchedResource.waitDuration());
			watchedResources.put(watchedResource.id, watchedResource);
		}
		LOG.info(format("'%s' added for watching.", watchedResource));
		// Wakes a loop idling in relax because the map was empty, but only when the state is
		// RUNNING or PAUSED, not STOPPED or ENDING.
		if (wasEmpty && isPaused) {
			if (watchingState.get().isRunning()) {
				synchronized (pauseLock) {
					pauseLock.notify();
				}
			}
		}
	}

	public void removeWatchedResource(final WR watchedResource) {
		if (watchedResources.remove(watchedResource.id) != null) {
			LOG.info(format("'%s' removed from watching.", watchedResource));
		}
	}

	public void removeResources(final WatchedResourceFilter<WR> filter) {
		// The map's iterator tolerates removal during the loop, so matching entries can be removed
		// while iterating.
		for (final WR res : watchedResources.values()) {
			if (filter.accept(res)) {
				removeWatchedResource(res);
			}
		}
	}

	public final String describeState() {
		// Order matters: a dead thread or a backoff sleep is reported before the state, and
		// STOPPED is reported before the paused flag, which is also set while stopped.
		if (!isAlive()) {
			return "Dead (FlexiBee Server halting?)";
		}
		if (isWaiting) {
			return format("Waiting for %d secs", backoff);
		}
		if (watchingState.get() == State.STOPPED) {
			return "Stopped";
		}
		if (isPaused) {
			return "Paused" + (watchedResources.isEmpty() ? " (empty)" : "");
		}
		return "Running";
	}

	@Override
	public synchronized void start() {
		LOG.info(format("Starting %s...", getName()));
		super.start();
	}

	public void startStopped() {
		// Setting STOPPED before the thread starts makes its first pass go straight into relax,
		// where it waits for go().
		watchingState.set(STOPPED);
		start();
	}

	public synchronized void go() {
		// A paused watcher is resumed here, and only a STOPPED one is restarted by the branch
		// below.
		if (unpause()) {
			return;
		}
		if (watchingState.compareAndSet(STOPPED, RUNNING)) {
			LOG.info(format("Restarting %s...", getName()));
			synchronized (pauseLock) {
				pauseLock.notify();
			}
		} else if (LOG.isDebugEnabled()) {
			LOG.debug(format("Restart not possible in state %s", watchingState.get()));
		}
	}

	public synchronized void end() {
		LOG.info(format("Ending %s...", getName()));
		watchingState.set(ENDING);
		// The interrupt cuts short any sleep or wait, so the loop reaches its ENDING check
		// promptly.
		this.interrupt();
	}

	public synchronized void reset() {
		LOG.info(format("Reseting %s...", getName(), watchedResources.size()));
		sleepTime = 0;
		// With STOPPED and an empty map the loop idles in relax. A later add then sets
		// waitDuration afresh because the map is empty.
		watchingState.set(STOPPED);
		watchedResources.clear();
	}

	public synchronized boolean pause() {
		if (watchingState.compareAndSet(RUNNING, PAUSED)) {
			LOG.debug(format("%s state switched to %s.", getName(), PAUSED));
			return true;
		}
		return false;
	}

	public synchronized boolean pause(final int time) {
		if (watchingState.get() == RUNNING) {
			if (LOG.isDebugEnabled()) {
				LOG.debug(format("%s paused for %d seconds.", getName(), time));
			}
			// The state stays RUNNING. The current pass stops at the next resource, sleeps this
			// many seconds once, and then resumes.
			sleepTime = time;
			return true;
		}
		return false;
	}

	public synchronized boolean unpause() {
		if (watchingState.compareAndSet(PAUSED, RUNNING)) {
			LOG.debug(format("%s state switched to %s.", getName(), RUNNING));
			synchronized (pauseLock) {
				pauseLock.notify();
			}
			return true;
		}
		return false;
	}

	public boolean isRunning() {
		// PAUSED counts as running as well; see State.isRunning.
		return isAlive() && watchingState.get().isRunning();
	}

	@Override
	public final void run() {
		while (true) {
			watchResources();
			// watchResources also returns after a failed resource or an interrupted wait. Every
			// return other than ENDING leads to a backoff retry.
			if (watchingState.get() == ENDING) {
				break;
			}
			LOG.info(format("Watcher died, waiting %s seconds before trying again", backoff));

			try {
				isWaiting = true;
				Thread.sleep(TimeUnit.SECONDS.toMillis(backoff));
			} catch (final InterruptedException e) {
				// An interrupt during backoff ends the thread whatever the state is.
				break;
			} finally {
				isWaiting = false;
			}

			backoff = Math.min(backoff << 1, MAX_BACKOFF);
		}
		LOG.info(format("%s finished.", getName()));
	}

	private void watchResources() {
		while (true) {
			watchedResources: for (final WR watchedResource : watchedResources.values()) {
				if (watchingState.get() != RUNNING || sleepTime > 0) {
					break watchedResources;
				}

				if (watchedResource.getLastSeenChangeSeqNum() == null) {
					try {
						// A failure here only skips this resource, with no backoff, and the
						// resource is retried on the next pass.
						final SN initialSeqNum = watchedResource.initialSeqNum();
						watchedResource.setLastSeenChangeSeqNum(initialSeqNum);
					} catch (final Exception e) {
						LOG.warn(format("%s: failed to find initial seq num", watchedResource), e);
						watchedResource.errorOccured();
						continue watchedResources;
					}
				}

				try {
					if (LOG.isTraceEnabled()) {
						LOG.trace(format("%s: watching changes since %s", watchedResource, watchedResource.getLastSeenChangeSeqNum()));
					}
					watchedResource.findAndProcessChanges();

					// reseting watcher backoff if there's no problem
					backoff = 1;
				} catch (final Exception e) {
					LOG.warn("Watcher failed", e);
					watchedResource.errorOccured();
					// Returning hands control to run, which sleeps for the current backoff before
					// polling again.
					return;
				}
			}

			if (watchingState.get() == ENDING) {
				return;
			}

			if (watchingState.get() == PAUSED ||
					watchingState.get() == STOPPED ||
					watchedResources.isEmpty()) {
				relax();
			} else {

				if (sleepTime > 0) {
					try {
						Thread.sleep(TimeUnit.SECONDS.toMillis(sleepTime));
					} catch (final InterruptedException e) {
						// ignore
					} finally {
						sleepTime = 0;
					}
				}
				if (waitDuration <= 0) {
					// A zero wait means passes run back to back.
					continue;
				}
				try {
					Thread.sleep(waitDuration);
				} catch (final InterruptedException e) {
					return;
				}
			}
		}
	}

	private void relax() {
		synchronized (pauseLock) {
			try {
				isPaused = true;
				// Re-checked under the monitor so that a go or add that came before this point is
				// not missed. The notifiers take the same monitor, so their notify can only arrive
				// while the loop is waiting.
				if (watchingState.get() == RUNNING && !watchedResources.isEmpty()) {
					return;
				}
				LOG.info(format("%s paused (%s).", getName(),
								watchingState.get() == STOPPED ?
										STOPPED.name() :
										watchedResources.isEmpty() ? "empty" : "command"));
				// Returns on notify, interrupt or spurious wakeup. watchResources re-checks the
				// state afterwards in every case.
				pauseLock.wait();
				LOG.info(format("%s continue...", getName()));
			} catch (final InterruptedException e) {
				// ignore
			} finally {
				isPaused = false;
			}
		}
	}

	private Object doGetAttribute(final String attribute) {
		if (WATCHER_STATE_MBEAN_ATTRIBUTE.equals(attribute)) {
			return describeState();
		}
		// Any other attribute name is treated as a resource id, and an unknown id yields null.
		final WR watchedResource = watchedResources.get(attribute);

		if (watchedResource == null) {
			return null;
		}
		final long lastSeenChangeMillis = watchedResource.getLastSeenChangeMillisSinceEpoch();
		final SN lastSeenChangeSeqNum = watchedResource.getLastSeenChangeSeqNum();

		final Map<String, Object> result = new HashMap<String, Object>();
		// A zero timestamp is taken to mean no change has been seen yet, so it is reported as
		// null.
		result.put("lastSeenChangeDate", lastSeenChangeMillis == 0 ? null : new Date(lastSeenChangeMillis));
		// An unset sequence number is reported as the string "null".
		result.put("lastSeenChangeSeqNum", String.valueOf(lastSeenChangeSeqNum));

		return result;
	}

	@Override
	public Object getAttribute(final String attribute) throws AttributeNotFoundException, MBeanException, ReflectionException {
		return doGetAttribute(attribute);
	}

	@Override
	public void setAttribute(final Attribute attribute)
			throws AttributeNotFoundException, InvalidAttributeValueException, MBeanException, ReflectionException {
		// ignored
	}

	@Override
	public AttributeList getAttributes(final String[] attributes) {
		final List<Attribute> result = new ArrayList<Attribute>();
		for (final String attribute : attributes) {
			// Unknown names still get an entry, with a null value.
			result.add(new Attribute(attribute, doGetAttribute(attribute)));
		}
		return new AttributeList(result);
	}

	@Override
	public AttributeList setAttributes(final AttributeList attributes) {
		return null;
	}

	@Override
	public Object invoke(final String actionName, final Object[] params, final String[] signature)
			throws MBeanException, ReflectionException {
		return null;
	}

	@Override
	public MBeanInfo getMBeanInfo() {
		final List<MBeanAttributeInfo> attributes = new ArrayList<MBeanAttributeInfo>();
		attributes.add(new MBeanAttributeInfo(WATCHER_STATE_MBEAN_ATTRIBUTE,
				"java.lang.String", "Watcher state", true, false, false));
		// Built fresh on each call, so the attributes always match the current resources.
		for (final WR watchedResource : watchedResources.values()) {
			attributes.add(new MBeanAttributeInfo(watchedResource.id,
					"java.util.HashMap",
					"Watched resource",
					true, false, false));
		}

		return new MBeanInfo(getClass().getName(), "Watcher thread",
				attributes.toArray(new MBeanAttributeInfo[attributes.size()]), null, null, null);
	}

	public List<WR> getWatchedResources() {
		return new ArrayList<WR>(watchedResources.values());
	}

	public State getWatchingState() {
		return watchingState.get();
	}

	public static enum State {
		STOPPED, RUNNING, PAUSED, ENDING;

		public boolean isRunning() {
			// True for every state except STOPPED and ENDING.
			return this == RUNNING || this == PAUSED;
		}
	}
}
