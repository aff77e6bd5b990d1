/*
 * Reports a required request parameter that was not supplied, as 400 Bad Request with the "400"
 * template.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import javax.ws.rs.core.Response;

public class MissingParameterException extends AbstractLocalizedException {
	private static final long serialVersionUID = -1159117370674405605L;

	private final String parameterName;

	public MissingParameterException(final String name) {
		super();
		this.parameterName = name;
	}
	
	public String getParameterName() {
		return this.parameterName;
	}

	@Override
	public String getLocalizedMessage(final BundleAccessor accessor) {
		// The parameter name is passed as the argument for the '%p' placeholder, together with an
		// English default text for the key.
		return accessor.getMessage("missing_param_exception", "Parameter '%p' is required for requested operation", new Object[]{getParameterName()});
	}

	@Override
	public Response.Status getResponseStatus() {
		return Response.Status.BAD_REQUEST;
	}

	@Override
	public String getResponseTemplate() {
		return "400";
	}
}
