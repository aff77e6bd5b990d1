/*
 * REST resource over AdresarEvidence that adds vcard output and a toolbar action in new or edit
 * views. It also adds endpoints for lookup by caller number, a record summary, bulk refresh with
 * import statistics, a pass-through GET to a URL the evidence composes, and company loading from
 * streamed XML. Each endpoint hands the work to getEvidence() with getRequestArgs() and shapes
 * only the HTTP response.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.AdresarEvidence;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.ImportResultsStats;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.RequestArgs;
import cz.talretro.net.server.freemarker.LangMethod;
import cz.talretro.net.server.services.AbstractResource;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.WebDavAdapter;
import cz.talretro.net.server.services.WebDavAdresarAdapter;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.data.ToolBarDescriptor;
import cz.talretro.net.server.services.data.ToolBarDescriptors;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.stapler.export.XMLStreamReaderWrapperImpl;
import cz.talretro.util.HttpUtils;
import cz.talretro.vo.SouhrnInfo;
import cz.talretro.vo.WSCiselnikAPI;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WebDavObj;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.core.Variant;
import javax.xml.stream.XMLStreamException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces(MediaType.TEXT_HTML)
public class AdresarEvidenceResource extends EvidenceResource<AdresarEvidence> {
	private final static Logger LOG = LoggerFactory.getLogger(AdresarEvidenceResource.class);

	@Override
	public Collection<DataType> getSupportedFormats() throws WSBusinessException {
		// Adds vcard to the inherited formats only when haveData() is true.
		Collection<DataType> sf = super.getSupportedFormats();
		if (haveData()) {
			sf.add(DataType.vcard);
		}
		return sf;
	}

	@Override
	public ToolBarDescriptors getToolBars(Object instance) throws WSBusinessException {
		ToolBarDescriptors toolbars = super.getToolBars(instance);
		// Only the matrix parameters of the last path segment count. A path ending in 123;edit
		// gets the extra toolbar entry, while ;edit on an earlier segment does not.
		MultivaluedMap<String, String> lastSegmentMatrixParams = uriInfo.getPathSegments().get(uriInfo.getPathSegments().size() - 1).getMatrixParameters();
		if (lastSegmentMatrixParams.getFirst("new") != null || lastSegmentMatrixParams.getFirst("edit") != null) {
			BundleAccessor ba = getEv().getBundleAccesor(getUserContext().getLangCode());
			// The entry is JavaScript-only, marked as a service action, hidden on mobile, and
			// valid with or without a selected record.
			toolbars.getList().add(new ToolBarDescriptor(
					"aktualizace-z-internetu",
					ba.getDialogTitle("adresarAktInternetTitle"),
					ActionMakesSense.WITH_OR_WITHOUT_INSTANCE,
					true, null, "", "", false).withJavascriptOnly(true)
					.withIsService(ActionDescriptorIsService.YES)
					.withNoMobile(true));

		}
		return toolbars;
	}

	@GET
	@Path("/cnam")
	@Produces({ MediaType.TEXT_PLAIN, MediaType.TEXT_HTML })
	public Response getCNam(
			@QueryParam("cnam") String cnam,
			@QueryParam("prefix") String prefix,
			@Context Request request
	) throws WSBusinessException {
		Variant v = request.selectVariant(Variant.VariantListBuilder.newInstance().mediaTypes(MediaType.TEXT_PLAIN_TYPE).add().build());
		// Missing parameters become empty strings, so the replacements below never see null.
		if(prefix == null) prefix = "";
		if(cnam == null) cnam = "";
		// The prefix turns + into 00 and drops spaces, so '+420 ' becomes '00420'. The number
		// loses spaces, dashes and slashes, so '602 123-456' becomes '602123456'. Backslashes and
		// single quotes are escaped in both because each value is placed inside single-quoted
		// literals in the filter.
		prefix = prefix.replace("+", "00").replace(" ", "").replace("\\", "\\\\").replace("'", "\\'");
		cnam = cnam.replace("\\", "\\\\").replace("'", "\\'").replace(" ", "").replace("-", "").replace("/", "");
		StringBuilder filterRules = new StringBuilder();
		// A record matches when either its mobil or its tel field, run through fixPhoneNumber with
		// the same prefix, equals the caller number treated the same way.
		filterRules.append("fixPhoneNumber(mobil, '" + prefix + "') = fixPhoneNumber('" + cnam + "', '" + prefix + "')");
		filterRules.append(" or ");
		filterRules.append("fixPhoneNumber(tel, '" + prefix + "') = fixPhoneNumber('" + cnam + "', '" + prefix + "')");
		ParametersHolder ph = new ParametersHolder();
		((ListParameters)ph.getParameter(ListParameters.class)).setFilterRules(filterRules.toString());
		// The listing is called with 0 and 20 as its two range arguments and with the composed
		// filter set on the ListParameters.
		Collection<WSCiselnikAPI> list = getEvidence().list(getRequestArgs(), 0l, 20l, DataType.object, ph);
		StringBuilder result = new StringBuilder();
		// Each match adds one line of the form 'cnam: nazev' using the normalized number, e.g.
		// '602123456: Example'. With no match the body is empty, but the status is still 200.
		for(WSCiselnikAPI adresar : list) {
			result.append(cnam).append(": ").append(adresar.getNazev()).append("\n");
		}
		return Response.ok().entity(result.toString()).variant(v).build();
	}

	public SouhrnInfo getSouhrnInfo(WSCiselnikAPI adresar) {
		// Helper that is not an endpoint: returns the evidence's summary for the given
		// WSCiselnikAPI record under the current request arguments.
		return getEvidence().getSouhrnInfo(getRequestArgs(), adresar);
	}


	@GET
	@Path("{id}/summary")
	public SouhrnInfo.SouhrnInfoWrapper getSummary(final @Context UriInfo uriInfo, final @Context Request request, final @PathParam("id") String id) {
		// The method declares no checked exception, so a WSBusinessException from the lookup or
		// the summary is rethrown wrapped in a RuntimeException.
		try {
			final Object parent = getInstanceObject(id, request, uriInfo, true);
			final SouhrnInfo.SouhrnInfoWrapper wrapper = new SouhrnInfo.SouhrnInfoWrapper();
			wrapper.setInfo(getEvidence().getSouhrnInfo(getRequestArgs(), parent));
			return wrapper;
		} catch (WSBusinessException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public WebDavAdapter<WebDavObj> initWebDav(AbstractResource<WebDavObj> par) {
		// The WebDAV adapter gets a LangMethod bound to the current user context, with null as its
		// second argument.
		return new WebDavAdresarAdapter<>(par, new LangMethod(getUserContext(), null));
	}

	@GET
	@Path("/aktualizovat-vse")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response aktualizovatVse(@Context Request request) throws WSBusinessException {
		return aktualizovatVse(request, null);
	}

	@GET
	@Path("/{filter}/aktualizovat-vse")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response aktualizovatVse(@Context Request request, @PathParam("filter") String filter) throws WSBusinessException {
		ImportResultsStats irs = getEvidence().aktualizovatVse(getRequestArgs(), filter);
		// ImportResultWriter picks JSON or XML for the body from the request, and the same type is
		// set on the response.
		MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
		String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, irs, resultType);
		return Response.ok().entity(jsonOrXml).type(resultType).build();
	}

	@GET
	@Path("{id}/roger")
	@Produces(MediaType.APPLICATION_JSON)
	public Object roger(@Context Request request, @PathParam("id") final String id) throws WSBusinessException {
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		// Builds the target URL from the record, cast to WSIdable, logs it, and performs a plain
		// GET.
		String url = getEvidence().composeUrlForRoger(getRequestArgs(), (WSIdable) instance);
		LOG.info("GET {}", url);
		HttpGet get = new HttpGet(url);
		try (CloseableHttpClient client = HttpUtils.createClient(); CloseableHttpResponse response = client.execute(get)) {
			// An absent entity yields an empty body. Otherwise the bytes are decoded as UTF-8
			// whatever charset the remote side declares. The remote status code is passed through
			// unchanged.
			String responseBody = response.getEntity() == null ? "" : new String(EntityUtils.toByteArray(response.getEntity()), StandardCharsets.UTF_8);
			return Response.status(response.getStatusLine().getStatusCode()).entity(responseBody).type(MediaType.APPLICATION_JSON).build();
		} catch (IOException e) {
			throw new WSBusinessException(e.getMessage(), e);
		}
	}

	@PUT
	@Path("/load-companies")
	@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
	public Response updateCompanies(
			final InputStream xmlStream,
			@QueryParam("batchSize") Integer batchSize,
			@QueryParam("cancel") boolean cancel
	) throws XMLStreamException, WSBusinessException {
		// Without batchSize the batch size is 10000; without cancel the primitive flag is false.
		final int batchSizeLocal = batchSize != null ? batchSize : 10000;
		try (XMLStreamReaderWrapperImpl reader = new XMLStreamReaderWrapperImpl(xmlStream)) {
			RequestArgs requestArgs = getRequestArgs();
			List<String> countriesNotIdentified = getEvidence().updateCompanies(reader, batchSizeLocal, cancel, requestArgs);
			// The update has already returned when this check runs, so the 400 only reports
			// unmatched countries. For example, [A, B] gives 'Countries of some subjects have not
			// been identified: [A, B]'.
			if (countriesNotIdentified.isEmpty()) {
				return Response.ok().build();
			} else {
				String countriesList = String.join(", ", countriesNotIdentified);
				String responseMessage = String.format("Countries of some subjects have not been identified: [%s]", countriesList);
				return Response.status(Response.Status.BAD_REQUEST).entity(responseMessage).build();
			}
		}
	}

}
