package cz.talretro.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of an import of several records together with their counts.
 */
public class ImportResultsStats {

	private final List<ImportResult> results;
	private final ImportStats stats;

	public ImportResultsStats(List<ImportResult> results, ImportStats stats) {
		this.results = results != null ? results : new ArrayList<ImportResult>();
		this.stats = stats != null ? stats : new ImportStats();
	}

	public List<ImportResult> getResults() {
		return results;
	}

	public ImportStats getStats() {
		return stats;
	}

	/**
	 * @return true when a record failed or a result holds an error
	 */
	public boolean isFailure() {
		if (stats.getFailed() > 0) {
			return true;
		}
		for (ImportResult result : results) {
			if (result.getErrorsOrNull() != null && !result.getErrors().isEmpty()) {
				return true;
			}
		}
		return false;
	}
}
