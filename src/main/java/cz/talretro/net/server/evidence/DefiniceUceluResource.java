/*
 * Exposes DefiniceUceluEvidence over HTTP using only the inherited EvidenceResource behaviour.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.DefiniceUceluEvidence;
import cz.talretro.net.server.services.EvidenceResource;

public class DefiniceUceluResource extends EvidenceResource<DefiniceUceluEvidence> {
}
