/*
 * Adds three actions on one record, addressed by id: downloading it, sending it via sendPrikazFio,
 * and cancelling its sending. Each action first resolves the id with getInstanceObject and returns
 * a PermanentlyMoved result unchanged instead of acting on it. Otherwise the resolved object is
 * cast to WSIdable and passed, with the request arguments, to the matching evidence method.
 * datSplatZHlavicky is forwarded as given and is null when the query parameter is absent.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportStats;
import cz.talretro.api.PrikazEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import java.util.Collections;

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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@ImplicitProduces( { "text/html", "*/*" } )
public class PrikazEvidenceResource extends EvidenceResource<PrikazEvidence> {
	private static final Logger LOG = LoggerFactory.getLogger(PrikazEvidenceResource.class);

	public static final String PARAM_OBSAZENY = "obsazeny";

	@GET
	@Path("/{id}/stazeni")
	@Produces({ "*/*" })
	public Object getPrikaz(@PathParam("id") String id,
			@QueryParam("dat-splat-z-hlavicky") Boolean datSplatZHlavicky,
			@Context Request request) throws WSBusinessException {
		Object instance = this.getInstanceObject(id, request, this.uriInfo, false);
		if (instance instanceof PermanentlyMoved)
			return instance;
		// Whatever getPrikaz returns becomes the body of the 200 response as is.
		return Response
				.ok()
				.entity(this.getEvidence().getPrikaz((WSIdable) instance,
						datSplatZHlavicky, this.getRequestArgs()))
				.build();
	}

	@GET
	@Path("/{id}/odeslani-fio")
	@Produces({ "*/*" })
	public Object sendPrikazFio(@PathParam("id") String id,
			@QueryParam("dat-splat-z-hlavicky") Boolean datSplatZHlavicky,
			@Context Request request) throws WSBusinessException {
		Object instance = this.getInstanceObject(id, request, this.uriInfo, false);
		if (instance instanceof PermanentlyMoved)
			return instance;

		// The outcome is reported as a one-record import result. Success counts one updated. A
		// WSBusinessException counts one failed and adds an error message carrying the exception
		// text, so such failures do not propagate from this method.
		ImportStats stats = new ImportStats();
		ImportResult result = new ImportResult();
		result.setIdOrKod(id);

		try {
			this.getEvidence().sendPrikazFio((WSIdable) instance,
					datSplatZHlavicky, this.getRequestArgs());
			stats.setUpdated(1);
		} catch (WSBusinessException e) {
			stats.setFailed(1);
			result.getErrors().add(
					new ImportResultMessage(id, null, e.getMessage(),
							1,
							Collections.emptySet()));
		}

		// buildResponse receives the request, the result and the stats, whichever branch ran.
		return this.buildResponse(request, result, stats);
	}

	@PUT
	@Path("/{id}/zrusit-odeslani")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object zrusitOdeslani(@PathParam("id") String id, @Context Request request) throws WSBusinessException {
		Object instance = this.getInstanceObject(id, request, this.uriInfo, false);
		if (instance instanceof PermanentlyMoved)
			return instance;

		// A WSBusinessException here is not caught and propagates; on success the response is an
		// empty 200.
		this.getEvidence().zrusitOdeslani((WSIdable) instance, this.getRequestArgs());
		return Response.ok().build();
	}

	@POST
	@Path("/{id}/zrusit-odeslani")
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
			MediaType.APPLICATION_JSON, "text/javascript" })
	public Object zrusitOdeslaniPost(@PathParam("id") String id, @Context Request request)
			throws WSBusinessException {
		// POST delegates to the PUT handler, so both HTTP methods behave the same.
		return zrusitOdeslani(id, request);
	}
}
