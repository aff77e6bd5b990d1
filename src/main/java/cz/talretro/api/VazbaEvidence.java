/*
 * A sub-evidence whose records have an A side and a B side. For a given record it resolves the
 * evidence type or the instance of either side, and tells whether the parent is A; each call may
 * throw WSBusinessException.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

/**
 * Evidence VazbaEvidence of the company engine.
 */
public interface VazbaEvidence extends SubEvidence<Object> {

	EvidenceType getEvidenceTypeForObjectA(Object vazbaVo, RequestArgs args) throws WSBusinessException;

	EvidenceType getEvidenceTypeForObjectB(Object vazbaVo, RequestArgs args) throws WSBusinessException;

	Object getInstanceForObjectA(Object vazbaVo, RequestArgs args) throws WSBusinessException;

	Object getInstanceForObjectB(Object vazbaVo, RequestArgs args) throws WSBusinessException;

	boolean parentIsA(Object vazbaVo, RequestArgs args) throws WSBusinessException;
}
