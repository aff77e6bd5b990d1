package cz.talretro.api.changes;

import cz.talretro.api.EvidenceType;

import java.util.Collection;
import java.util.Collections;

/**
 * One record of the company changelog.
 */
public class Change {

	/** Kind of change of a record. */
	public enum Operation {
		CREATE, UPDATE, DELETE
	}

	/** Version of the changelog in which the change was made. */
	public final long inVersion;
	/** Evidence of the changed record; null for records outside the evidences. */
	public final EvidenceType evidenceType;
	public final long id;
	public final Operation operation;
	/** Time of the change in XML format. */
	public final String datCas;
	public final Collection<String> extIds;

	public Change(long inVersion, EvidenceType evidenceType, long id, Operation operation, String datCas, Collection<String> extIds) {
		this.inVersion = inVersion;
		this.evidenceType = evidenceType;
		this.id = id;
		this.operation = operation;
		this.datCas = datCas;
		this.extIds = extIds != null ? extIds : Collections.<String>emptyList();
	}

	@Override
	public String toString() {
		return "Change[" + inVersion + ", " + evidenceType + ", " + id + ", " + operation + "]";
	}
}
