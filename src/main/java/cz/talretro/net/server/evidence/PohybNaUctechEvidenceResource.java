/*
 * After the standard parameter handling, optionally sets a posting state parsed from the
 * "postingState" query parameter, then calls initSql on the evidence with the request context.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.PohybNaUctechEvidence;
import cz.talretro.api.StavZauctovani;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

public class PohybNaUctechEvidenceResource extends EvidenceResource<PohybNaUctechEvidence>
{
    
    @Override
    protected void initBLFromParams(Request request, UriInfo uriInfo) throws WSBusinessException {
        super.initBLFromParams(request, uriInfo);
        PohybNaUctechEvidence e = getEvidence();
        String stavZauctovani = uriInfo.getQueryParameters().getFirst("postingState");
        // Only a present parameter is parsed. It is interpreted with the bundle for the user's
        // language code, so the accepted text depends on that language.
        if (stavZauctovani != null) {
	        BundleAccessor ba = e.getBundleAccesor(getUserContext().getLangCode());
	        e.setStavZauctovani(StavZauctovani.parse(stavZauctovani, ba));
        }
        // initSql is called last, after the optional posting state has been set.
        e.initSql(getRequestContext());
    }
    
}
