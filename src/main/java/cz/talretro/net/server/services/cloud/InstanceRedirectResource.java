package cz.talretro.net.server.services.cloud;

import cz.talretro.net.server.http.MyUriBuilder;

import java.net.URI;

import javax.ws.rs.GET;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

/**
 * A redirect to the instance path ({@code /i/{instanceId}}) using an HTTP 301
 * code.
 */
public class InstanceRedirectResource {

    /** The instance id. */
    private String instanceId;
    
    /** The my uri builder. */
    private MyUriBuilder myUriBuilder;
    
    /**
     * Instantiates a new instance redirect resource.
     * 
     * @param instanceId
     *            the instance id
     * @param myUriBuilder
     *            the my uri builder
     */
    public InstanceRedirectResource(String instanceId, MyUriBuilder myUriBuilder) {
        this.instanceId = instanceId;
        this.myUriBuilder = myUriBuilder;
        
    }
    
    /**
     * Redirect.
     * 
     * @return the response
     */
    @GET
    public Response redirect() {
        // Always targets the canonical instance path, whatever path led here.
        URI uri = myUriBuilder.fromPath("/i/{instanceId}").build(instanceId);
        // 301 is permanent, so clients may cache the new location. The body carries only the
        // instance id.
        return Response.status(Status.MOVED_PERMANENTLY).location(uri).entity(instanceId).build();
    }
    
}
