/*
 * Adds invoice-generation and valorizuj-smlouvy endpoints to the generic evidence resource for
 * SmlouvaEvidence. Generation works for one record at /{id}/generovani-faktur or for all records
 * at /generovani-faktur, in two styles. The HTML style shows a form on GET. Its POST runs
 * generation with today's date and then either re-renders the form with errors or redirects back
 * to the form with the generated count. The XML/JSON style takes an optional datumGenerovani on
 * PUT or POST and returns the result through convert. The valorizuj-smlouvy bodies, XML or JSON,
 * all end up in one XML unmarshalling path.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.api.ListParameters;
import cz.talretro.api.SmlouvaEvidence;
import cz.talretro.api.SmlouvaEvidence.GenerovaniFakturResult;
import cz.talretro.api.actions.ValorizujSmlouvy;
import cz.talretro.net.server.action.ActionDetail;
import cz.talretro.net.server.action.ActionList;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.OperationResultInfo;
import cz.talretro.net.server.services.data.OperationResultResponse;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSFromJSON;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.vo.WSIdable;

import java.io.InputStream;
import java.net.URI;
import java.time.LocalDate;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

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
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

@ImplicitProduces(MediaType.TEXT_HTML)
public class SmlouvaEvidenceResource extends EvidenceResource<SmlouvaEvidence>
{

	/**
	 * Turns a GenerovaniFakturResult into an OperationResultResponse. Each id from
	 * getVygenerovanoIds becomes a link path, and the success level depends on which of getOk and
	 * getErrors are non-null: only ok gives ok, both give partial, only errors gives failed, and
	 * neither gives unknown.
	 */
	private OperationResultResponse convert(GenerovaniFakturResult result)
	{
		String operation = "Generování faktur";
		// The generated records belong to a different evidence than this one: a SMLOUVA resource
		// links to FAKTURA_OUT, and any other evidence type links to FAKTURA_IN.
		EvidenceType invoiceType = getEvidenceType() == EvidenceType.SMLOUVA ? EvidenceType.FAKTURA_OUT
				: EvidenceType.FAKTURA_IN;
		String path = ApiHelper
				.getEvidenceUrl(companyResource.getCompanyId(), invoiceType);
		// buildFromEncoded fills {id} without re-encoding it. For example, id 42 yields path +
		// "/42".
		UriBuilder uriBuilder = myUriBuilder.fromPath(path + "/{id}");

		// Only the path part of each built URI is kept, so the links carry no scheme or host. The
		// list is filled in every outcome, including failed and unknown.
		List<OperationResultInfo> results = result.getVygenerovanoIds().stream()
				.map(uriBuilder::buildFromEncoded).map(URI::getPath)
				.map(OperationResultInfo::new).collect(Collectors.toList());

		if (result.getOk() != null) {
			if (result.getErrors() == null) {
				return new OperationResultResponse(operation,
						OperationResultResponse.OperationSuccess.ok, results,
						Collections.singletonList(result.getOk()), null);
			}
			else {
				return new OperationResultResponse(operation,
						OperationResultResponse.OperationSuccess.partial, results,
						Collections.singletonList(result.getOk()), result.getErrors());
			}
		}
		else {
			if (result.getErrors() != null) {
				return new OperationResultResponse(operation,
						OperationResultResponse.OperationSuccess.failed, results, null,
						result.getErrors());
			}
			else {
				// Neither a message nor errors came back; any generated ids are still reported in
				// results.
				return new OperationResultResponse(operation,
						OperationResultResponse.OperationSuccess.unknown, results, null,
						null);
			}
		}
	}

	/**
	 * Shows the form for one record. The ok query parameter is the count placed there by the
	 * redirect in generovaniFakturPostHtml, so it is null on a first visit.
	 */
	@GET
	@Path("/{id}/generovani-faktur")
	@Produces(MediaType.TEXT_HTML)
	public Object generovaniFakturGetHtml(@PathParam("id") String id,
			@QueryParam("ok") String vygenerovanoFaktur, @Context UriInfo ui,
			@Context Request request, @Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders, @Context HttpParams httpParams)
			throws WSBusinessException
	{
		Map<String, Object> model = newFmModel();
		// The template reads the request context through the ActionDetail under key "it", the same
		// way as in the error branch of the POST handler.
		ActionDetail it = new ActionDetail(this, getSecurityContext(), ui, request,
				httpRequest, httpResponse, httpHeaders, httpParams, id);
		model.put("it", it);
		model.put("vygenerovanoFaktur", vygenerovanoFaktur);
		return Response
				.ok()
				.entity(new Viewable("/evidence/smlouva/generovani-faktur", model))
				.build();
	}

	/**
	 * Generates for one record with today's date. The instance is looked up first, so a record
	 * that has moved returns its PermanentlyMoved response and nothing is generated.
	 */
	@POST
	@Path("/{id}/generovani-faktur")
	@Produces(MediaType.TEXT_HTML)
	public Object generovaniFakturPostHtml(@PathParam("id") String id,
			@Context UriInfo ui, @Context Request request,
			@Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders, @Context HttpParams httpParams,
			@Context MyUriBuilder myUriBuilder) throws WSBusinessException
	{
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}

		SmlouvaEvidence evidence = getEv();
		GenerovaniFakturResult result = evidence.generujFaktury(
				((WSIdable) instance).getId(), LocalDate.now(), getRequestArgs());

		// If there are any errors, the same view is rendered directly with the whole result, so
		// the template can show errors next to what was created. No redirect happens in this case.
		if (result.getErrors() != null) {
			Map<String, Object> model = newFmModel();
			ActionDetail it = new ActionDetail(this, getSecurityContext(), ui, request,
					httpRequest, httpResponse, httpHeaders, httpParams, id);
			model.put("it", it);
			model.put("generovaniFakturResult", result);
			return Response
					.ok()
					.entity(new Viewable("/evidence/smlouva/generovani-faktur", model))
					.build();
		}
		else {
			// On success the handler redirects with 303 to the GET form, so reloading the page
			// does not generate again. For example, three generated invoices give
			// .../{id}/generovani-faktur?ok=3.
			URI uri = myUriBuilder
					.fromPath(
							"/c/{companyId}/{evidenceType}/{id}/generovani-faktur")
					.queryParam("ok", result.getVygenerovanoPocet())
					.buildFromEncoded(companyResource.getCompanyId(), getEvidenceName(),
							id);
			return Response.seeOther(uri).build();
		}
	}

	/**
	 * Machine-format variant that returns the OperationResultResponse from convert. parseLocalDate
	 * receives the raw datumGenerovani string together with LocalDate::now as a supplier of the
	 * current date.
	 */
	@PUT
	@Path("/{id}/generovani-faktur")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object generovaniFaktur(@PathParam("id") String id,
			@QueryParam("datumGenerovani") String datumGenerovani,
			@Context Request request) throws WSBusinessException
	{
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}

		final LocalDate datGener = WSCalendarUtil.parseLocalDate(datumGenerovani,
				LocalDate::now);
		SmlouvaEvidence evidence = getEv();
		GenerovaniFakturResult result = evidence.generujFaktury(
				((WSIdable) instance).getId(), datGener, getRequestArgs());
		return convert(result);
	}

	@POST
	@Path("/{id}/generovani-faktur")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object generovaniFakturPost(@PathParam("id") String id,
			@QueryParam("datumGenerovani") String datumGenerovani,
			@Context Request request) throws WSBusinessException
	{
		// POST delegates to the PUT handler, so both verbs behave identically.
		return generovaniFaktur(id, datumGenerovani, request);
	}

	/**
	 * Same form as the single-record GET, but the template gets an ActionList built with an empty
	 * ListParameters instead of an ActionDetail for one id.
	 */
	@GET
	@Path("/generovani-faktur")
	@Produces(MediaType.TEXT_HTML)
	public Object generovaniFakturProVsechnySmlouvyGetHtml(
			@QueryParam("ok") String vygenerovanoFaktur, @Context UriInfo ui,
			@Context Request request, @Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders, @Context HttpParams httpParams)
			throws WSBusinessException
	{
		Map<String, Object> model = newFmModel();
		ActionList it = new ActionList(this, getSecurityContext(), ui, request,
				httpRequest, httpResponse, httpHeaders, httpParams,
				new ListParameters(), null, 0L);
		model.put("it", it);
		model.put("vygenerovanoFaktur", vygenerovanoFaktur);
		return Response
				.ok()
				.entity(new Viewable("/evidence/smlouva/generovani-faktur", model))
				.build();
	}

	/**
	 * Same error-or-redirect flow as the single-record POST, but it calls
	 * generujFakturyProVsechnySmlouvy, and the redirect target has no {id} segment.
	 */
	@POST
	@Path("/generovani-faktur")
	@Produces(MediaType.TEXT_HTML)
	public Object generovaniFakturProVsechnySmlouvyPostHtml(@Context UriInfo ui,
			@Context Request request, @Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders, @Context HttpParams httpParams,
			@Context MyUriBuilder myUriBuilder) throws WSBusinessException
	{
		SmlouvaEvidence evidence = getEv();
		GenerovaniFakturResult result = evidence
				.generujFakturyProVsechnySmlouvy(LocalDate.now(), getRequestArgs());

		if (result.getErrors() != null) {
			Map<String, Object> model = newFmModel();
			ActionList it = new ActionList(this, getSecurityContext(), ui, request,
					httpRequest, httpResponse, httpHeaders, httpParams,
					new ListParameters(), null, 0L);
			model.put("it", it);
			model.put("generovaniFakturResult", result);
			return Response
					.ok()
					.entity(new Viewable("/evidence/smlouva/generovani-faktur", model))
					.build();
		}
		else {
			URI uri = myUriBuilder
					.fromPath("/c/{companyId}/{evidenceType}/generovani-faktur")
					.queryParam("ok", result.getVygenerovanoPocet())
					.buildFromEncoded(companyResource.getCompanyId(), getEvidenceName());
			return Response.seeOther(uri).build();
		}
	}

	/**
	 * Runs generation for every record through generujFakturyProVsechnySmlouvy. The date is parsed
	 * the same way as in generovaniFaktur, and the result is converted the same way.
	 */
	@PUT
	@Path("/generovani-faktur")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object generovaniFakturProVsechnySmlouvy(@PathParam("id") String id,
			@QueryParam("datumGenerovani") String datumGenerovani,
			@Context Request request) throws WSBusinessException
	{
		SmlouvaEvidence evidence = getEv();
		final LocalDate datGener = WSCalendarUtil.parseLocalDate(datumGenerovani,
				LocalDate::now);
		GenerovaniFakturResult result = evidence.generujFakturyProVsechnySmlouvy(
				datGener, getRequestArgs());
		return convert(result);
	}

	@POST
	@Path("/generovani-faktur")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object generovaniFakturProVsechnySmlouvyPost(@PathParam("id") String id,
			@QueryParam("datumGenerovani") String datumGenerovani,
			@Context Request request) throws WSBusinessException
	{
		// POST delegates to the PUT handler for all records.
		return generovaniFakturProVsechnySmlouvy(id, datumGenerovani, request);
	}

	/**
	 * The XML body is unmarshalled into ValorizujSmlouvy. The value returned by valorizujSmlouvy
	 * is stored as the updated count of an ImportStats, and buildResponse returns that count with
	 * an empty ImportResult.
	 */
	@POST
	@Path("/valorizuj-smlouvy")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	public Response valorizujSmlouvyXml(InputStream data, @Context Request request)
			throws WSBusinessException
	{
		ValorizujSmlouvy actionProps = WSXMLLoader.unmarshal(data,
				ValorizujSmlouvy.class);
		ImportStats stats = new ImportStats();
		stats.setUpdated(getEvidence().valorizujSmlouvy(actionProps,
				getRequestContext()));
		return buildResponse(request, new ImportResult(), stats);
	}

	@PUT
	@Path("/valorizuj-smlouvy")
	@Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	public Response valorizujSmlouvyXmlPut(InputStream data, @Context Request request)
			throws WSBusinessException
	{
		// PUT with an XML body is handled exactly like POST.
		return valorizujSmlouvyXml(data, request);
	}

	@POST
	@Path("/valorizuj-smlouvy")
	@Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
	public Response valorizujSmlouvyJson(byte[] data, @Context Request request)
			throws WSBusinessException
	{
		// JSON bodies are first converted to an XML stream, so JSON and XML input share a single
		// unmarshalling path into ValorizujSmlouvy.
		return valorizujSmlouvyXml(WSFromJSON.fromJsonToXmlStream(data), request);
	}

	@PUT
	@Path("/valorizuj-smlouvy")
	@Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
	public Response valorizujSmlouvyJsonPut(byte[] data, @Context Request request)
			throws WSBusinessException
	{
		return valorizujSmlouvyXml(WSFromJSON.fromJsonToXmlStream(data), request);
	}
}
