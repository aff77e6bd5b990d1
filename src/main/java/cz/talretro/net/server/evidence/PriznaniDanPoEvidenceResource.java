/*
 * Builds a 200 response whose XML entity is the result of the evidence's priznani call for the
 * given druh, typ and scope parameters.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.PriznaniDanPoEvidence;
import cz.talretro.net.server.services.VirtualEvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class PriznaniDanPoEvidenceResource extends VirtualEvidenceResource<PriznaniDanPoEvidence> {

    @GET
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
	public Object priznaniDanPo(
			@QueryParam("druh") String druh,
			@QueryParam("rozsah") String rozsah,
			@QueryParam("rozsahRozvaha") String rozsahRozvaha,
			@QueryParam("rozsahVysledovka") String rozsahVysledovka,
			@QueryParam("typ") String typ) throws WSBusinessException {
		// rozsah serves only as a shared fallback passed to WSUtils.defaultIfNull for each
		// specific scope. For example, rozsah=X alone is meant to give X for both scopes, while an
		// explicit rozsahRozvaha=Y is kept.
		rozsahRozvaha = (String) WSUtils.defaultIfNull(rozsahRozvaha, rozsah);
		rozsahVysledovka = (String) WSUtils.defaultIfNull(rozsahVysledovka, rozsah);
    	return Response.ok().entity(getEv().priznani(druh, rozsahRozvaha, rozsahVysledovka, typ, getRequestContext())).build();
	}
}
