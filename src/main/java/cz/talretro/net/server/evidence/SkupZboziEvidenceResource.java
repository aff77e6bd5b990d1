/*
 * Adds an action at /{filter}/prepocti-prodejni-cenu that runs the evidence's spoctiCeny for the
 * goods groups a filter path segment selects, reachable by POST and PUT. The PUT method just calls
 * the POST one. That method hands over the filter, the request arguments, the request and the URI
 * info, then returns 200 OK with a new StatusResponse.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.SkupZboziEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class SkupZboziEvidenceResource extends EvidenceResource<SkupZboziEvidence> {

    /**
     * No leading slash here, because both path expressions put the slashes around it themselves.
     */
    public static final String PREPOCTI_PRODEJNI_CENU = "prepocti-prodejni-cenu";

    /**
     * Spocita prodejni cenu skupin zbozi
     * @return StatusResponse
     */
    @POST
    @Path("/{filter}/" + PREPOCTI_PRODEJNI_CENU)
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML,
            MediaType.APPLICATION_JSON, "text/javascript" })
    public Object spoctiCeny(@PathParam("filter") String filter,
            @Context Request request,
            @Context UriInfo ui) throws WSBusinessException {
        // Unlike the other resources, the filter comes before the request arguments, and there is
        // no dry-run flag.
        getEv().spoctiCeny(filter, getRequestArgs(), request, ui);
        return Response.ok().entity(new StatusResponse()).build();
    }

    @PUT
    @Path("/{filter}/" + PREPOCTI_PRODEJNI_CENU)
    @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML,
            MediaType.APPLICATION_JSON, "text/javascript" })
    public Object spoctiCenyPut(@PathParam("filter") String filter,
            @Context Request request,
            @Context UriInfo ui) throws WSBusinessException {
        // Delegates to the POST method, so the two verbs cannot drift apart.
        return spoctiCeny(filter, request, ui);
    }
}
