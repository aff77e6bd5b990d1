/*
 * Adds two GET endpoints that return report form data for a SestavaType, optionally for the year
 * given in rok. One takes the type from a path segment and refuses an unknown value or ALL. The
 * other always asks for ALL. Both delegate to the evidence's sestavaFormData with the request
 * context.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.SestavaEvidence;
import cz.talretro.api.SestavaFormData;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSStringUtils;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;

/**
 * @see SestavaEvidence
 * @see EvidenceResource
 */
public class SestavaEvidenceResource extends EvidenceResource<SestavaEvidence> {

    /**
     * A null from fromUrlPart and the ALL type lead to the same error. Its message lists every
     * possible value joined by ", " and repeats the text that was given. ALL is reachable only
     * through /form-data without a segment.
     */
    @GET
    @Path("/form-data/{type}")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public SestavaFormData getUserFormData(@PathParam("type") String type, @QueryParam("rok") Integer rok)
            throws WSBusinessException {
        final SestavaEvidence.SestavaType st = SestavaEvidence.SestavaType.fromUrlPart(type);
        final BundleAccessor ba = getEv().getBundleAccesor(getUserContext().getLangCode());
        if (st == null || SestavaEvidence.SestavaType.ALL.equals(st))
            throw new WSBusinessException(ba.getMessage(
                    "parseParameterPathValueError", "Je očekávána jedna z hodnot (%p), ale nalezeno %p.",
                    new Object[]{WSStringUtils.join(SestavaEvidence.SestavaType.possibleValues(), ", "), type}));
        return getEv().sestavaFormData(getRequestContext(), st, rok);
    }

    /**
     * rok is an Integer, so it arrives as null when the query parameter is omitted.
     */
    @GET
    @Path("/form-data")
    @Produces({ MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON })
    public SestavaFormData getAllFormData(@QueryParam("rok") Integer rok)
            throws WSBusinessException {
        return getEv().sestavaFormData(getRequestContext(), SestavaEvidence.SestavaType.ALL, rok);
    }
}
