/*
 * Sets up StavyUctuEvidence from optional query parameters. Each setter is called only when its
 * parameter is present, so any setting without a parameter keeps the evidence's own value. The
 * only mandatory parameter is mesicRok, and only for VYKAZ_HOSPODARENI. The class also exposes a
 * /prepocet endpoint that recalculates accounts.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.RequestContext;
import cz.talretro.api.StavyUctuEvidence;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSUtils;

import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public class StavyUctuEvidenceResource extends EvidenceResource<StavyUctuEvidence>
{
	public static final String PREPOCET_PATH = "/prepocet";

	@Override
	protected void initBLFromParams(Request request, UriInfo uriInfo)
			throws WSBusinessException
	{
		super.initBLFromParams(request, uriInfo);

		MultivaluedMap<String, String> httpParams = uriInfo.getQueryParameters();
		final RequestContext requestContext = this.getRequestContext();
		StavyUctuEvidence ev = getEvidence();

		String groupByStredisko = httpParams.getFirst("groupByStredisko");
		// Boolean.parseBoolean yields true only for "true", ignoring case. Any other value that is
		// present, such as "1", sets false.
		if (groupByStredisko != null) {
			ev.setGroupByStredisko(Boolean.parseBoolean(groupByStredisko),
					requestContext);
		}

		String groupByCinnost = httpParams.getFirst("groupByCinnost");
		if (groupByCinnost != null) {
			ev.setGroupByCinnost(Boolean.parseBoolean(groupByCinnost), requestContext);
		}

		// The Czech name wins over the English alias. If both are given, accountingPeriod is
		// ignored.
		String ucetniObdobi = httpParams.getFirst("ucetniObdobi");
		if (ucetniObdobi == null) {
			ucetniObdobi = httpParams.getFirst("accountingPeriod");
		}
		if (ucetniObdobi != null) {
			ev.setUcetniObdobi(ucetniObdobi, uriInfo, requestContext);
		}

		String idUcetniObdobi = httpParams.getFirst("idUcetniObdobi");
		if (idUcetniObdobi == null) {
			idUcetniObdobi = httpParams.getFirst("idAccountingPeriod");
		}
		if (idUcetniObdobi != null) {
			ev.setIdUcetniObdobi(idUcetniObdobi, uriInfo, requestContext);
		}

		// Filtr účtů
		String filtrUcty = httpParams.getFirst("filtrUcty");
		List<String> ucty = httpParams.get("ucet");
		// A non-blank filtrUcty or at least one ucet value triggers setUcty, and both are passed
		// together either way.
		if (StringUtils.isNotBlank(filtrUcty) || WSUtils.isNotEmpty(ucty)) {
			ev.setUcty(filtrUcty, ucty, requestContext);
		}

		String paramDanove = httpParams.getFirst("danoveUcty");
		// danoveUcty is read for every evidence type but used only for VYSLEDOVKA_PO_UCTECH. When
		// it is absent, setUctyDanove is not called.
		boolean danoveNedanove = (paramDanove == null);

		if (EvidenceType.VYSLEDOVKA_PO_UCTECH.equals(ev.getEvidenceType())) {
			if (!danoveNedanove) {
				ev.setUctyDanove(Boolean.parseBoolean(paramDanove), requestContext);
			}
		}

		if (EvidenceType.VYKAZ_HOSPODARENI.equals(ev.getEvidenceType())) {
			String mesic = httpParams.getFirst("mesicRok");
			// Without a valid mesicRok in MM/yyyy format, an IllegalParameterFormatException names
			// the expected format.
			if (mesic == null || !Formats.isValid(mesic, "MM/yyyy")) {
				throw new IllegalParameterFormatException("mesicRok",
						"MM/yyyy");
			}
			// removeStart drops only one leading zero, so a value beginning 05/ becomes 5/...,
			// while one beginning 11/ is unchanged.
			ev.setMesicVykazuHospodareni(StringUtils.removeStart(mesic, "0"),
					requestContext);
		}

		// Multi-valued parameters: every repeated stredisko, cinnost and mena value is forwarded,
		// not just the first.
		List<String> strediska = httpParams.get("stredisko");
		if (WSUtils.isNotEmpty(strediska)) {
			ev.setStrediska(strediska, requestContext);
		}

		List<String> cinnosti = httpParams.get("cinnost");
		if (WSUtils.isNotEmpty(cinnosti)) {
			ev.setCinnosti(cinnosti, requestContext);
		}

		List<String> meny = httpParams.get("mena");
		if (WSUtils.isNotEmpty(meny)) {
			ev.setMeny(meny, requestContext);
		}
	}

	/**
	 * Recalculates accounts for the given ucetniObdobi, which may be null. An absent dry-run
	 * parameter binds to false under JAX-RS primitive defaults. The response is always a plain
	 * StatusResponse, because the return value of prepocetUctu is not used.
	 */
	@POST
	@Path(PREPOCET_PATH)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object prepocetUctu(@QueryParam("ucetniObdobi") String ucetniObdobi,
			@Context Request request, @QueryParam("dry-run") boolean dryRun)
			throws WSBusinessException
	{
		getEv().prepocetUctu(getRequestArgs(), ucetniObdobi, dryRun);
		return Response.ok().entity(new StatusResponse()).build();
	}

	@PUT
	@Path(PREPOCET_PATH)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object prepocetUctuPut(@QueryParam("ucetniObdobi") String ucetniObdobi,
			@Context Request request, @QueryParam("dry-run") boolean dryRun)
			throws WSBusinessException
	{
		// PUT delegates to the POST handler.
		return prepocetUctu(ucetniObdobi, request, dryRun);
	}

}
