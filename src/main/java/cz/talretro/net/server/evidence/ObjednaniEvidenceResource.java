/*
 * Exposes item-ordering operations over ObjednaniEvidence as REST endpoints. Each operation has
 * XML and JSON variants under both POST and PUT. The JSON variants convert their body to an XML
 * stream and delegate to the XML POST handler, so the evidence only ever receives XML. Every
 * ordering call returns a list of created ids, which createResponse turns into an import-style
 * result with HTTP 201. The production endpoints take a "{filter}" path segment in front of their
 * suffix. The goods lookup returns its wrapper directly, serialized according to the class-level
 * @Produces.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.api.ObjednaniEvidence;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.RequestContext;
import cz.talretro.api.objednani.ZboziProVyrobuWrapper;
import cz.talretro.net.server.services.VirtualEvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.util.WSFromJSON;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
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

/**
 * 
 * Resource pro objednavani dat do evidence ObjednaniPolozek.
 * 
 * @see ObjednaniEvidence
 * 
 */
@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript" })
public class ObjednaniEvidenceResource
        extends VirtualEvidenceResource<ObjednaniEvidence>
{

	// konstanty pro cesty
	public static final String OBJEDNANI_POLOZEK		= "/polozek";
	// Path suffixes are shared by the POST, PUT and GET mappings, so changing one constant moves
	// every verb for that operation together.
	public static final String OBJEDNANI_HROMADNE		= "/hromadne";
	// Used behind "/{filter}", so a request to "/abc/pro-vyrobu" binds filter to "abc".
	public static final String OBJEDNANI_PRO_VYROBU		= "/pro-vyrobu";
	public static final String OBJEDNANI_PRO_VYROBU_ZBOZI	= "/pro-vyrobu-zbozi";


    /** vytvoreni response objektu ze seznamu idecek importovanych dat. */
    private Object createResponse(List<Integer> ids, Request request, RequestContext context) throws WSBusinessException {
        // One ImportResult is built per returned id, carrying only the id; ids [5, 7] give two
        // results.
        List<ImportResult> results = new ArrayList<ImportResult>();
        for (Integer id : ids) {
            ImportResult result = new ImportResult();
            result.setId(id);
            results.add(result);
        }
        // Only the created count is filled in, equal to the number of ids. An empty list still
        // yields a 201 with created 0.
        ImportStats stats = new ImportStats();
        stats.setCreated(results.size());
        // The output type, JSON or XML, is chosen from the incoming request, and the same type is
        // later set on the response.
        MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
        String jsonOrXml;
        try {
            jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, results, stats, resultType, null,
                    new RequestArgs(context));
        } catch (Exception e) {
            // Any failure while serializing is rethrown as WSBusinessException with the original
            // exception kept as the cause.
            throw new WSBusinessException(e.getMessage(), e);
        }
        return Response.status(Response.Status.CREATED).entity(jsonOrXml).type(resultType).build();
    }


//  ========   metody pro objednání položky  ========

    @POST
    @Path(OBJEDNANI_POLOZEK)
    @Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
    public Object objednejPolozkyXml(InputStream data, @Context Request request) throws WSBusinessException {
    	ObjednaniEvidence evidence = getEv();
        // The context is derived from the same evidence instance that performs the ordering.
        RequestContext context = getRequestContext(evidence);       
        return createResponse(evidence.objednejPolozky(data, context), request, context);
    }
    	
    @PUT
    @Path(OBJEDNANI_POLOZEK)
    @Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
    public Object objednejPolozkyXmlPut(InputStream data, @Context Request request) throws WSBusinessException {
    	// PUT is handled exactly like POST.
    	return objednejPolozkyXml(data, request);
    }

    @POST
    @Path(OBJEDNANI_POLOZEK)
    @Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
    public Object objednejPolozkyJson(byte[] data, @Context Request request) throws WSBusinessException {
    	// The JSON bytes are converted to an XML stream first, so the JSON and XML paths run the
    	// same evidence code.
    	return objednejPolozkyXml(WSFromJSON.fromJsonToXmlStream(data), request);
    }

    @PUT
    @Path(OBJEDNANI_POLOZEK)
    @Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
    public Object objednejPolozkyJsonPut(byte[] data, @Context Request request) throws WSBusinessException {
    	return objednejPolozkyXml(WSFromJSON.fromJsonToXmlStream(data), request);
    }


