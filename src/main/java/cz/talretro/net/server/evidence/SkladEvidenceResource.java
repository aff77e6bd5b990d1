/*
 * Exposes two warehouse operations on SkladEvidence under fixed sub-paths, /aktualizace-pozadavku
 * and /prepocet, each reachable by POST and PUT. Each PUT method calls the matching POST method
 * directly, so both verbs run the same code. Each call forwards the request arguments and the
 * dry-run flag to the evidence. If the evidence returns without throwing, the answer is 200 OK
 * with a new StatusResponse; a WSBusinessException from the evidence propagates instead.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.SkladEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

public class SkladEvidenceResource extends EvidenceResource<SkladEvidence> {
    public static final String PREPOCET_PATH = "/prepocet";
    public static final String AKTUALIZACE_POZADAVKU_PATH = "/aktualizace-pozadavku";

    /**
     * As a primitive boolean, dry-run is false when the parameter is absent, so only an explicit
     * true value asks for a trial run.
     */
    @PUT
    @Path(AKTUALIZACE_POZADAVKU_PATH)
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
            MediaType.APPLICATION_JSON, "text/javascript" })
    public Object realizujPozadavkyPut(@Context UriInfo ui,
                                       @Context Request request,
                                       @QueryParam("dry-run") boolean dryRun) throws WSBusinessException {
        return realizujPozadavky(ui, request, dryRun);
    }

    @POST
    @Path(AKTUALIZACE_POZADAVKU_PATH)
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
            MediaType.APPLICATION_JSON, "text/javascript" })
    public Object realizujPozadavky(@Context UriInfo ui,
                                    @Context Request request,
                                    @QueryParam("dry-run") boolean dryRun) throws WSBusinessException {
        // Nothing returned by the evidence call is used; the body is always a fresh
        // StatusResponse.
        getEv().realizujPozadavky(getRequestArgs(), request, ui, dryRun);
        return Response.ok().entity(new StatusResponse()).build();
    }

    /**
     * ucetniObdobi is null when the parameter is omitted and is passed on unchanged. The request
     * is accepted but not forwarded to the evidence.
     */
    @POST
    @Path(PREPOCET_PATH)
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
            MediaType.APPLICATION_JSON, "text/javascript" })
    public Object prepocetSkladu(
            @QueryParam("ucetniObdobi") String ucetniObdobi,
            @Context Request request,
            @QueryParam("dry-run") boolean dryRun) throws WSBusinessException {
        getEv().prepocetSkladu(getRequestArgs(), ucetniObdobi, dryRun);
        return Response.ok().entity(new StatusResponse()).build();
    }

    @PUT
    @Path(PREPOCET_PATH)
    @Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML,
            MediaType.APPLICATION_JSON, "text/javascript" })
    public Object prepocetSkladuPut(
            @QueryParam("ucetniObdobi") String ucetniObdobi,
            @Context Request request,
            @QueryParam("dry-run") boolean dryRun) throws WSBusinessException {
        // Delegates to the POST method, so changes to the recalculation belong there.
        return prepocetSkladu(ucetniObdobi, request, dryRun);
    }
}
