/*
 * Evidence resource that runs the standard parameter handling, then calls initSql on its evidence
 * with the request context.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.ObratPolozkaViewEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * Evidence obratu stredisek/dimenzi
 */
public class ObratPolozkaViewEvidenceResource extends EvidenceResource<ObratPolozkaViewEvidence> {

	@Override
	protected void initBLFromParams(Request request, UriInfo uriInfo) throws WSBusinessException {
		// initSql runs only after the base class has processed the common parameters, so the two
		// steps must stay in this order.
		super.initBLFromParams(request, uriInfo);
        ObratPolozkaViewEvidence e = getEvidence();
        e.initSql(getRequestContext());
    }

}
