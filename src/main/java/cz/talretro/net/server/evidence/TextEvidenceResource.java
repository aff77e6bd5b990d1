/*
 * Binds the generic evidence resource to TextEvidence and adds no behaviour.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.TextEvidence;
import cz.talretro.net.server.services.EvidenceResource;

public class TextEvidenceResource extends EvidenceResource<TextEvidence> {

}
