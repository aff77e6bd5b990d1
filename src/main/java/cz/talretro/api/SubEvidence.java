package cz.talretro.api;

import cz.talretro.vo.WSIdable;

/**
 * An evidence whose records belong to a record of a parent evidence.
 */
public interface SubEvidence<T> extends Evidence<T> {

	boolean hasParent();

	/** @return whether the evidence can only be used below a parent record */
	boolean isParentRequired();

	/** @return the parent record, or null */
	WSIdable getParent();

	EvidenceType getParentEvidenceType();
}
