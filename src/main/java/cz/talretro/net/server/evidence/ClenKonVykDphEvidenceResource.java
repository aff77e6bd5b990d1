/*
 * Publishes ClenKonVykDphEvidence only through the inherited EvidenceResource handlers, adding no
 * endpoints of its own.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.ClenKonVykDphEvidence;
import cz.talretro.net.server.services.EvidenceResource;

@ImplicitProduces("text/html")
public class ClenKonVykDphEvidenceResource extends EvidenceResource<ClenKonVykDphEvidence> {
	
}
