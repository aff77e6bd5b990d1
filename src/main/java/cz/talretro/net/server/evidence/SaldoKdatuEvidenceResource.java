/*
 * Reads the date, the module list and the dleUcto flag from the query string and passes them, with
 * the request context, to the evidence's initBL after the parent's setup. When no limit is given,
 * it also writes limit=0 into the query parameter map.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.SaldoKdatuEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @see SaldoKdatuEvidence
 */
public class SaldoKdatuEvidenceResource extends EvidenceResource<SaldoKdatuEvidence> {

    @Override
    protected void initBLFromParams(Request request,
                                    UriInfo uriInfo) throws WSBusinessException {
        super.initBLFromParams(request, uriInfo);
        MultivaluedMap<String, String> htp = uriInfo.getQueryParameters();

        String datum = htp.getFirst("datum");
        List<String> moduly = htp.get("modul");
        String dleUctoParam = htp.getFirst("dleUcto");
        // dleUcto stays null when absent. Boolean.parseBoolean turns any value other than "true"
        // (ignoring case) into false.
        Boolean dleUcto = dleUctoParam != null ? Boolean
                .parseBoolean(dleUctoParam) : null;

        getEv().initBL(datum, moduly, dleUcto, getRequestContext());

        String limit = htp.getFirst("limit");
        // isBlank covers a missing parameter, an empty one and whitespace. putSingle writes into
        // the map returned by getQueryParameters, replacing such a value with 0.
        if (StringUtils.isBlank(limit))
            htp.putSingle("limit", "0"); // nechci limitovat vysledky, akorat
        // fulltext
    }

}
