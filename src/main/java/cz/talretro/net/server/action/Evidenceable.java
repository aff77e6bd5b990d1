/*
 * Implemented by types that can report which evidence type they belong to.
 */
package cz.talretro.net.server.action;

import cz.talretro.api.EvidenceTypeContract;

public interface Evidenceable {
	EvidenceTypeContract getEvidenceType();
}
