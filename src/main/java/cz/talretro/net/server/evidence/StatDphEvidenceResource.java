/*
 * Sets up StatDphEvidence from query parameters.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.StatDphEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

public class StatDphEvidenceResource extends EvidenceResource<StatDphEvidence>
{
	@Override
	protected void initBLFromParams(Request request, UriInfo uriInfo)
			throws WSBusinessException
	{
		// After the standard parameter handling, the raw datum and typPohybuK values are passed to
		// initBL. Each value is the first occurrence of its parameter, or null if it is absent.
		super.initBLFromParams(request, uriInfo);
		MultivaluedMap<String, String> httpParams = uriInfo.getQueryParameters();
		String date = httpParams.getFirst("datum");
		String typPohybu = httpParams.getFirst("typPohybuK");
		getEvidence().initBL(date, typPohybu, getRequestContext());
	}
}
