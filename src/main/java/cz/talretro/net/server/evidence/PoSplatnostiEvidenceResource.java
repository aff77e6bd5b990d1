/*
 * Reads query parameters into PoSplatnostiEvidence after the standard handling. datumVypoctu is
 * required. The modul list is optional. Six rozmezi values are always passed on, and a missing
 * limit defaults to "0".
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.PoSplatnostiEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public class PoSplatnostiEvidenceResource extends EvidenceResource<PoSplatnostiEvidence> {

    @Override
    protected void initBLFromParams(Request request, UriInfo uriInfo) throws WSBusinessException {
        super.initBLFromParams(request, uriInfo);
        MultivaluedMap<String, String> httpParams = uriInfo.getQueryParameters();
        RequestContext requestContext = getRequestContext();
        PoSplatnostiEvidence ev = getEvidence();

        // datumVypoctu je povinne pole
        String datumVypoctu = httpParams.getFirst("datumVypoctu");
        // A blank or absent datumVypoctu raises MissingParameterException before any other
        // parameter is applied.
        if (StringUtils.isNotBlank(datumVypoctu)) {
        	ev.setDatumVypoctu(datumVypoctu, requestContext);
        } else {
        	throw new MissingParameterException("datumVypoctu");
        }
        
        List<String> moduly = httpParams.get("modul");
        // Repeated modul parameters become a list; with none, the evidence keeps its own module
        // setting.
        if (WSUtils.isNotEmpty(moduly))
            ev.setModuly(moduly, requestContext);
        
        // The map always holds six keys, with null for any parameter not supplied. For example,
        // "?rozmezi1=30" gives rozmezi1 "30" and rozmezi2 to rozmezi6 null, and setRozmezi is
        // called even when all six are null.
        Map<String, String> rozmezi = new HashMap<String, String>();
        rozmezi.put("rozmezi1", httpParams.getFirst("rozmezi1"));
        rozmezi.put("rozmezi2", httpParams.getFirst("rozmezi2"));
        rozmezi.put("rozmezi3", httpParams.getFirst("rozmezi3"));
        rozmezi.put("rozmezi4", httpParams.getFirst("rozmezi4"));
        rozmezi.put("rozmezi5", httpParams.getFirst("rozmezi5"));
        rozmezi.put("rozmezi6", httpParams.getFirst("rozmezi6"));
        ev.setRozmezi(rozmezi, requestContext);
        
        // vyrabime vzdy vsechno tedy odblokuj limit
        String limit = httpParams.getFirst("limit");
        // A blank limit is replaced by "0" in the query parameter map.
        if (StringUtils.isBlank(limit)) {
            httpParams.putSingle("limit", "0");
        }
    }

}
