/*
 * Serves a single "/vraceni-dph" endpoint under both POST and PUT. It reads its inputs from query
 * parameters, passes them to the evidence's generujNeuhrFakVraceniDph together with the request
 * arguments, and converts the resulting GenerovaniPomDoklPoSplatnosti into the negotiated output
 * format.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.GenerovaniPomDoklPoSplatnosti;
import cz.talretro.api.NeuhrazenePoSplatnostiEvidence;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;

public class NeuhrazenePoSplatnostiEvidenceResource extends NeuhrazenePoSplatnostiAbstractEvidenceResource<NeuhrazenePoSplatnostiEvidence>
{


    @POST
    @Path("/vraceni-dph")
    @Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
    public Object vraceniDphPost(@QueryParam("rok") Integer rok, 
    		@QueryParam("mesic") Integer mesic, 
    		@QueryParam("ctvrtleti") Integer ctvrtleti, 
    		@QueryParam("koeficient") Double koeficient, 
    		@QueryParam("idFaktury") Long idFaktury,     		
    		@Context Request request) throws WSBusinessException {
        // POST forwards to the PUT handler, so both verbs share one implementation and return
        // identical responses.
        return vraceniDphPut(rok, mesic, ctvrtleti, koeficient, idFaktury, request);
    }

    @PUT
    @Path("/vraceni-dph")
    @Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
    public Object vraceniDphPut(@QueryParam("rok") Integer rok, 
    		@QueryParam("mesic") Integer mesic, 
    		@QueryParam("ctvrtleti") Integer ctvrtleti, 
    		@QueryParam("koeficient") Double koeficient, 
    		@QueryParam("idFaktury") Long idFaktury,     		
    		@Context Request request) throws WSBusinessException {
    	NeuhrazenePoSplatnostiEvidence evidence = getEv();
    	// The arguments are passed in a different order from the query parameters: idFaktury,
    	// mesic, ctvrtleti, rok, koeficient. Every one is a boxed type, so any parameter missing
    	// from the query arrives here as null.
    	GenerovaniPomDoklPoSplatnosti result = evidence.generujNeuhrFakVraceniDph(idFaktury, mesic, ctvrtleti, rok, koeficient, getRequestArgs());
        return convert(result, request);
    }
}
