package cz.talretro.api.changes;

import cz.talretro.api.EvidenceType;

import java.util.Set;

/**
 * Access to the changelog of the current company (company given by the current instance/company keys).
 */
public interface ChangesHelper {

	boolean isChangelogEnabled();

	void enableChangelog();

	void disableChangelog();

	long getCurrentGlobalVersion();

	/**
	 * @param sinceVersion first version to list
	 * @param count maximal number of changes, null for the default
	 * @param evidenceTypes evidences to list, null or empty for all
	 */
	ChangeList listChanges(long sinceVersion, Integer count, Set<EvidenceType> evidenceTypes);

	/**
	 * @return last version processed by the changes watcher, null when none was processed yet
	 */
	Long lastWatcherProcessedVersion();

	void watcherProcessedVersion(long version);
}
