/*
 * Exposes HTTP endpoints for custom-button evidence: resolving a URL for a button and a set of
 * object ids, streaming a stored temporary object by its key, and purging expired temporary
 * objects. Each endpoint calls initBLFromParams with the request and uriInfo before it obtains the
 * evidence through getEv and passes getRequestArgs to it. The URL endpoint answers with a
 * ResponseUrl. The download answers with the object's own content type. The purge answers with an
 * import-style JSON or XML result carrying the deleted count.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.api.CustomButtonEvidence;
import cz.talretro.api.ImportStats;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.api.objectstore.UrlGenerationRequest;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.UnsupportedOutputFormatException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;

import java.net.URI;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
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
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriBuilder;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

public class CustomButtonEvidenceResource extends EvidenceResource<CustomButtonEvidence> {

	public static final String URL_PATH = "/{id}/url";
	public static final String EXPIRED_TEMP_OBJECTS_PATH = "/expired-temp-objects";

	/**
	 * PUT variant with the same path and media types as the POST handler, to which it delegates
	 * unchanged.
	 */
	@PUT @Path(URL_PATH)
	@Consumes({"application/json", "application/xml"})
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "text/javascript"})
	public Object generateUrlPut(UrlGenerationRequest urlRequest, @PathParam("id") int customButtonId,
									@Context Request request) throws WSBusinessException {
		return generateUrl(urlRequest, customButtonId, request);
	}

	@POST @Path(URL_PATH)
	@Consumes({"application/json", "application/xml"})
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, "text/javascript"})
	public Object generateUrl(UrlGenerationRequest urlRequest, @PathParam("id") int customButtonId,
							  @Context Request request) throws WSBusinessException {
		// Rejects a missing body, or a body without customButtonData, before any business-layer
		// setup, and reports the missing parameter by that name.
		if (urlRequest == null || urlRequest.getCustomButtonData() == null) {
			throw new MissingParameterException("customButtonData");
		}

		initBLFromParams(request, uriInfo);

		List<Integer> objectIds = urlRequest.getCustomButtonData().getObjectIds();
		String callerUrl = urlRequest.getCustomButtonData().getUrl();

		HttpServletRequest currentRequest = HttpCurrentRequest.getCurrentRequest();
		URI serverBaseUri = UriBuilder.fromUri(uriInfo.getRequestUri())
				.scheme(currentRequest.getScheme())
				.replacePath(null)
				.replaceQuery(null)
				.build();

		CustomButtonEvidence evidence = getEv();
		String resolvedUrl = evidence.generateUrl(getRequestArgs(), customButtonId, objectIds, callerUrl, serverBaseUri);
		return new ResponseUrl(resolvedUrl);
	}

	@GET
	@Path("/data")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML, MediaType.TEXT_XML, "text/html"})
	public Response downloadData(@QueryParam("id") String storageKey, @Context Request request, @Context HttpHeaders httpHeaders)
			throws WSBusinessException {
		// Accept is checked before the id and before initialization, so a client that prefers XML
		// is refused even when the key is missing.
		checkJsonIsAcceptable(httpHeaders);

		if (storageKey == null || storageKey.isEmpty()) {
			throw new MissingParameterException("id");
		}
		initBLFromParams(request, uriInfo);
		CustomButtonEvidence evidence = getEv();
		CustomButtonEvidence.TempObjectResult result = evidence.downloadTempObject(getRequestArgs(), storageKey);
		// A key with no temporary object yields 404.
		if (result == null) {
			throw new NotFoundException();
		}
		// The writer runs only when the response body is written, after this method has returned.
		StreamingOutput body = os -> result.getWriter().writeTo(os);
		return Response.ok(body).header("Content-Type", result.getContentType()).build();
	}

	/**
	 * Refuses only when the most preferred Accept type has subtype xml, such as application/xml or
	 * text/xml; an empty list, JSON, HTML, or an XML type listed later all pass. getMessage
	 * receives the message key and the Czech fallback text.
	 */
	private void checkJsonIsAcceptable(HttpHeaders httpHeaders) {
		List<MediaType> acceptable = httpHeaders.getAcceptableMediaTypes();
		if (acceptable.isEmpty()) {
			return;
		}
		if ("xml".equalsIgnoreCase(acceptable.get(0).getSubtype())) {
			String message = "Dočasný objekt lze stáhnout pouze ve formátu JSON.";
			throw new UnsupportedOutputFormatException(getMessage("tempObjectOnlyJson", message));
		}
	}

	@DELETE
	@Path(EXPIRED_TEMP_OBJECTS_PATH)
	public Response deleteExpiredTempObjects(@Context Request request) throws WSBusinessException {
		initBLFromParams(request, uriInfo);

		// Only principals whose user info grants manage-all may purge; all others get
		// UnauthorizedException.
		TalreTroPrincipal principal = (TalreTroPrincipal) getSecurityContext().getUserPrincipal();
		if (!principal.getUserInfo().isManageAll()) {
			throw new UnauthorizedException();
		}

		CustomButtonEvidence evidence = getEv();
		int deleted = evidence.deleteExpiredTempObjects(getRequestArgs());

		// The deleted count goes into ImportStats and is serialized with success true and an empty
		// item list, in the format chosen from the request; any serialization failure is rethrown
		// as WSBusinessException.
		MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
		ImportStats stats = new ImportStats();
		stats.setDeleted(deleted);
		try {
			String json = ImportResultWriter.createJsonOrXmlResult(true, List.of(), stats, resultType);
			return Response.ok().entity(json).type(resultType).build();
		} catch (Exception e) {
			throw new WSBusinessException(e);
		}
	}

	/**
	 * Serializes as a talretro root with a single url child. JAXB needs the public no-arg
	 * constructor.
	 */
	@XmlRootElement(name = "talretro")
	public static class ResponseUrl {
		private String url;

		public ResponseUrl() {}

		public ResponseUrl(String url) {
			this.url = url;
		}

		@XmlElement(name = "url")
		public String getUrl() {
			return url;
		}
	}
}
