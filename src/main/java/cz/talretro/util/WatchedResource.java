package cz.talretro.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A source of changes that a {@link WatchingThread} polls. SN is the type of the sequence number
 * of a change. Resources with the same id are the same resource.
 */
public abstract class WatchedResource<SN> {

	private static final Logger LOG = LoggerFactory.getLogger(WatchedResource.class);

	final String id;

	private volatile SN lastSeenChangeSeqNum;

	private volatile long lastSeenChangeMillisSinceEpoch;

	protected WatchedResource(String id) {
		this.id = id;
	}

	/**
	 * The sequence number from which watching starts.
	 */
	protected abstract SN initialSeqNum();

	/**
	 * Finds the changes after {@link #getLastSeenChangeSeqNum()} and processes them, calling
	 * {@link #changeProcessed(Object)} for each.
	 */
	protected abstract void findAndProcessChanges();

	/**
	 * Milliseconds to wait between passes.
	 */
	protected abstract int waitDuration();

	/**
	 * Records a processed change, so the next pass starts after it.
	 */
	protected void changeProcessed(SN seqNum) {
		this.lastSeenChangeSeqNum = seqNum;
		this.lastSeenChangeMillisSinceEpoch = System.currentTimeMillis();
	}

	/**
	 * Called after a pass failed; the last seen change stays, so the next pass retries from it.
	 */
	protected void errorOccured() {
		LOG.debug("{}: pass failed, next pass starts after {}", this, lastSeenChangeSeqNum);
	}

	public SN getLastSeenChangeSeqNum() {
		return lastSeenChangeSeqNum;
	}

	public void setLastSeenChangeSeqNum(SN seqNum) {
		this.lastSeenChangeSeqNum = seqNum;
	}

	/**
	 * When the last change was processed, 0 before the first one.
	 */
	public long getLastSeenChangeMillisSinceEpoch() {
		return lastSeenChangeMillisSinceEpoch;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof WatchedResource && id.equals(((WatchedResource<?>) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	@Override
	public String toString() {
		return id;
	}
}
