/*
 * Exposes parent-related properties of a sub-evidence to HTML views: whether it has a parent, the
 * parent's URL and evidence type, and whether a required parent is absent. Each getter reads the
 * evidence anew through getEvidence().
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.SubEvidence;
import cz.talretro.net.server.services.EvidenceResource;

import java.net.URI;

@ImplicitProduces("text/html")
public class SubEvidenceResource<E extends SubEvidence> extends EvidenceResource<E> {

    public boolean isHasParent() {
        E ev = getEvidence();
        return ev.hasParent();
    }

    public String getParentUrl() {
        E ev = getEvidence();
        // Without a parent there is no URL to build, so null is returned and callers must handle
        // it.
        if (!ev.hasParent()) return null;
        // buildFromEncoded inserts the values without encoding them again; e.g. company id 5, type
        // path "x" and parent id 7 give "/c/5/x/7".
        URI uri = myUriBuilder.fromPath("/c/{companyId}/{evidenceType}/{id}")
                .buildFromEncoded(
                        getCompanyId(),
                        ev.getParentEvidenceType().getPath(),
                        ev.getParent().getId()
                );
        return uri.toString();
    }
    
    public EvidenceType getParentEvidenceType() {
    	E ev = getEvidence();
    	return ev.getParentEvidenceType();
    }

    public boolean isParentMissing() {
        E ev = getEvidence();
        // True only when a parent is required and getParent() is null; an optional or present
        // parent gives false.
        return ev.isParentRequired() && ev.getParent() == null;
    }
}
