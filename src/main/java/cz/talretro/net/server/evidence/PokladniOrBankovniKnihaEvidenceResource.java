/*
 * Checks that both dates of the requested range are present, then passes the range and the
 * remaining arguments to the evidence's kniha call and returns the resulting file as the entity of
 * a 200 response.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.FileResult;
import cz.talretro.api.PoklOrBanKnihaEvidence;
import cz.talretro.net.server.services.VirtualEvidenceResource;
import cz.talretro.service.WSBusinessException;

import java.util.Calendar;

import javax.ws.rs.core.Response;

public class PokladniOrBankovniKnihaEvidenceResource extends VirtualEvidenceResource<PoklOrBanKnihaEvidence> {

	protected Object kniha(Calendar datVystOd, Calendar datVystDo, String bankaOrPokladna, String langCode) throws WSBusinessException {
        PoklOrBanKnihaEvidence evidence = this.getEv();
		// Error messages use the user context's language, while the langCode argument goes only to
		// the evidence call below.
		BundleAccessor ba = getEv().getBundleAccesor(getUserContext().getLangCode(), getRequestContext());
		if (datVystOd == null ){
			String errMsg = ba.getMessage( "ucetniObdobiPlatiOdNevyplneno", "Hodnota pole Platí od není vyplněna." );
            throw new WSBusinessException( errMsg );
		}
		if(datVystDo == null)
		{
			String errMsg = ba.getMessage( "ucetniObdobiPlatiDoNevyplneno", "Hodnota pole Platí do není vyplněna." );
            throw new WSBusinessException( errMsg );
		}
		// Both dates are non-null here, but bankaOrPokladna and langCode are passed on unchecked.
		FileResult result = evidence.kniha(datVystOd, datVystDo,bankaOrPokladna, getRequestContext(), langCode);
        return Response.ok().entity(result).build();
	}
}
