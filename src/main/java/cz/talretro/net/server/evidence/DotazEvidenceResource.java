/*
 * Serves stored queries (dotaz) as callable endpoints. The call handler resolves the query record
 * and has DotazEvidence run it with the request's HTTP parameters. It then builds the inherited
 * list action and lets it produce the response in the negotiated format. The POST variants take
 * extra parameters from a JSON or XML body, or from none, and copy them into httpParams before
 * delegating to call. The mail endpoints pass the query id and an output format, taken from the
 * path or from the original URL suffix, to sendApiCallResultByMail and answer with a fixed JSON
 * success body. updateParameters makes full detail the default for this resource.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.DotazEvidence;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.net.server.action.ActionTool;
import cz.talretro.net.server.action.RestActionHelper;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.MyUriConnegFilter;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.vo.WSIdable;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@ImplicitProduces(value = "text/html")
public class DotazEvidenceResource extends EvidenceResource<DotazEvidence> {
	private static final Logger LOG = LoggerFactory.getLogger(DotazEvidenceResource.class);
	/**
	 * Suffix after the query id shared by the GET and the three POST call mappings.
	 */
	public static final String CALL_PATH = "/call";

	/**
	 * Zavola zadany dotaz a rovnou jeho vysledek posle jako aktualni
	 * odpoved. Cili dotaz je odecten a hned poslan.
	 *
	 * @param id identifikator dotazu, ktery se ma vykonat.
	 * @return vysledek zadaneho dotazu.
	 * @throws WSBusinessException chyba v provadeni dotazu.
	 */
	@GET
	@Path("/{id}" + CALL_PATH)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript", "application/ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/csv", "application/dbf"})
	public Object call(@PathParam("id") String id,
	                   @Context Request request,
	                   @Context UriInfo ui,
	                   @Context HttpServletRequest http_request,
	                   @Context HttpServletResponse http_response,
	                   @Context HttpHeaders http_headers,
	                   @Context HttpParams httpParams) throws WSBusinessException {
		// A moved query is returned unchanged instead of being executed.
		Object instance = this.getInstanceObject(id, request, ui, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		DotazEvidence evidence = this.getEv();
		// The query runs first, then the inherited list action is built with an empty path
		// argument and handles the request, so the response is produced in the same call as the
		// execution.
		evidence.zavolatDotaz((WSIdable)instance, httpParams, this.getRequestArgs());
		// The cast assumes the inherited list returns a RestActionHelper for this resource.
		RestActionHelper list = (RestActionHelper)this.list(ui, request, "", http_request, http_response, http_headers, httpParams);
		return list.handle(request);
	}

	@GET
	@Path("/{id}/odeslat-mailem.{format}")
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript", "application/ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/csv", "application/dbf"})
	public Object sendResultByMailWithFormat(@PathParam("id") String id, @PathParam("format") String format, @Context HttpParams httpParams) throws WSBusinessException {
		return doSendResultByMail(id, format, httpParams);
	}

	@GET
	@Path("/{id}/odeslat-mailem")
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript", "application/ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/csv", "application/dbf"})
	public Object sendResultByMail(@PathParam("id") String id, @Context HttpParams httpParams) throws WSBusinessException {
		// This mapping has no {format} path parameter, so the format is recovered from the
		// original request path kept by MyUriConnegFilter.
		String format = extractFormatFromOriginalPath();
		return doSendResultByMail(id, format, httpParams);
	}

	@POST
	@Path("/{id}/odeslat-mailem.{format}")
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript", "application/ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/csv", "application/dbf"})
	public Object sendResultByMailPostWithFormat(@PathParam("id") String id, @PathParam("format") String format, @Context HttpParams httpParams) throws WSBusinessException {
		return doSendResultByMail(id, format, httpParams);
	}

	@POST
	@Path("/{id}/odeslat-mailem")
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript", "application/ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/csv", "application/dbf"})
	public Object sendResultByMailPost(@PathParam("id") String id, @Context HttpParams httpParams) throws WSBusinessException {
		String format = extractFormatFromOriginalPath();
		return doSendResultByMail(id, format, httpParams);
	}

	/**
	 * The format string is parsed before sending; the reply is always the literal {"success":true}
	 * typed as JSON, whatever format was asked for.
	 */
	private Object doSendResultByMail(String id, String format, HttpParams httpParams) throws WSBusinessException {
		getEv().sendApiCallResultByMail(id, parseDataType(format), httpParams, getRequestArgs());
		return Response.ok("{\"success\":true}").type("application/json").build();
	}

	/**
	 * Takes the text after the last dot, but only if that dot lies after the last slash, and cuts
	 * it at the first '?'. For example, /7/odeslat-mailem.csv?x=1 gives "csv". A path like
	 * /a.b/odeslat-mailem has its last dot before the last slash, so it throws.
	 */
	private String extractFormatFromOriginalPath() throws WSBusinessException {
		String originalPath = MyUriConnegFilter.getOriginalPath();
		int dotIndex = originalPath.lastIndexOf('.');

		if ((dotIndex != -1) && (dotIndex >= originalPath.lastIndexOf('/'))) {
			return originalPath.substring(dotIndex + 1).split("\\?")[0];
		}

		throw new WSBusinessException("Format suffix is required in URL (e.g., odeslat-mailem.xml).");
	}

	private DataType parseDataType(String format) throws WSBusinessException {
		try {
			// Lower-casing lets any letter case match the lower-case constants, so "PEPPOL" gives
			// DataType.peppol; an unknown name becomes a business error carrying the original
			// text.
			return DataType.valueOf(StringUtils.lowerCase(format));
		} catch (IllegalArgumentException ex) {
			throw new WSBusinessException("Unsupported output format: " + format, ex);
		}
	}

	/**
	 * Controls that parameters are passed for POST method to adjust API parameters.
	 *
	 * @param id           Dotaz ID
	 * @param httpParams    parameters specified by http method.
	 */
	@POST
	@Path("/{id}" + CALL_PATH)
	@Consumes({"application/json", "text/javascript"})
	@Produces({"application/json", "text/javascript"})
	public Object callPostJson(@PathParam("id") String id,
			@Context Request request, @Context UriInfo ui,
			@Context HttpServletRequest http_request, @Context HttpServletResponse http_response,
			@Context HttpHeaders http_headers, @Context HttpParams httpParams, byte[] data) throws WSBusinessException {
		// A null or empty body skips parsing and behaves like a plain call.
		if ((data != null) && (data.length != 0)) {
			try {
				String content = new String(data, StandardCharsets.UTF_8);
				JSONObject json = new JSONObject(content);
				// Expecting payload similar to XML variant: {"talretro": {"param":"value", ...}}
				if (json.has("talretro")) {
					// A wrapping "talretro" object is unwrapped, so {"talretro":{"a":"1"}} and
					// {"a":"1"} give the same parameters.
					json = json.getJSONObject("talretro");
				}
				// Each top-level value is stored as a string through String.valueOf, so 10 becomes
				// "10" and a nested object or array is passed as its JSON text.
				for (String key : json.keySet()) {
					httpParams.putSingle(key, String.valueOf(json.get(key)));
				}
			} catch (Exception e) {
				// Any parse failure, including a body that is not a JSON object, becomes a
				// business error carrying the parser's message.
				throw new WSBusinessException("Failed to parse JSON body: " + e.getMessage());
			}
			// Both branches end in the same call; only the filled httpParams differ.
			return this.call(id, request, ui, http_request, http_response, http_headers, httpParams);
		}
		return this.call(id, request, ui, http_request, http_response, http_headers, httpParams);
	}

	/**
	 * Controls that parameters are passed for POST method to adjust API parameters.
	 *
	 * @param id           Dotaz ID
	 * @param httpParams    parameters specified by http method.
	 */
	@POST
	@Path("/{id}" + CALL_PATH)
	@Consumes("application/xml")
	@Produces("application/xml")
	public Object callPostXml(@PathParam("id") String id,
			@Context Request request, @Context UriInfo ui,
			@Context HttpServletRequest http_request, @Context HttpServletResponse http_response,
			@Context HttpHeaders http_headers, @Context HttpParams httpParams, byte[] data) throws WSBusinessException {
		if ((data != null) && (data.length != 0)) {
			try {
				// Only direct element children of the root are read, and the root's own name is
				// ignored; <talretro><limit>10</limit></talretro> sets limit to "10". Text and
				// comment nodes are skipped, and getTextContent joins the text of any nested
				// elements.
				Document doc = WSXMLLoader.getDOM(new ByteArrayInputStream(data));
				Element root = doc.getDocumentElement();
				NodeList children = root.getChildNodes();
				for (int i = 0; i < children.getLength(); i++) {
					Node node = children.item(i);
					if (node.getNodeType() == Node.ELEMENT_NODE) {
						Element element = (Element)node;
						String key = element.getNodeName();
						String value = element.getTextContent();
						httpParams.putSingle(key, value);
					}
				}
			} catch (Exception e) {
				throw new WSBusinessException("Failed to parse XML body: " + e.getMessage(), e);
			}
			return this.call(id, request, ui, http_request, http_response, http_headers, httpParams);
		}
		return this.call(id, request, ui, http_request, http_response, http_headers, httpParams);
	}

	/**
	 * Standard POST method to behave as GET method for dotaz APIs.
	 *
	 * @param id           Dotaz ID
	 * @param httpParams    parameters specified by http method.
	 */
	@POST
	@Path("/{id}" + CALL_PATH)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript", "application/ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/csv", "application/dbf"})
	public Object callPost(@PathParam("id") String id,
			@Context Request request, @Context UriInfo ui,
			@Context HttpServletRequest http_request, @Context HttpServletResponse http_response,
			@Context HttpHeaders http_headers, @Context HttpParams httpParams) throws WSBusinessException {
		// Having no @Consumes, this mapping takes POSTs whose body matches neither the JSON nor
		// the XML variant, and ignores that body.
		return this.call(id, request, ui, http_request, http_response, http_headers, httpParams);
	}

	@Override
	public void updateParameters(ParametersHolder ph, UriInfo uriInfo) throws WSBusinessException {
		// Calls the parent first so its defaults are in place before the detail default is
		// applied.
		LOG.trace("updateParameters(ph={}, uriInfo={})", ph, uriInfo);

		super.updateParameters(ph, uriInfo);

		// Implicite full detail when no detail is requested
		String detail = ActionTool.getStringFromQuery(uriInfo, "detail");
		// Only a request without a detail query parameter is switched to full info; any explicit
		// value keeps what the parent set.
		if (detail == null) {
			((DetailParameters)ph.getParameter(DetailParameters.class)).setInfo(ListParameters.Info.full);
		}
	}
}
