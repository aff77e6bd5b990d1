/*
 * Fills the SouhrnneHlaseniEvidence object from the request's query parameters, after the base
 * class has handled its own. A period is required: rok plus at least one of ctvrtleti or mesic,
 * all passed together to one setter; stat is optional.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.RequestContext;
import cz.talretro.api.SouhrnneHlaseniEvidence;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings( { "unchecked", "rawtypes" })
public class SouhrnneHlaseniEvidenceResource extends EvidenceResource<SouhrnneHlaseniEvidence> {

	@Override
	protected void initBLFromParams(Request request, UriInfo uriInfo) throws WSBusinessException {
		// Runs the base class's parameter handling before this method sets fields on the same
		// evidence.
		super.initBLFromParams(request, uriInfo);

		MultivaluedMap<String, String> httpParams = uriInfo.getQueryParameters();
		RequestContext requestContext = getRequestContext();
		SouhrnneHlaseniEvidence ev = getEvidence();

		// getFirst keeps only the first value of a repeated parameter; an absent one gives null,
		// which isNotBlank treats as blank.
		String rok = httpParams.getFirst("rok");
		String ctvrtleti = httpParams.getFirst("ctvrtleti");
		String mesic = httpParams.getFirst("mesic");

		if (StringUtils.isNotBlank(rok)) {
			// Either ctvrtleti or mesic suffices; when both are given, the setter still receives
			// both.
			if (StringUtils.isNotBlank(ctvrtleti) || StringUtils.isNotBlank(mesic)) {
				ev.setObdobiCtvrtleti(rok, ctvrtleti, mesic, requestContext);
			} else {
				throw new MissingParameterException("rok, ctvrtleti/mesic");
			}
		} else {
			// A missing rok raises the same message as a missing ctvrtleti/mesic.
			throw new MissingParameterException("rok, ctvrtleti/mesic");
		}

		String stat = httpParams.getFirst("stat");
		// Absent or blank stat leaves the evidence's stat untouched.
		if (StringUtils.isNotBlank(stat)) {
			ev.setStat(stat, requestContext);
		}
	}

}
