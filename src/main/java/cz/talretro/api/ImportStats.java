/*
 * Mutable counters of created, updated, deleted, skipped and failed records, all starting at zero.
 * Every counter has a setter, and created, skipped and failed also have an increment.
 */
package cz.talretro.api;


/**
 * Counts of records processed by an import.
 */
public class ImportStats {

	private int created;
	private int updated;
	private int deleted;
	private int skipped;
	/**
	 * A value above zero on its own makes ImportResultsStats.isFailure return true.
	 */
	private int failed;

	public ImportStats() {
	}

	public int getCreated() {
		return created;
	}

	public void setCreated(int created) {
		this.created = created;
	}

	public void incCreated() {
		created++;
	}

	public int getUpdated() {
		return updated;
	}

	public void setUpdated(int updated) {
		this.updated = updated;
	}

	public int getDeleted() {
		return deleted;
	}

	public void setDeleted(int deleted) {
		this.deleted = deleted;
	}

	public int getSkipped() {
		return skipped;
	}

	public void setSkipped(int skipped) {
		this.skipped = skipped;
	}

	public void incSkipped() {
		skipped++;
	}

	public int getFailed() {
		return failed;
	}

	public void setFailed(int failed) {
		this.failed = failed;
	}

	public void incFailed() {
		failed++;
	}
}
