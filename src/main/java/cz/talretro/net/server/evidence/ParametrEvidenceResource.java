/*
 * Handles "/param-value" requests that carry a ParameterValueWrapper of parameter-value requests.
 * The evidence fills in the values and the same wrapper is returned. JSON bodies are converted to
 * XML, and PUT delegates to POST, so every variant ends in the XML POST handler.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.parametr.ParameterValueWrapper;
import cz.talretro.api.parametr.ParametrEvidence;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSFromJSON;
import cz.talretro.util.WSXMLLoader;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;

/**
 * Resource pro implemenaci akci na {@link ParametrEvidence}
 */
@ImplicitProduces("text/html")
public class ParametrEvidenceResource extends EvidenceResource<ParametrEvidence> {

    /**
     * One path constant is shared by the four JSON and XML handlers.
     */
    public static final String PARAM_VALUE_PATH = "/param-value";

    /////////////////
    //   params   //
    ///////////////

    @POST
    @Path(PARAM_VALUE_PATH)
    @Consumes({ "application/json", "text/javascript" })
    public ParameterValueWrapper getParamValuePost(byte[] data, @Context Request request) throws WSBusinessException {
        // The converted stream is an InputStream, so this call resolves to the XML overload rather
        // than recursing into this method.
        return getParamValuePost(WSFromJSON.fromJsonToXmlStream(data), request);
    }

    @PUT
    @Path(PARAM_VALUE_PATH)
    @Consumes({ "application/json", "text/javascript" })
    public ParameterValueWrapper getParamValuePut(byte[] data, @Context Request request) throws WSBusinessException {
        // We don't recognise HTTP PUT from HTTP POST.
        return getParamValuePost(data, request);
    }

    @POST
    @Path(PARAM_VALUE_PATH)
    @Consumes({ "application/xml", "text/xml" })
    public ParameterValueWrapper getParamValuePost(InputStream data, @Context Request request) throws WSBusinessException {
        // The body is unmarshalled straight into ParameterValueWrapper and cast; content that does
        // not bind fails here before the evidence is touched.
        ParameterValueWrapper values = (ParameterValueWrapper) WSXMLLoader.unmarshal(data, ParameterValueWrapper.class);
        // A null or empty request list short-circuits to a fresh empty wrapper, and fillValues is
        // not called.
        if (values.getParamValueRequests() == null || values.getParamValueRequests().isEmpty()) {
            return new ParameterValueWrapper();
        } else {
            // fillValues fills in the unmarshalled wrapper itself, and that same object becomes
            // the response, so the reply echoes the requests with their values.
            getEvidence().fillValues(values, getRequestContext());
            return values;
        }
    }

    @PUT
    @Path(PARAM_VALUE_PATH)
    @Consumes({ "application/xml", "text/xml" })
    public ParameterValueWrapper getParamValuePut(InputStream data, @Context Request request) throws WSBusinessException {
        // We don't recognise HTTP PUT from HTTP POST.
        return getParamValuePost(data, request);
    }

}
