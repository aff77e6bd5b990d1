/*
 * Sets up the evidence from query parameters. Both accounting-date bounds are required. The
 * optional stredisko, zakazka and cinnost lists are applied only when given, and a blank limit is
 * set to 0.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.AnalyzaZakazkyEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSUtils;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public class AnalyzaZakazkyEvidenceResource extends EvidenceResource<AnalyzaZakazkyEvidence> {
	@Override
	protected void initBLFromParams(final Request request, final UriInfo uriInfo) throws WSBusinessException {
		super.initBLFromParams(request, uriInfo);

		final MultivaluedMap<String, String> httpParams = uriInfo.getQueryParameters();
		final RequestContext requestContext = getRequestContext();
		final AnalyzaZakazkyEvidence ev = getEvidence();

		// parse mandatory params
		final String uctovaniOd = httpParams.getFirst("uctovaniOd");
		final String uctovaniDo = httpParams.getFirst("uctovaniDo");

		// Both bounds must be non-blank; whitespace-only counts as missing.
		if (StringUtils.isNotBlank(uctovaniOd) && StringUtils.isNotBlank(uctovaniDo)) {
			ev.setFiltrDatumUctovani(uctovaniOd, uctovaniDo, requestContext);

			// other optional params
			final List<String> strediska = httpParams.get("stredisko");
			// Empty or absent lists are skipped, so the evidence keeps its own setting for them.
			if (WSUtils.isNotEmpty(strediska)) {
				ev.setStrediska(strediska, requestContext);
			}

			final List<String> zakazky = httpParams.get("zakazka");
			if (WSUtils.isNotEmpty(zakazky)) {
				ev.setZakazky(zakazky, requestContext);
			}

			final List<String> cinnosti = httpParams.get("cinnost");
			if (WSUtils.isNotEmpty(cinnosti)) {
				ev.setCinnosti(cinnosti, requestContext);
			}

			final String limit = httpParams.getFirst("limit");
			if (StringUtils.isBlank(limit)) {
				// This writes into the query parameter map itself, so later readers of that map
				// see limit=0.
				httpParams.putSingle("limit", "0");
			}

		} else {
			// One exception names both parameters, even if only one is missing.
			throw new MissingParameterException("uctovaniOd, uctovaniDo");
		}
	}
}
