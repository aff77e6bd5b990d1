package cz.talretro.net.server.evidence;

import com.sun.jersey.api.core.HttpContext;
import com.sun.jersey.api.core.HttpRequestContext;
import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;
import com.sun.jersey.multipart.FormDataParam;

import cz.talretro.api.BankovniUcetEvidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportStats;
import cz.talretro.api.UrlResponse;
import cz.talretro.api.doplnek.AddonBrokenRequest;
import cz.talretro.net.server.action.ActionDetail;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.vo.WSIdable;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.DatatypeConverter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for a bank account record. Every endpoint resolves the record first and returns a
 * PermanentlyMoved result unchanged, so the client follows the move and the handler does no work
 * on a moved record.
 */
@ImplicitProduces("text/html")
public class BankovniUcetEvidenceResource extends EvidenceResource<BankovniUcetEvidence> {
	private static final Logger LOG = LoggerFactory
			.getLogger(BankovniUcetEvidenceResource.class);

	/**
	 * Nacteni vypisu banky
	 * 
	 * @param vypisNactenOk
	 * @param ui
	 * @param request
	 * @param id
	 * @param httpRequest
	 * @param httpResponse
	 * @param httpHeaders
	 * @param httpParams
	 * @return
	 * @throws WSBusinessException
	 */
	@GET
	@Path("/{id}/nacteni-vypisu")
	@Produces(MediaType.TEXT_HTML)
	public Object nacteniVypisuGetHtml(@QueryParam("ok") boolean vypisNactenOk,
			@Context UriInfo ui, @Context Request request,
			@PathParam("id") String id, @Context HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders, @Context HttpParams httpParams)
			throws WSBusinessException {
		// This uses the inherited uriInfo field, not the ui parameter.
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		BankovniUcetEvidence evidence = (BankovniUcetEvidence) getEv();
		// kontrola jestli lze nahrat pokud ne tak zobrazi information message
		String nelzeNacistVypis = evidence.lzeNacistVypis((WSIdable) instance, getRequestArgs());
		Map<String, Object> model = newFmModel();
		Object it = new ActionDetail<>(this, getSecurityContext(), ui, request,
				httpRequest, httpResponse, httpHeaders, httpParams,
				id.toString());
		model.put("it", it);
		// This is true only after the redirect from the successful POST below.
		model.put("vypisNactenOk", vypisNactenOk);
		model.put("nelzeNacistVypis", nelzeNacistVypis);
		return Response.ok()
				.entity(new Viewable("/evidence/bankovni-ucet/nacteni-vypisu",
						model)).build();
	}

