/*
 * Adds the zauctovat-prodejky action to the FakturaVydanaEvidenceResource endpoints for
 * ProdejkaEvidence. POST checks the query parameters and collects the typPohledavky key/value
 * pairs. It then lets the evidence produce an already serialized JSON or XML result, using a media
 * type picked from the request that is also set on the response. PUT only delegates to POST.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.ProdejkaEvidence;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;

import java.util.Map;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public class ProdejkaEvidenceResource extends FakturaVydanaEvidenceResource<ProdejkaEvidence> {

	/**
	 * genPoklNulCastka defaults to true when absent. kasa is required in every case, but pokladna
	 * and typPokDokl are required only while that flag is true, so genPoklNulCastka=false allows a
	 * call without them.
	 */
	@POST
	@Path("/zauctovat-prodejky")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			"application/json", "text/javascript"})
	public Object zauctovatProdejky(@QueryParam("dry-run") boolean dryRun,
									@QueryParam("datum") String datum,
									@QueryParam("kasa") String kasa,
									@QueryParam("pokladna") String pokladna,
									@QueryParam("typPokDokl") String typPokDokl,
									@QueryParam("cisRada") String cisRada,
									@QueryParam("genPoklNulCastka") Boolean nulovaPok,
									@Context Request request,
									@Context UriInfo uriInfo) throws WSBusinessException {
		// vychozi hodnota genPoklNulCastka
		if (nulovaPok == null) nulovaPok = true;
		// parametr kasa
		if (StringUtils.isBlank(kasa)) throw new MissingParameterException("kasa");
		// parametr pokladna
		if (StringUtils.isBlank(pokladna) && nulovaPok)
			throw new MissingParameterException("pokladna");
		// parametr typPokDokl
		if (StringUtils.isBlank(typPokDokl) && nulovaPok)
			throw new MissingParameterException("typPokDokl");
		// parametry forma uhrady
		final Map<String, String> formyUhradTypyPohledavek = parseKeyValueParam("typPohledavky", uriInfo.getQueryParameters(), null);

		// The same type is passed to the evidence and set on the response, so the body string and
		// its Content-Type agree.
		MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
		String jsonOrXml = getEv()
				.zauctovatProdejky(dryRun, datum, kasa, pokladna, typPokDokl,
						cisRada, formyUhradTypyPohledavek, nulovaPok, getRequestArgs(), resultType);
		return Response.ok().entity(jsonOrXml).type(resultType).build();
	}

	@PUT
	@Path("/zauctovat-prodejky")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			"application/json", "text/javascript"})
	public Object zauctovatProdejkyPut(@QueryParam("dry-run") boolean dryRun,
									   @QueryParam("datum") String datum,
									   @QueryParam("kasa") String kasa,
									   @QueryParam("pokladna") String pokladna,
									   @QueryParam("typPokDokl") String typPokDokl,
									   @QueryParam("cisRada") String cisRada,
									   @QueryParam("genPoklNulCastka") Boolean nulovaPok,
									   @Context Request request,
									   @Context UriInfo uriInfo) throws WSBusinessException {
		// Behaves exactly like the POST handler, with every parameter, including dry-run,
		// forwarded unchanged.
		return zauctovatProdejky(dryRun, datum, kasa, pokladna, typPokDokl, cisRada, nulovaPok, request, uriInfo);
	}
}
