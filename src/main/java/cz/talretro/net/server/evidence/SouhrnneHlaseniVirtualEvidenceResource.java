/*
 * Serves the souhrnneHlaseniDph report as XML, built from the rok, mesic, ctvrtleti and stat query
 * parameters. A request for PDF is not rendered here but redirected to a sibling path.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.SouhrnneHlaseniVirtualEvidence;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.services.VirtualEvidenceResource;
import cz.talretro.service.WSBusinessException;

import java.net.URI;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.transform.TransformerException;

public class SouhrnneHlaseniVirtualEvidenceResource
		extends VirtualEvidenceResource<SouhrnneHlaseniVirtualEvidence> {

	/**
	 * Path fragment that the PDF handler looks for in the current path info.
	 */
	private static final String SOUHRNNE_HLASENI_XML_URL =
			"souhrnne-hlaseni";

	/**
	 * Replacement fragment that forms the redirect path for the PDF variant.
	 */
	private static final String SOUHRNNE_HLASENI_PDF_URL =
			"souhrnne-hlaseni-dph";

	@GET
	@Produces(MediaType.APPLICATION_XML)
	public Object htmlGet(@QueryParam("rok") Integer rok,
			@QueryParam("mesic") Integer mesic,
			@QueryParam("ctvrtleti") Integer ctvrtleti,
			@QueryParam("stat") String stat, @Context Formats formats)
			throws WSBusinessException, TransformerException {
		// All four parameters are passed through as given and may be null when absent.
		return Response.ok()
				.entity(getEv().souhrnneHlaseniDph(rok, mesic, ctvrtleti, stat,
						getRequestContext())).build();
	}

	@GET
	@Produces("application/pdf")
	public Object htmlGetPdf(@QueryParam("rok") Integer rok,
			@QueryParam("mesic") Integer mesic,
			@QueryParam("ctvrtleti") Integer ctvrtleti,
			@QueryParam("stat") String stat, @Context Request request,
			@Context UriInfo uriInfo) {

		HttpServletRequest currentRequest =
				HttpCurrentRequest.getCurrentRequest();

		// Starts from the full request URI, so the query string survives. The scheme is taken from
		// the servlet request, and the path is replaced by the servlet path info with every
		// occurrence of the XML fragment rewritten. For example, /c/x/souhrnne-hlaseni becomes
		// /c/x/souhrnne-hlaseni-dph.
		UriBuilder builder = UriBuilder.fromUri(uriInfo.getRequestUri())
				.scheme(currentRequest.getScheme()).replacePath(currentRequest
						.getPathInfo().replace(SOUHRNNE_HLASENI_XML_URL,
								SOUHRNNE_HLASENI_PDF_URL));

		URI uri = builder.build();

		// A 307 redirect keeps the GET method and the query parameters for the new URI.
		return Response.temporaryRedirect(uri).build();
	}

}