//  ========  metody pro hromadné objednání položek  ========
    
    @POST
    @Path(OBJEDNANI_HROMADNE)
    @Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
    public Object objednejHromadneXml(InputStream data, @Context Request request) throws WSBusinessException {
    	// Bulk ordering reads its input from the XML body, using the stream overload of
    	// objednejHromadne.
    	ObjednaniEvidence evidence = getEv();
        RequestContext context = getRequestContext(evidence);       
        return createResponse(evidence.objednejHromadne(data, context), request, context);
    }
    
    @PUT
    @Path(OBJEDNANI_HROMADNE)
    @Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
    public Object objednejHromadneXmlPut(InputStream data, @Context Request request) throws WSBusinessException {
    	return objednejHromadneXml(data, request);
    }
    
    @POST
    @Path(OBJEDNANI_HROMADNE)
    @Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
    public Object objednejHromadneJson(byte[] data, @Context Request request) throws WSBusinessException {
    	return objednejHromadneXml(WSFromJSON.fromJsonToXmlStream(data), request);
    }
    
    @PUT
    @Path(OBJEDNANI_HROMADNE)
    @Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
    public Object objednejHromadneJsonPut(byte[] data, @Context Request request) throws WSBusinessException {
    	return objednejHromadneXml(WSFromJSON.fromJsonToXmlStream(data), request);
    }
    
    @GET
    @Path(OBJEDNANI_HROMADNE)
	public Object objednejHromadneGet(@QueryParam("typDokl") String typDokl, @Context Request request) throws WSBusinessException {
        // The GET variant takes no body. It calls the objednejHromadne overload with the typDokl
        // query parameter, which may be null when the parameter is absent.
        ObjednaniEvidence evidence = getEv();
        RequestContext context = getRequestContext(evidence);       
        return createResponse(evidence.objednejHromadne(typDokl, context), request, context);
    }
//  ========  metody pro hromadné objednání položek  =========    
    
    
//  ========  metody pro objednání výroby položek  ============ 
    @POST
    @Path("/{filter}" + OBJEDNANI_PRO_VYROBU)
    @Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	public Object objednejProVyrobuXml(@PathParam("filter") String filter, InputStream data, @Context Request request) throws WSBusinessException {
        // The filter segment from the path is passed through unchanged as the first argument.
        ObjednaniEvidence evidence = getEv();
        RequestContext context = getRequestContext(evidence);       
        return createResponse(evidence.objednejProVyrobu(filter, data, context), request, context);
	}
     
    @PUT
    @Path("/{filter}" + OBJEDNANI_PRO_VYROBU)
    @Consumes({ MediaType.APPLICATION_XML, MediaType.TEXT_XML })
	public Object objednejProVyrobuXmlPut(@PathParam("filter") String filter, InputStream data, @Context Request request) throws WSBusinessException {
    	// PUT reuses the POST handler with the same filter.
    	return objednejProVyrobuXml(filter, data, request);
	}

    @POST
    @Path("/{filter}" + OBJEDNANI_PRO_VYROBU)
    @Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
	public Object objednejProVyrobuJson(@PathParam("filter") String filter, byte[] data, @Context Request request) throws WSBusinessException {
		// JSON input is converted to XML before going through the same filtered ordering.
		return objednejProVyrobuXml(filter, WSFromJSON.fromJsonToXmlStream(data), request);
	}

    @PUT
    @Path("/{filter}" + OBJEDNANI_PRO_VYROBU)
    @Consumes({ MediaType.APPLICATION_JSON, "text/javascript" })
	public Object objednejProVyrobuJsonPut(@PathParam("filter") String filter, byte[] data, @Context Request request) throws WSBusinessException {
		return objednejProVyrobuXml(filter, WSFromJSON.fromJsonToXmlStream(data), request);
	}

//  ========  metoda pro zboží k objednání výroby  ============ 
    
    @GET
    @Path("/{filter}" + OBJEDNANI_PRO_VYROBU_ZBOZI)
	public ZboziProVyrobuWrapper objednejProVyrobuZbozi(@PathParam("filter") String filter, @Context Request request) throws WSBusinessException {
		// This reads data only and creates nothing, so it returns the wrapper directly instead of
		// a 201 import result. getEv() is called twice here, once for the call and once to build
		// the context.
		return getEv().getZboziProVyrobu(filter, getRequestContext(getEv()));
	}



}
