/*
 * Accepts an XML or JSON body under POST or PUT and hands it to ParovaniUhradEvidence.paruj. Every
 * variant funnels into the XML POST handler, and a successful call returns an empty 200 response.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.ParovaniUhradEvidence;
import cz.talretro.net.server.services.VirtualEvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSFromJSON;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.core.Response;

public class ParovaniUhradEvidenceResource
        extends VirtualEvidenceResource<ParovaniUhradEvidence>
{

    @POST
    @Consumes({ "application/xml", "text/xml" })
    public Object parujUhradouXml(InputStream data) throws WSBusinessException {
    	ParovaniUhradEvidence evidence = getEv();
        // The context is built from the same evidence instance. Any WSBusinessException from paruj
        // propagates, so the 200 below is reached only on success.
        evidence.paruj(data, getRequestContext(evidence));
        return Response.ok().build();
    }

	@PUT
	@Consumes({ "application/xml", "text/xml" })
	public Object parujUhradouXmlPut(InputStream data) throws WSBusinessException {
		return parujUhradouXml(data);
	}

    @POST
    @Consumes({ "application/json", "text/javascript" })
    public Object parujUhradouJson(byte[] data) throws WSBusinessException {
		// JSON is converted to an XML stream so the pairing logic only ever parses XML.
		return parujUhradouXml(WSFromJSON.fromJsonToXmlStream(data));
	}

	@PUT
	@Consumes({ "application/json", "text/javascript" })
	public Object parujUhradouJsonPut(byte[] data) throws WSBusinessException {
		return parujUhradouXml(WSFromJSON.fromJsonToXmlStream(data));
	}
}