	/**
	 * Nacteni vypisu banky
	 * 
	 * @param id
	 * @param file
	 * @param ui
	 * @param request
	 * @param httpRequest
	 * @param httpResponse
	 * @param httpHeaders
	 * @param httpParams
	 * @param myUriBuilder
	 * @return
	 * @throws WSBusinessException
	 */
	@POST
	@Path("/{id}/nacteni-vypisu")
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	@Produces(MediaType.TEXT_HTML)
	public Object nacteniVypisuPostHtml(@PathParam("id") String id,
			@FormDataParam("file") File file, @Context UriInfo ui,
			@Context Request request,
			@Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders, @Context HttpParams httpParams,
			@Context MyUriBuilder myUriBuilder) throws WSBusinessException {
		try {
			Object instance = getInstanceObject(id, request, uriInfo, false);
			if (instance instanceof PermanentlyMoved) {
				return instance;
			}
			BankovniUcetEvidence evidence = (BankovniUcetEvidence) getEv();
			// kontrola jestli lze nahrat pokud ne tak zobrazi information message
			String nelzeNacistVypis = evidence.lzeNacistVypis((WSIdable) instance,
					getRequestArgs());
			BankovniUcetEvidence.NacteniVypisuInfos nacteniVypisuNeuspesne = null;
			// Load only when the check passed, otherwise nacteniVypisuNeuspesne stays null and the
			// refusal message is shown instead.
			if (nelzeNacistVypis == null) {
				nacteniVypisuNeuspesne = evidence.nactiVypis((WSIdable) instance, file, getRequestArgs());
			}
			// ulozeno
			if (nelzeNacistVypis == null && (nacteniVypisuNeuspesne == null || !nacteniVypisuNeuspesne.hasActualErrors())) {
				// Redirect after post: a 303 to the GET form with ok=true, so reloading the page does
				// not upload the file again. A result of nactiVypis with actual errors falls through
				// to the form below.
				URI uri = myUriBuilder
						.fromPath(
								"/c/{companyId}/{evidenceType}/{id}/nacteni-vypisu")
						.queryParam("ok", true)
						.buildFromEncoded(companyResource.getCompanyId(),
								getEvidenceName(), id);
				return Response.seeOther(uri).build();
			}
			// nelze nahrat zprava v progress baru
			// nebo zobraz chyby pro jednotlive platby
			Map<String, Object> model = newFmModel();
			Object it = new ActionDetail<>(this, getSecurityContext(), ui, request,
					httpRequest, httpResponse, httpHeaders, httpParams,
					id.toString());
			model.put("it", it);
			model.put("nelzeNacistVypis", nelzeNacistVypis);
			model.put("nacteniVypisuNeuspesne", nacteniVypisuNeuspesne);
			return Response.ok()
					.entity(new Viewable("/evidence/bankovni-ucet/nacteni-vypisu",
							model)).build();
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * Nacteni vypisu banky
	 * 
	 * @param file
	 * @param ui
	 * @param request
	 * @param id
	 * @param httpRequest
	 * @param httpResponse
	 * @param httpHeaders
	 * @return
	 * @throws WSBusinessException
	 */
	@POST
	@Path("/{id}/nacteni-vypisu")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object nacteniVypisu(File file, @Context UriInfo ui,
			@Context Request request, @PathParam("id") String id,
			@Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders) throws WSBusinessException {
		try {
			Object instance = getInstanceObject(id, request, uriInfo, false);
			if (instance instanceof PermanentlyMoved) {
				return instance;
			}
			BankovniUcetEvidence evidence = (BankovniUcetEvidence) getEv();
			// kontrola jestli lze nahrat pokud ne tak zobrazi information message
			String nelzeNacistVypis = evidence.lzeNacistVypis((WSIdable) instance,
					getRequestArgs());
			// For XML/JSON clients a refusal becomes 400 with a StatusResponse carrying the message,
			// and nothing is loaded.
			if (nelzeNacistVypis != null) {
				return Response.status(Response.Status.BAD_REQUEST)
						.entity(new StatusResponse(false, nelzeNacistVypis)).build();
			}
			// ulozeno
			BankovniUcetEvidence.NacteniVypisuInfos infos = evidence.nactiVypis((WSIdable) instance, file, getRequestArgs());
			// The format of the result follows the request's negotiated type.
			return getImportResult(infos,
					ImportResultWriter.getJsonOrXmlType(request));
		} finally {
			if (file != null) {
				file.delete();
			}
		}
	}

	/**
	 * @param infos
	 * @param resultType
	 * @return Json nebo xml informace o importu v zavislosti na hlavicce.
	 * @throws WSBusinessException
	 */
	public static Response getImportResult(
			final BankovniUcetEvidence.NacteniVypisuInfos infos,
			MediaType resultType) throws WSBusinessException {
		// Builds one ImportResult per statement plus shared stats. Example: one statement with
		// items created, created, error, and one empty statement without error give created 2,
		// failed 1, skipped 1.
		ImportStats stats = new ImportStats();
		List<ImportResult> results = new ArrayList<>();
		for (final BankovniUcetEvidence.IVypisInfo vypisInfo : infos.getInfos()) {

			ImportResult result = new ImportResult();
			result.setKod(vypisInfo.getCode());

			ImportResultMessage rm = new ImportResultMessage(
					vypisInfo.getMsg());
			// A blank statement message is dropped; errors keep their message code, infos have it
			// cleared.
			if (WSStringUtils.isNotBlank(rm.getMessage())) {
				if (vypisInfo.isActualError()) {
					result.getErrors().add(rm);
				} else {
					rm.clearMessageCode();
					result.getInfos().add(rm);
				}
			}
			// A statement without items is counted once by itself, so it still shows in the stats.
			if (vypisInfo.getPolozkyInfos().isEmpty()) {
				if (vypisInfo.isActualError()) {
					stats.incFailed();
				} else {
					stats.incSkipped();
				}
			}
			// Created wins over error in the stats, but the message is filed by isActualError
			// alone, so a created item with an error counts as created yet its message lands in
			// errors.
			for (final BankovniUcetEvidence.IVypisPolozkaInfo info : vypisInfo.getPolozkyInfos()) {
				// stats
				if (info.isCreated()) {
					stats.incCreated();
				} else if (info.isActualError()) {
					stats.incFailed();
				} else {
					stats.incSkipped();
				}
				// message
				String msg = WSStringUtils.trimToNull(info.getMsg());
				// Whitespace-only item messages were trimmed to null and are skipped.
				if (msg != null) {
					ImportResultMessage itemRm = new ImportResultMessage(msg);
					if (info.isActualError()) {
						result.getErrors().add(itemRm);
					} else {
						itemRm.clearMessageCode();
						result.getInfos().add(itemRm);
					}
				}
			}
			results.add(result);
		}

		try {
			// Success comes from infos.hasActualErrors, not from the stats; on failure the full
			// result body is still sent, with status 400.
			boolean success = !infos.hasActualErrors();
			String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(
					success, results, stats, resultType);
			Response.Status status = success ? Response.Status.OK : Response.Status.BAD_REQUEST;
			return Response.status(status).entity(jsonOrXml).type(resultType)
					.build();
		} catch (Exception e) {
			// Any writer failure is logged and rethrown as WSBusinessException.
			LOG.error(e.getMessage(), e);
			throw new WSBusinessException(e);
		}
	}

	/**
	 * Nacteni vypisu banky
	 * 
	 * @param file
	 * @param ui
	 * @param request
	 * @param id
	 * @param httpRequest
	 * @param httpResponse
	 * @param httpHeaders
	 * @return
	 * @throws WSBusinessException
	 */
	@PUT
	@Path("/{id}/nacteni-vypisu")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object nacteniVypisuPut(File file, @Context UriInfo ui,
			@Context Request request, @PathParam("id") String id,
			@Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders) throws WSBusinessException {
		// PUT behaves exactly like the XML/JSON POST.
		return nacteniVypisu(file, ui, request, id, httpRequest, httpResponse,
				httpHeaders);
	}

	/**
	 * Vytvoreni prikazu k inkasu
	 * 
	 * @param request
	 * @param headers
	 * @param uriInfo
	 * @param id
	 * @param splatnostStr
	 *            datum splatnosti, default: zitra
	 * @param datVystOdStr
	 *            Pokud neni vyplnen, neberu v uvahu datum vystaveni (od)
	 * @param datVystDoStr
	 *            Pokud neni vyplnen, pouziju dnesni datum
	 * @return
	 * @throws WSBusinessException
	 */
	@POST
	@Path("/{id}/prikaz-k-inkasu")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object prikazInkaso(@Context Request request,
			@Context HttpHeaders headers, @Context UriInfo uriInfo,
			@PathParam("id") String id,
			@QueryParam("splatnost") String splatnostStr,
			@QueryParam("datVystOd") String datVystOdStr,
			@QueryParam("datVystDo") String datVystDoStr)
			throws WSBusinessException {
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}

		BankovniUcetEvidence evidence = (BankovniUcetEvidence) getEv();
		// Dates use xsd:date syntax; an unparsable value throws IllegalArgumentException from
		// DatatypeConverter. Due date defaults to tomorrow.
		Calendar splatnost = splatnostStr != null ? DatatypeConverter
				.parseDate(splatnostStr) : WSCalendarUtil.getRelativeCalendar(1);
		// No lower issue-date bound when absent; the upper bound defaults to now.
		Calendar datVystOd = datVystOdStr != null ? DatatypeConverter
				.parseDate(datVystOdStr) : null;
		Calendar datVystDo = datVystDoStr != null ? DatatypeConverter
				.parseDate(datVystDoStr) : new GregorianCalendar();

		WSIdable prikaz = evidence.vytvorPrikaz((WSIdable) instance, true,
				splatnost, datVystOd, datVystDo, requestArgs.getRequestContext());

		// Nothing was created: 200 with no body and no Location.
		if (prikaz == null) {
			return Response.ok().build();
		}

		// Concatenated straight after the base URI, so the link is only well-formed when that URI
		// ends with a slash; the URL suffix keeps the request's format on the new link.
		String prikazUrl = uriInfo.getBaseUri() + "c/" + getCompanyId() + "/"
				+ EvidenceType.PRIKAZ_K_INKASU.getPath() + "/" + prikaz.getId()
				+ requestArgs.getUrlSuffix();
		return Response.created(URI.create(prikazUrl)).build();
	}

	@PUT
	@Path("/{id}/prikaz-k-inkasu")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object prikazInkasoPut(@Context Request request,
			@Context HttpHeaders headers, @Context UriInfo uriInfo,
			@PathParam("id") String id,
			@QueryParam("splatnost") String splatnostStr,
			@QueryParam("datVystOd") String datVystOdStr,
			@QueryParam("datVystDo") String datVystDoStr)
			throws WSBusinessException {

		return prikazInkaso(request, headers, uriInfo, id, splatnostStr,
				datVystOdStr, datVystDoStr);
	}

	/**
	 * Aktivace free banking FinBricks
	 *
	 * @param request HTTP request
	 * @param uriInfo URI info
	 * @param id ID
	 * @param callbackUrl Adresa zpetneho volani
	 * @param scope rozsah (AISP_PISP nebo AISP)
	 * @return aktivacni URL
	 * @throws Exception Exception
	 */
	@POST
	@Path("/{id}/aktivace-finbricks")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object aktivaceFinbricksPost(@Context Request request, @Context UriInfo uriInfo, @PathParam("id") String id,
			@QueryParam("callbackUrl") String callbackUrl, @QueryParam("scope") String scope) throws Exception {
		// Here POST delegates to PUT, the reverse of the other pairs in this class.
		return aktivaceFinbricksPut(request, uriInfo, id, callbackUrl, scope);
	}

	/**
	 * Aktivace free banking FinBricks
	 *
	 * @param request HTTP request
	 * @param uriInfo URI info
	 * @param id ID
	 * @param callbackUrl Adresa zpetneho volani
	 * @param scope rozsah (AISP_PISP nebo AISP)
	 * @return aktivacni URL
	 * @throws Exception Exception
	 */
	@PUT
	@Path("/{id}/aktivace-finbricks")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object aktivaceFinbricksPut(@Context Request request, @Context UriInfo uriInfo, @PathParam("id") String id,
			@QueryParam("callbackUrl") String callbackUrl, @QueryParam("scope") String scope) throws Exception {
		// Scope is checked before the record lookup, so a bad scope fails without loading
		// anything. It is matched case-insensitively and passed on upper-cased.
		checkScopeParam(scope);
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		BankovniUcetEvidence evidence = (BankovniUcetEvidence) getEv();
		String aktivacniUrl = evidence.aktivacniUrl((WSIdable) instance, getRequestContext(), callbackUrl,
				WSStringUtils.toUpperCase(scope));
		UrlResponse urlResponse = new UrlResponse();
		urlResponse.setUrl(aktivacniUrl);
		urlResponse.setSuccess(true);
		return Response.ok(urlResponse).build();
	}

	/**
	 * Overeni a aktualizace platnosti z free banking FinBricks
	 *
	 * @param request HTTP request
	 * @param uriInfo URI info
	 * @param id id
	 * @param scope rozsah (AISP_PISP nebo AISP)
	 * @return stavovy kod
	 * @throws Exception Exception
	 */
	@POST
	@Path("/{id}/platnost-finbricks")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object platnostFinbricksPost(@Context Request request, @Context UriInfo uriInfo, @PathParam("id") String id,
			@QueryParam("scope") String scope) throws Exception {
		return platnostFinbricksPut(request, uriInfo, id, scope);
	}

	/**
	 * Overeni a aktualizace platnosti z free banking FinBricks
	 *
	 * @param request HTTP request
	 * @param uriInfo URI info
	 * @param id id
	 * @param scope rozsah (AISP_PISP nebo AISP)
	 * @return stavovy kod
	 * @throws Exception Exception
	 */
	@PUT
	@Path("/{id}/platnost-finbricks")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object platnostFinbricksPut(@Context Request request, @Context UriInfo uriInfo, @PathParam("id") String id,
			@QueryParam("scope") String scope) throws Exception {
		checkScopeParam(scope);
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		BankovniUcetEvidence evidence = (BankovniUcetEvidence) getEv();
		evidence.platnostFinbricks((WSIdable) instance, getRequestContext(), WSStringUtils.toUpperCase(scope));
		return Response.ok().build();
	}

	/**
	 * Deaktivuje free banking FinBricks
	 *
	 * @param request HTTP request
	 * @param uriInfo URI info
	 * @param id ID
	 * @param scope rozsah (AISP_PISP nebo AISP)
	 * @return stavovy kod
	 * @throws Exception Exception
	 */
	@POST
	@Path("/{id}/deaktivace-finbricks")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object deaktivaceFinbricksPost(@Context Request request, @Context UriInfo uriInfo,
			@PathParam("id") String id, @QueryParam("scope") String scope) throws Exception {
		return deaktivaceFinbricksPut(request, uriInfo, id, scope);
	}

	/**
	 * Deaktivuje free banking FinBricks
	 *
	 * @param request HTTP request
	 * @param uriInfo URI info
	 * @param id ID
	 * @param scope rozsah (AISP_PISP nebo AISP)
	 * @return stavovy kod
	 * @throws Exception Exception
	 */
	@PUT
	@Path("/{id}/deaktivace-finbricks")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object deaktivaceFinbricksPut(@Context Request request, @Context UriInfo uriInfo,
			@PathParam("id") String id, @QueryParam("scope") String scope) throws Exception {
		checkScopeParam(scope);
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		BankovniUcetEvidence evidence = (BankovniUcetEvidence) getEv();
		evidence.deaktivovatFinbricks((WSIdable) instance, getRequestContext(), WSStringUtils.toUpperCase(scope));
		return Response.ok().build();
	}

	private void checkScopeParam(String scope) {
		// Only AISP_PISP and AISP are accepted, in any letter case; anything else fails with the
		// allowed values listed.
		if (Stream.of("AISP_PISP", "AISP").noneMatch(p -> p.equals(WSStringUtils.toUpperCase(scope)))) {
			throw new UnsupportedParameterValueException("scope",
					"AISP_PISP", "AISP");
		}
	}

	private void checkActionParam(String action) {
		// Unlike scope, the action must match exactly, including case.
		String[] possibleActions = new String[]{"activate", "deactivate", "pause", "unpause", "status", "config",
				"flexi-status", "broken", "fixed"};
		if (Stream.of(possibleActions).noneMatch(p -> p.equals(action))) {
			throw new UnsupportedParameterValueException("action",
					(Object[]) possibleActions);
		}
	}

	/**
	 * Zpracovani akce Dativery.
	 * @param request HTTPRequest
	 * @param httpContext http context
	 * @param uriInfo URI info
	 * @param id id
	 * @param action akce
	 * @param myUriBuilder URI builder
	 * @return stavovy kod
	 */
	@POST
	@Path("/{id}/dativery")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object dativeryPost(@Context Request request, @Context HttpContext httpContext, @Context UriInfo uriInfo,
			@PathParam("id") String id, @QueryParam("action") String action, @Context MyUriBuilder myUriBuilder)
			throws Exception {
		return dativery(request, uriInfo, id, action, httpContext, myUriBuilder);
	}

	/**
	 * Zpracovani akce Dativery.
	 * @param request HTTPRequest
	 * @param httpContext http context
	 * @param uriInfo URI info
	 * @param id id
	 * @param action akce
	 * @param myUriBuilder URI builder
	 * @return stavovy kod
	 */
	@PUT
	@Path("/{id}/dativery")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object dativeryPut(@Context Request request, @Context HttpContext httpContext, @Context UriInfo uriInfo,
			@PathParam("id") String id, @QueryParam("action") String action, @Context MyUriBuilder myUriBuilder)
			throws Exception {
		return dativery(request, uriInfo, id, action, httpContext, myUriBuilder);
	}

	private Object dativery(Request request, UriInfo uriInfo, String id,
			String action, HttpContext httpContext,
			MyUriBuilder myUriBuilder) throws Exception {
		checkActionParam(action);
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		AddonBrokenRequest addonBrokenRequest = null;
		// Only the broken action reads a request body; all other actions pass null.
		if ("broken".equals(action)) {
			HttpRequestContext requestContext = httpContext.getRequest();
			addonBrokenRequest = requestContext.getEntity(AddonBrokenRequest.class);
		}
		BankovniUcetEvidence evidence = (BankovniUcetEvidence) getEv();
		// Base address of the current company, handed to processDativery.
		String serverUrl = myUriBuilder.fromPath("c/{companyId}").build(getCompanyId()).toString();
		Object response = evidence.processDativery((WSIdable) instance, getRequestContext(), action, serverUrl,
				addonBrokenRequest);
		// A null result gives an empty 200.
		return response == null ? Response.ok().build() : Response.ok(response).build();
	}
}
