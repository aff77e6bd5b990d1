/*
 * Binds EvidenceResource to AutomationTypeEvidence without adding or overriding anything.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.AutomationTypeEvidence;
import cz.talretro.net.server.services.EvidenceResource;

public class AutomationTypeEvidenceResource extends EvidenceResource<AutomationTypeEvidence> {
}
