/*
 * Reads the reporting period and an optional country from the query string after the base class
 * has done its own parameter setup, and writes them into the evidence through the request context.
 * A year plus a quarter or a month is required; any other combination is rejected before the
 * evidence is touched.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.HlaseniEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public class HlaseniEvidenceResource<T extends HlaseniEvidence> extends EvidenceResource<T> {

	@Override
	protected void initBLFromParams(final Request request, final UriInfo uriInfo) throws WSBusinessException {
		super.initBLFromParams(request, uriInfo);

		final MultivaluedMap<String, String> httpParams = uriInfo.getQueryParameters();
		final RequestContext requestContext = getRequestContext();
		final HlaseniEvidence ev = getEvidence();

		final String rok = httpParams.getFirst("rok");
		final String ctvrtleti = httpParams.getFirst("ctvrtleti");
		final String mesic = httpParams.getFirst("mesic");

		// For example rok=3&mesic=7 passes with a null quarter, while rok alone or ctvrtleti alone
		// throws MissingParameterException naming both parameters.
		if (StringUtils.isNotBlank(rok) && (StringUtils.isNotBlank(ctvrtleti) || StringUtils.isNotBlank(mesic))) {
			// A blank quarter or month becomes null rather than zero; non-numeric text makes
			// Integer.parseInt throw NumberFormatException.
			final Integer parsedCtvrtleti = StringUtils.isNotBlank(ctvrtleti) ? Integer.valueOf(Integer.parseInt(ctvrtleti)) : null;
			final Integer parsedMesic = StringUtils.isNotBlank(mesic) ? Integer.valueOf(Integer.parseInt(mesic)) : null;
			ev.setObdobiCtvrtleti(Integer.parseInt(rok), parsedCtvrtleti, parsedMesic, requestContext);
		} else {
			throw new MissingParameterException("rok, ctvrtleti/mesic");
		}

		final String stat = httpParams.getFirst("stat");
		if (StringUtils.isNotBlank(stat)) {
			ev.setStat(stat, requestContext);
		}
	}

}
