/*
 * Adds an endpoint that generates VAT-claim documents for unpaid invoices past their due date.
 * POST and PUT behave identically. The query values go to the evidence, and the generated
 * documents are reported through the base class's JSON/XML import summary.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.GenerovaniPomDoklPoSplatnosti;
import cz.talretro.api.NeuhrazenePoSplatnosti2Evidence;
import cz.talretro.service.WSBusinessException;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;

public class NeuhrazenePoSplatnosti2EvidenceResource extends NeuhrazenePoSplatnostiAbstractEvidenceResource<NeuhrazenePoSplatnosti2Evidence>
{
	@POST @Path("/uplatneni-dph") @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Object uplatneniDphPost(@QueryParam("rok") Integer rok, @QueryParam("mesic") Integer mesic, @QueryParam("ctvrtleti") Integer ctvrtleti,
								  @QueryParam("idFaktury") Long idFaktury, @QueryParam("idUhrady") Long idUhrady,
								  @QueryParam("koeficient") Double koeficient,
								  @Context Request request) throws WSBusinessException
	{
		// POST just delegates to PUT, so both verbs share one behaviour and parameter set.
		return uplatneniDphPut(rok, mesic, ctvrtleti, idFaktury, idUhrady, koeficient, request);
	}

	@PUT @Path("/uplatneni-dph") @Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Object uplatneniDphPut(@QueryParam("rok") Integer rok, @QueryParam("mesic") Integer mesic, @QueryParam("ctvrtleti") Integer ctvrtleti,
				  @QueryParam("idFaktury") Long idFaktury, @QueryParam("idUhrady") Long idUhrady,
				  @QueryParam("koeficient") Double koeficient, @Context Request request) throws WSBusinessException
	{
		NeuhrazenePoSplatnosti2Evidence evidence = getEv();
		// Parameters are passed in a different order than received (invoice, payment, month,
		// quarter, year, coefficient), matching the evidence method's signature. Any of them may
		// be null when omitted from the query.
		GenerovaniPomDoklPoSplatnosti result = evidence.generujNeuhrFakUplatneniDph(idFaktury, idUhrady, mesic, ctvrtleti, rok, koeficient, getRequestArgs());
		// Returns the created documents' ids and links as a JSON or XML string chosen from the
		// request.
		return convert(result, request);
	}
}
