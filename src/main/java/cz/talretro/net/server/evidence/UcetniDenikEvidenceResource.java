/*
 * Extends request initialisation for UcetniDenikEvidence: after the base setup, an optional
 * postingState query parameter is parsed into the evidence, and then its SQL is prepared.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.StavZauctovani;
import cz.talretro.api.UcetniDenikEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

public class UcetniDenikEvidenceResource extends EvidenceResource<UcetniDenikEvidence> {

    /**
     * UcetniDenikZjednodusenyEvidenceResource reuses this key, so both resources read the same
     * parameter.
     */
    final static String STAV_ZAUCTOVANI_PARAM = "postingState";

    @Override
    protected void initBLFromParams(Request request, UriInfo uriInfo) throws WSBusinessException {
        // The base setup runs first so that getEvidence() below returns the evidence it prepared.
        super.initBLFromParams(request, uriInfo);
        UcetniDenikEvidence e = getEvidence();
        String stavZauctovani = uriInfo.getQueryParameters().getFirst(STAV_ZAUCTOVANI_PARAM);
        // A missing parameter leaves the evidence's state unchanged; a present one is parsed with
        // the bundle for the user's language code.
        if (stavZauctovani != null) {
        	BundleAccessor ba = e.getBundleAccesor(getUserContext().getLangCode());
            e.setStavZauctovani(StavZauctovani.parse(stavZauctovani, ba));
        }
        // Runs last so the SQL sees any state set above.
        e.initSql(getRequestContext());
    }

}
