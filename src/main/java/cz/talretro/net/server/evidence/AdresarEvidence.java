/*
 * Extends the generic evidence resource with vCard output and a /cnam lookup. Given a phone number
 * and a dialling prefix, the lookup returns plain-text lines naming the records whose mobil or tel
 * matches. It normalises both inputs, builds a filter around fixPhoneNumber, lists at most 20
 * records through the inherited evidence and writes one line per record.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.api.ListParameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.WSCiselnikAPI;

import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Variant;

/**
 * Servisa pro adresar...
 */
@ImplicitProduces("text/html;qs=5")
public class AdresarEvidence extends EvidenceResource
{
    @Override
    public Collection<DataType> getSupportedFormats() throws WSBusinessException
    {
        Collection<DataType> sf = super.getSupportedFormats();
        // Adds vcard to the inherited formats.
        sf.add(DataType.vcard);
        return sf;
    }
    
    @Path("/cnam")
    @GET
    @Produces({MediaType.TEXT_PLAIN, MediaType.TEXT_HTML})
    public Response getCNam(
    		@QueryParam("cnam") String cnam,
    		@QueryParam("prefix") String prefix,
    		@Context Request r)
    		throws WSBusinessException {
    	// Only text/plain is offered, and the selected variant is attached to the response.
    	Variant v = r.selectVariant(
    			Variant.VariantListBuilder.newInstance().mediaTypes(MediaType.TEXT_PLAIN_TYPE).add().build());
    	// Null parameters become empty strings, so the replace chain below never sees null.
    	if( prefix == null) {
    		prefix = "";
    	}
    	if( cnam == null) {
    		cnam = "";
    	}
    	// For the prefix, "+" becomes "00" and spaces and backslashes are removed, so "+420 "
    	// becomes "00420"; single quotes are escaped. For cnam, backslashes, spaces, hyphens and
    	// slashes are removed, so "777-123 456" becomes "777123456".
    	prefix = prefix.replace("+", "00").replace(" ","").replace("\\", "").replace("'", "\\'");
    	cnam = cnam.replace("\\", "").replace("'", "\\'").replace(" ","").replace("-","").replace("/","");
    	
    	StringBuilder filterRules = new StringBuilder();
    	
    	// A record matches when fixPhoneNumber of either its mobil or its tel equals
    	// fixPhoneNumber of the input, with the same prefix used on both sides.
    	filterRules.append("fixPhoneNumber(mobil, '"+prefix+"') = fixPhoneNumber('"+ cnam +"', '"+prefix+"')");
    	filterRules.append(" or ");
    	filterRules.append("fixPhoneNumber(tel, '"+prefix+"') = fixPhoneNumber('"+ cnam +"', '"+prefix+"')");
    	
    	ParametersHolder ph = new ParametersHolder();
    	((ListParameters) ph.getParameter(ListParameters.class)).setFilterRules( filterRules.toString());
    	
    	// Requests at most 20 records starting at offset 0, as objects.
    	Collection<WSCiselnikAPI> list = 
    			(Collection) getEvidence().list(getRequestContext(), 0L, 20L, DataType.object, ph);
    	
    	StringBuilder result = new StringBuilder();
    	// Each line echoes the normalised number followed by the record name, for example
    	// "777123456: Name". With no matches the body is empty.
    	for( WSCiselnikAPI adresar : list) {
    		result.append(cnam);
    		result.append(": ");
    		result.append(adresar.getNazev());
    		result.append("\n");
    	}
    	
    	return( Response.ok(result.toString()).variant(v).build());
    }
    
    
}
