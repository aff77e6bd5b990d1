/*
 * Reads the mesicOd and mesicDo query parameters while the evidence's business logic is being
 * initialised. If either parameter is absent, it takes the evidence's default for it. It checks
 * that each value lies in 1 to 12, then passes both, with the request context, to the evidence's
 * init.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.PrehledZamestnancuEvidence;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.DatatypeConverter;

public class PrehledZamestnancuEvidenceResource extends
		EvidenceResource<PrehledZamestnancuEvidence> {
	@Override
	protected void initBLFromParams(Request request, UriInfo uriInfo)
			throws WSBusinessException {
		super.initBLFromParams(request, uriInfo);
		String mesicOdStr = (String) uriInfo.getQueryParameters().getFirst(
				"mesicOd");
		String mesicDoStr = (String) uriInfo.getQueryParameters().getFirst(
				"mesicDo");
		PrehledZamestnancuEvidence e = getEvidence();
		int mesicOd = parseParamValue(mesicOdStr, e.getDefaultMesicOd(),
				"mesicOd");
		int mesicDo = parseParamValue(mesicDoStr, e.getDefaultMesicDo(),
				"mesicDo");
		e.init(mesicOd, mesicDo, getRequestContext());
	}

	/**
	 * Example: null gives the supplied default and "3" gives 3. Both "13" and "abc" (which throws
	 * NumberFormatException) end in the same UnsupportedParameterValueException, naming the
	 * parameter and listing MESICE_SUPPORTED.
	 */
	private int parseParamValue(String mesicStrValue, int defaultIntValue,
			String paramName) {
		try {
			int mesic = mesicStrValue != null ? DatatypeConverter
					.parseInt(mesicStrValue) : defaultIntValue;
			// The default value goes through this range check as well.
			if (mesic < 1 || mesic > 12) {
				throw new UnsupportedParameterValueException(paramName,
						PrehledZamestnancuEvidence.MESICE_SUPPORTED);
			}
			return mesic;
		} catch (NumberFormatException e) {
			throw new UnsupportedParameterValueException(paramName,
					PrehledZamestnancuEvidence.MESICE_SUPPORTED);
		}
	}
}
