/*
 * Reports a missing named resource as 500 Internal Server Error with the "500" template. The
 * resource name fills the '%p' placeholder of the bundle message.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import javax.ws.rs.core.Response;

public class ResourceNotFoundException extends AbstractLocalizedException {

	private static final long serialVersionUID = -1533494049948948022L;

	private final String resourceName;

	public ResourceNotFoundException(final String resourceName) {
		super();
		this.resourceName = resourceName;
	}

	public String getResourceName() {
		return this.resourceName;
	}

	@Override
	public String getLocalizedMessage(final BundleAccessor accessor) {
		// The message reads the name through the getter, so a subclass that overrides
		// getResourceName changes the message too.
		return accessor.getMessage("resource_not_found_exception", "Requested resource '%p' was not found", new Object[]{getResourceName()});
	}

	@Override
	public Response.Status getResponseStatus() {
		return Response.Status.INTERNAL_SERVER_ERROR;
	}

	@Override
	public String getResponseTemplate() {
		return "500";
	}
}
