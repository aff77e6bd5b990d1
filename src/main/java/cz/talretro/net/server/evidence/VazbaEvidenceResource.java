/*
 * Adds view helpers to the parent-aware sub-evidence resource for a single VazbaEvidence value
 * object. They report whether the parent is side A and give the evidence type and instance of
 * sides A and B. Each delegates to the evidence with the current request args.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.VazbaEvidence;
import cz.talretro.service.WSBusinessException;

@ImplicitProduces("text/html")
public class VazbaEvidenceResource extends SubEvidenceResource<VazbaEvidence> {

    public boolean parentIsA(Object vazbaVo) throws WSBusinessException {
        return getEvidence().parentIsA(vazbaVo, getRequestArgs());
    }

    public EvidenceType getEvidenceTypeForObjectA(Object vazbaVo) throws WSBusinessException {
        return getEvidence().getEvidenceTypeForObjectA(vazbaVo, getRequestArgs());
    }

    public EvidenceType getEvidenceTypeForObjectB(Object vazbaVo) throws WSBusinessException {
        return getEvidence().getEvidenceTypeForObjectB(vazbaVo, getRequestArgs());
    }

    /**
     * The instance is returned as Object, so callers get whatever the evidence resolves for side
     * A.
     */
    public Object getInstanceForObjectA(Object vazbaVo) throws WSBusinessException {
        return getEvidence().getInstanceForObjectA(vazbaVo, getRequestArgs());
    }

    public Object getInstanceForObjectB(Object vazbaVo) throws WSBusinessException {
        return getEvidence().getInstanceForObjectB(vazbaVo, getRequestArgs());
    }
}
