/*
 * Follows the same flow as UcetniDenikEvidenceResource, for UcetniDenikZjednodusenyEvidence: the
 * base initialisation runs, an optional postingState query parameter is parsed with the user's
 * language bundle, and then the evidence SQL is initialised.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.StavZauctovani;
import cz.talretro.api.UcetniDenikZjednodusenyEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

public class UcetniDenikZjednodusenyEvidenceResource extends EvidenceResource<UcetniDenikZjednodusenyEvidence> {

    @Override
    protected void initBLFromParams(Request request, UriInfo uriInfo) throws WSBusinessException {
        super.initBLFromParams(request, uriInfo);
        UcetniDenikZjednodusenyEvidence e = getEvidence();
        // Uses the key constant from UcetniDenikEvidenceResource, so both resources accept the
        // same query parameter.
        String stavZauctovani = uriInfo.getQueryParameters().getFirst(UcetniDenikEvidenceResource.STAV_ZAUCTOVANI_PARAM);
        if (stavZauctovani != null) {
        	BundleAccessor ba = e.getBundleAccesor(getUserContext().getLangCode());
            e.setStavZauctovani(StavZauctovani.parse(stavZauctovani, ba));
        }
        // Runs whether or not the parameter was sent, and always after the state is set.
        e.initSql(getRequestContext());
    }
    
    

}
