/*
 * Extends the reporting evidence setup with control-report options read from the query string. The
 * base class applies its own parameters first, then two optional display flags and the state
 * filter are pushed into the evidence with the current request context.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.KontrolniHlaseniEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public class KontrolniHlaseniEvidenceResource extends HlaseniEvidenceResource<KontrolniHlaseniEvidence>
{
	@Override
	protected void initBLFromParams (Request request, UriInfo uriInfo) throws WSBusinessException
	{
		super.initBLFromParams(request, uriInfo);
		MultivaluedMap<String,String> httpParams = uriInfo.getQueryParameters ();
		RequestContext requestContext = getRequestContext ();
		KontrolniHlaseniEvidence ev = getEvidence ();

		// The flag is applied only when present and non-blank, so an absent parameter keeps the
		// evidence's own default. Boolean.parseBoolean yields true only for "true" in any letter
		// case; any other text such as "1" or "yes" sets false.
		String clenKonVykNull = httpParams.getFirst ("clenKonVykNull");
		if (StringUtils.isNotBlank(clenKonVykNull)) {
			ev.setShowNuloveRadky(Boolean.parseBoolean(clenKonVykNull), requestContext);
		}

		String kodSkTooLong = httpParams.getFirst ("kodSkTooLong");
		if (StringUtils.isNotBlank(kodSkTooLong)) {
			ev.setShowPrilisDlouheCisDosSk(Boolean.parseBoolean(kodSkTooLong), requestContext);
		}

		// Unlike the flags, the state filter is always passed on, so a missing "stat" parameter
		// hands null to the evidence.
		ev.setStat(httpParams.getFirst ("stat"), requestContext);
	}
}
