package cz.talretro.net.server;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

/**
 * Jersey filter to add <code>Vary: Accept-Language</code> response header if
 * the request does contain a <code>Accept-Language</code> header.
 */
public class VaryHeaderFilter implements ContainerResponseFilter {
    
	@Override
	public ContainerResponse filter(ContainerRequest request,
			ContainerResponse response) {
		
	    // Only requests that sent Accept-Language get Vary, so caches keep separate copies per
	    // language for those responses alone.
	    if (request.getHeaderValue("Accept-Language") != null) {
	        response.getHttpHeaders().add("Vary", "Accept-Language");
	    }
	    
		return response;
	}
}
