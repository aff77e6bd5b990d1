/*
 * Serves price-list records over REST. A parameter hook rewrites the "k_collect" export format
 * into a plain custom listing, a GET handler returns the record's main image as a thumbnail, and
 * PUT and POST handlers share one routine that recalculates selling prices for a filter. The
 * thumbnail handler first resolves the record through the inherited lookup and returns its
 * PermanentlyMoved result unchanged. It then asks the attachment evidence of the company context
 * for the image.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.NotFoundException;
import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.AttachmentEvidence;
import cz.talretro.api.CenikEvidence;
import cz.talretro.api.CustomDetail;
import cz.talretro.api.DetailParameters;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FileResult;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.api.XmlParameters;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces("text/html")
public class CenikEvidenceResource extends EvidenceResource<CenikEvidence> {
	private static final Logger LOG = LoggerFactory
			.getLogger(CenikEvidenceResource.class);
	
	/**
	 * Path segment shared by both recalculation routes, so PUT and POST always match the same URL.
	 */
	public static final String PREPOCTI_PRODEJNI_CENU = "prepocti-prodejni-cenu";
	
	public CenikEvidenceResource() {
		super();
	}

	/**
	 * Takes an already built evidence and hands it to the superclass.
	 */
	public CenikEvidenceResource(CenikEvidence ev) {
		super(ev);
	}

	@Override
	public void updateParameters(ParametersHolder ph, UriInfo uriInfo) throws WSBusinessException {
		// Only a format equal to "k_collect", ignoring case, changes anything; any other format,
		// including null, leaves the holder as it was.
		String format = ph.getParameter(XmlParameters.class).getFormat();
		if ("k_collect".equalsIgnoreCase(format)) {
			// Clearing the format keeps later processing from seeing the "k_collect" value, while
			// the custom detail set below limits output to kod, eanKod and nazev, with internal
			// and external ids left out.
			ph.getParameter(XmlParameters.class).setFormat(null);
			ph.getParameter(XmlParameters.class).setNoExtIds(true);
			ph.getParameter(XmlParameters.class).setNoIds(true);
			ph.getParameter(DetailParameters.class).setInfo(ListParameters.Info.custom);
			ph.getParameter(DetailParameters.class).setCustomDetail(CustomDetail.parse("kod,eanKod,nazev"));
		}
	}
	
	/**
	 * Nacte a vrati nahled hlavniho obrazku polozky ceniku.
	 * 
	 * @throws WSBusinessException
	 */
	@GET
	@Path("/{id}/thumbnail")
	@Produces({ "image/png,image/gif,image/jpeg" })
	public Object getThumbnail(@PathParam("id") String id,
			@QueryParam("w") Integer w, @QueryParam("h") Integer h,
			@Context Request request) throws WSBusinessException {
		// The guard means the format string is only built when trace logging is on.
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("getThumbnail(%s, %s, %s, %s)", id, w, h,
					request));
		}
		// The lookup checks access and resolves any form of the id (e.g. code:X) to the record.
		Object instance = getInstanceObject(id, request, uriInfo, true); // hlavne kvuli security
		// A moved record yields its PermanentlyMoved object instead of an image.
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		AttachmentEvidence prilohaEv = (AttachmentEvidence) getCompanyContext()
				.getEvidence(EvidenceType.PRILOHA, null);
		// The image is looked up by the "cenik" type and the resolved numeric id; w and h are
		// passed on as given and may be null.
		FileResult mainImageThumbnail = prilohaEv.getMainThumbnailFor("cenik",
				((WSIdable) instance).getId(), requestArgs, w, h);
		// A record without a main image answers with 404.
		if (mainImageThumbnail == null) {
			throw new NotFoundException();
		}
		return Response.ok(mainImageThumbnail).build();
	}

	/**
	 * Prepocet prodejnich cen.
	 * 
	 * @throws WSBusinessException
	 */
	@PUT
	@Path("/{filter}/" + PREPOCTI_PRODEJNI_CENU)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript" })
	public Object spoctiCenyPut(@PathParam("filter") String filter,
			@Context Request request, @Context UriInfo ui)
			throws WSBusinessException {
		// Delegates to the POST handler so both methods behave identically.
		return spoctiCeny(filter, request, ui);
	}

	/**
	 * Prepocet prodejnich cen.
	 * 
	 * @throws WSBusinessException
	 */
	@POST
	@Path("/{filter}/" + PREPOCTI_PRODEJNI_CENU)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript" })
	public Object spoctiCeny(@PathParam("filter") String filter,
			@Context Request request, @Context UriInfo ui)
			throws WSBusinessException {
		// The filter segment is passed through as text; the empty StatusResponse is sent only if
		// the recalculation returns without throwing.
		getEv().spoctiCeny(filter, getRequestArgs(), request, ui);
		return Response.ok().entity(new StatusResponse()).build();
	}

}
