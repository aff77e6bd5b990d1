/*
 * Binds EetKomEvidence to the inherited generic evidence endpoints, adding none of its own.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.EetKomEvidence;
import cz.talretro.net.server.services.EvidenceResource;

public class EetKomEvidenceResource extends EvidenceResource<EetKomEvidence> {
}
