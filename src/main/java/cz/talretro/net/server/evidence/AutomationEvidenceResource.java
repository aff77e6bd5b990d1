/*
 * Adds two things to the generic resource. Parameter updates also set a company-scoped server URL.
 * A run-history endpoint returns JSON history for one automation.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.AutomationEvidence;
import cz.talretro.api.ParametersHolder;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSIdable;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class AutomationEvidenceResource extends EvidenceResource<AutomationEvidence> {
	@Override
	public void updateParameters(final ParametersHolder ph, final UriInfo uriInfo) throws WSBusinessException {
		// The base update runs first; then the server URL is set for each request.
		super.updateParameters(ph, uriInfo);
		// UriBuilder.build fills and encodes the company id into the c/{companyId} path before it
		// is turned into a string.
		getEv().setServerUrlForRequest(myUriBuilder.fromPath("c/{companyId}").build(getCompanyId()).toString());
	}


	@GET
	@Path("/{id}/run-history")
	@Produces("application/json")
	public Object getRunHistory(@Context final Request request, @Context final UriInfo uriInfo, @PathParam("id") final String id,
			@QueryParam("offset") final Integer offset, @QueryParam("limit") final Integer limit) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, false);
		// A moved instance is returned as-is, so the client gets the redirect rather than history.
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}

		// Any other instance is taken to be a WSIdable; its id is widened to long. A null offset
		// or limit is passed on unchanged.
		final String history = getEv().getRunHistory(getRequestArgs(), (long) ((WSIdable) instance).getId(), offset, limit);
		// The history is already a JSON string, so the type is set explicitly on the response.
		return Response.ok(history).type("application/json").build();
	}
}
