/*
 * Reads query parameters into ObratovaPredvahaEvidence on top of the standard handling. Each
 * setting is applied only when its parameter is present and not blank. The month-year pair is
 * format-checked, and a missing limit defaults to "0".
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.ObratovaPredvahaEvidence;
import cz.talretro.api.RequestContext;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSUtils;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

public class ObratovaPredvahaEvidenceResource extends EvidenceResource<ObratovaPredvahaEvidence> {

    @Override
    protected void initBLFromParams(Request request, UriInfo uriInfo) throws WSBusinessException {
        super.initBLFromParams(request, uriInfo);
        MultivaluedMap<String, String> httpParams = uriInfo.getQueryParameters();
        RequestContext requestContext = getRequestContext();
        ObratovaPredvahaEvidence ev = getEvidence();
        
        // akceptuj ucetni obdobi
        String ucetniObdobi = httpParams.getFirst("ucetniObdobi");
        // A blank or absent value leaves the evidence's own accounting period untouched.
        if (StringUtils.isNotBlank(ucetniObdobi)) {
            ev.setUcetniObdobi(ucetniObdobi, requestContext);
        }
        
        // akceptuj koncovy mesic a rok obratu + pocet mesicu, za ktere se sestavuje
        String koncovyMesicRok = httpParams.getFirst("koncovyMesicRok");
        String pocetMesicu = httpParams.getFirst("pocetMesicu");
        // Both values are required together. If only one is given, both are ignored without an
        // error. pocetMesicu is passed on as a string without validation here.
        if (StringUtils.isNotBlank(koncovyMesicRok) &&
            	StringUtils.isNotBlank(pocetMesicu)) {
            // koncovyMesicRok must match the "MM/yyyy" pattern; any other shape raises
            // IllegalParameterFormatException naming the parameter and the expected pattern.
            if (!Formats.isValid(koncovyMesicRok, "MM/yyyy")) {
            	throw new IllegalParameterFormatException("koncovyMesicRok", "MM/yyyy");
            } else {
            	ev.setObdobiObratu(koncovyMesicRok, pocetMesicu, requestContext);
            }
        }
        
        // strediska a meny
        List<String> strediska = httpParams.get("stredisko");
        // Repeated parameters are collected, so "?stredisko=A&stredisko=B" passes the list [A, B].
        if (WSUtils.isNotEmpty(strediska))
        	ev.setStrediska(strediska, requestContext);
        
        List<String> meny = httpParams.get("mena");
        if (WSUtils.isNotEmpty(meny)) 
        	ev.setMeny(meny, requestContext);        

        // filtr na ucty
        String filtrUcty = httpParams.getFirst("filtrUcty");
        List<String> ucty = httpParams.get("ucet");
        // Account filtering is applied if either the filter string or at least one ucet is given.
        // Both are passed together, and either may be null.
        if (StringUtils.isNotBlank(filtrUcty) || WSUtils.isNotEmpty(ucty)) {
        	ev.setUcty(filtrUcty, ucty, requestContext);
        }
        
        // vyrabime vzdy vsechno tedy odblokuj limit
        String limit = httpParams.getFirst("limit");
        // A blank limit is written as "0" into the map returned by getQueryParameters, so code
        // that reads it later sees "0".
        if (StringUtils.isBlank(limit)) {
            httpParams.putSingle("limit", "0");
        }     
    }

}
