package cz.talretro.api.changes;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Changes listed from the changelog, ordered by version.
 */
public class ChangeList implements Iterable<Change> {

	private final List<Change> changes;
	private final long currentGlobalVersion;
	private final boolean moreChanges;

	/**
	 * @param changes changes ordered by version
	 * @param currentGlobalVersion newest version of the changelog
	 * @param moreChanges whether further changes exist after the last listed one
	 */
	public ChangeList(List<Change> changes, long currentGlobalVersion, boolean moreChanges) {
		this.changes = changes != null ? changes : Collections.<Change>emptyList();
		this.currentGlobalVersion = currentGlobalVersion;
		this.moreChanges = moreChanges;
	}

	@Override
	public Iterator<Change> iterator() {
		return Collections.unmodifiableList(changes).iterator();
	}

	public boolean isEmpty() {
		return changes.isEmpty();
	}

	public long getCurrentGlobalVersion() {
		return currentGlobalVersion;
	}

	/**
	 * @return version of the last listed change, or the current global version when the list is empty
	 */
	public long getLastChangeVersion() {
		return changes.isEmpty() ? currentGlobalVersion : changes.get(changes.size() - 1).inVersion;
	}

	/**
	 * @return version from which the next listing should start
	 */
	public long getNextChangeVersion() {
		return getLastChangeVersion() + 1;
	}

	public boolean hasMoreChanges() {
		return moreChanges;
	}
}
