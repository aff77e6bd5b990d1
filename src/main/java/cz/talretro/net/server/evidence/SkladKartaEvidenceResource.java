/*
 * Exposes a stock recalculation at /{filter}/prepocet for the cards a filter path segment selects,
 * through both POST and PUT. PUT delegates to the POST method. That method passes the request
 * arguments, the filter text, the URI info, the request and the dry-run flag to the evidence, and
 * replies 200 OK with a new StatusResponse when nothing is thrown.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.SkladKartaEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;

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

public class SkladKartaEvidenceResource extends EvidenceResource<SkladKartaEvidence> {
    /**
     * A {filter} template variable matches a single path segment by default, so the filter text
     * cannot contain a slash.
     */
    public static final String FILTER_PATH = "/{filter}";
    public static final String PREPOCET_PATH = "/prepocet";

    @PUT
    @Path(FILTER_PATH + PREPOCET_PATH)
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
            MediaType.APPLICATION_JSON, "text/javascript" })
    public Object prepocetSkladuPut(
            @PathParam("filter") String filter,
            @Context UriInfo uriInfo,
            @Context Request request,
            @QueryParam("dry-run") boolean dryRun) throws WSBusinessException {
        // Same handler as POST, so both verbs behave identically.
        return prepocetSkladu(filter, uriInfo, request, dryRun);
    }

    @POST
    @Path(FILTER_PATH + PREPOCET_PATH)
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
            MediaType.APPLICATION_JSON, "text/javascript" })
    public Object prepocetSkladu(
            @PathParam("filter") String filter,
            @Context UriInfo uriInfo,
            @Context Request request,
            @QueryParam("dry-run") boolean dryRun) throws WSBusinessException {
        // The filter is handed over as written in the URL, and how it selects cards is left to the
        // evidence. dryRun is false when the query parameter is absent.
        getEv().prepocetSkladu(getRequestArgs(), filter, uriInfo, request, dryRun);
        return Response.ok().entity(new StatusResponse()).build();
    }
}
