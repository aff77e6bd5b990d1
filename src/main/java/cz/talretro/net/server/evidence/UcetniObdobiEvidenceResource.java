/*
 * GET endpoints for UcetniObdobiEvidence. inicializace-noveho-obdobi validates its query
 * parameters, optionally runs a rounding check and then calls uzavriUcetniObdobi. It answers 400
 * with an import-result body when the check fails and 202 with no body after closing. The other
 * two endpoints return currency lists for the given ucetniObdobi. Every call passes the current
 * request context to the evidence.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.ImportResultsStats;
import cz.talretro.api.MenyBezKurzu;
import cz.talretro.api.MenyProPreceneni;
import cz.talretro.api.UcetniObdobiEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;

import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

public class UcetniObdobiEvidenceResource extends EvidenceResource<UcetniObdobiEvidence> {

	@GET
	@Path("/inicializace-noveho-obdobi")
	@Produces({"application/xml", "application/json"})
	public Response getInicializaceNovehoObdobi(
			@Context Request request,
			@QueryParam("kontrolaZaokrouhleni") Boolean zaokrouhleni,
			@QueryParam("ucetOtv") String ucetOtv,
			@QueryParam("ucetZav") String ucetZav,
			@QueryParam("ucetPre") String ucetPre,
			@QueryParam("ucetVys") String ucetVys,
			@QueryParam("preceneni") Boolean preceneni,
			@QueryParam("preceneniNeuhrazenychDokladu") Boolean preceneniNeuhrDokl,
			@QueryParam("preceneniBankAPokladen") Boolean preceneniBanAPok,
			@QueryParam("preceneniVynechatBanAPokSChybnouMenou") Boolean vynechatBspSChybnouMenou,
			@QueryParam("prevodSkladu") Boolean prevodSkladu,
			@QueryParam("vynechatNulove") Boolean vynechatNulove,
			@QueryParam("dnyBezPohybu") Integer dnyBezPohybu,
			@QueryParam("zrusitStare") Boolean zrusitStare,
			@QueryParam("typDokl") String typDokl,
			@QueryParam("ucetniObdobi") String ucetniObdobi
			) throws WSBusinessException {

		UcetniObdobiEvidence evidence = getEvidence();

		// The four account parameters are required only when isUcto holds for this request;
		// otherwise they may stay null.
		if (evidence.isUcto(getRequestContext())) {
			checkNotNull(ucetOtv, "ucetOtv");
			checkNotNull(ucetZav, "ucetZav");
			checkNotNull(ucetPre, "ucetPre");
			checkNotNull(ucetVys, "ucetVys");
		}
		// Runs before the rounding check and the closing call.
		evidence.checkNasledujiciUcetniObdobi(ucetniObdobi, getRequestContext());

		// The check runs when kontrolaZaokrouhleni is absent or true; only an explicit false skips
		// it.
		if (!Boolean.FALSE.equals(zaokrouhleni)) {
			ImportResultsStats irs = evidence.checkZaokrouhleniFavObp(getRequestContext());
			if (irs.isFailure()) {
				// The JSON or XML format is chosen from the request and used both for the body and
				// as the response content type.
				MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
				String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(false, irs, resultType);
				return Response.status(Response.Status.BAD_REQUEST).type(resultType).entity(jsonOrXml).build();
			}
		}

		// Each specific flag falls back to the general preceneni flag. For example, preceneni=true
		// with no preceneniNeuhrazenychDokladu gives true, preceneniNeuhrazenychDokladu=false
		// gives false regardless, and sending neither leaves null.
		Boolean preceneniNeuhrDoklZ = preceneniNeuhrDokl != null ? preceneniNeuhrDokl : preceneni;
		Boolean preceneniBanAPokZ = preceneniBanAPok != null ? preceneniBanAPok : preceneni;
		// Rates and rate quantities come from all query parameters through parseKeyValueParam with
		// the keys "kurz" and "kurzMnozstvi" and "0.0" as its default argument.
		Map<String, String> kurzy = parseKeyValueParam("kurz", uriInfo.getQueryParameters(), "0.0");
		Map<String, String> kurzovaMnozstvi = parseKeyValueParam("kurzMnozstvi", uriInfo.getQueryParameters(), "0.0");
		evidence.uzavriUcetniObdobi(ucetniObdobi, ucetOtv, ucetZav, ucetPre, ucetVys, preceneniNeuhrDoklZ, preceneniBanAPokZ, kurzy, kurzovaMnozstvi,
				prevodSkladu, vynechatNulove, dnyBezPohybu, zrusitStare, typDokl, vynechatBspSChybnouMenou, getRequestContext());

		// Reached only after uzavriUcetniObdobi returns.
		return Response.status(Response.Status.ACCEPTED).build();
	}

	@GET
	@Path("/meny-bez-kurzu")
	@Produces({"application/xml", "application/json"})
	public MenyBezKurzu getMenyBezKurzu(
			@Context Request request,
			@QueryParam("ucetniObdobi") String ucetniObdobi
			) throws WSBusinessException {
		// Delegates directly to the evidence; the Request parameter is unused here and in
		// getMenyProPreceneni.
		return getEvidence().getMenyBezKurzu(ucetniObdobi, getRequestContext());
	}

	@GET
	@Path("/meny-pro-preceneni")
	@Produces({"application/xml", "application/json"})
	public MenyProPreceneni getMenyProPreceneni(
			@Context Request request,
			@QueryParam("ucetniObdobi") String ucetniObdobi
			) throws WSBusinessException {
		return getEvidence().getMenyProPreceneni(ucetniObdobi, getRequestContext());
	}

}
