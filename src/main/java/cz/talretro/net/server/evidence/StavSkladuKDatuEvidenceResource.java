/*
 * Sets up StavSkladuKDatuEvidence from the datum and sklad query parameters before the generic
 * evidence handling uses it.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.StavSkladuKDatuEvidence;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import java.util.Calendar;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.DatatypeConverter;

public class StavSkladuKDatuEvidenceResource
		extends EvidenceResource<StavSkladuKDatuEvidence>
{

	@Override
	protected void initBLFromParams(Request request, UriInfo uriInfo)
			throws WSBusinessException
	{
		super.initBLFromParams(request, uriInfo);
		StavSkladuKDatuEvidence evidence = getEvidence();
		String datumStr = uriInfo.getQueryParameters().getFirst("datum");
		// datum is parsed by DatatypeConverter.parseDate as an XML Schema date, and malformed text
		// makes it throw IllegalArgumentException. When datum is absent, the evidence's
		// getVychoziDatum is used.
		Calendar datum = datumStr != null ? DatatypeConverter.parseDate(datumStr)
				: evidence.getVychoziDatum();
		String skladStr = uriInfo.getQueryParameters().getFirst("sklad");
		// sklad is mandatory: a missing value stops with MissingParameterException before init
		// runs. An empty string counts as present.
		if (skladStr == null) {
			throw new MissingParameterException("sklad");
		}
		evidence.init(datum, skladStr, getRequestContext());
	}

}
