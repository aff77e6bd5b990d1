/*
 * Signals that several request parameters have values that cannot be combined. It maps to 400 Bad
 * Request with the "400" template.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import java.util.Arrays;

import javax.ws.rs.core.Response;

public class IncompatibleParameterValuesException extends AbstractLocalizedException {
	private static final long serialVersionUID = 4680618713655244809L;

	private String[] parameterNames;

	public IncompatibleParameterValuesException(String... parameterNames) {
		this.parameterNames = parameterNames;
	}

	public String[] getParameterNames() {
		return parameterNames;
	}

	@Override
	public String getLocalizedMessage(BundleAccessor accessor) {
		// The names are joined by Arrays.toString into the single %p, so from and to give
		// "Parameters [from, to] have incompatible values!".
		return accessor.getMessage("incompatible_param_values_exception",
				"Parameters %p have incompatible values!",
				new Object[] { Arrays.toString(parameterNames) });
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
