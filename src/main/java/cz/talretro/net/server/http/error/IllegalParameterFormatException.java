/*
 * Signals that a request parameter has the wrong format. It maps to 400 Bad Request with the "400"
 * template, and its localized message names the parameter and lists the accepted formats.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import java.util.Arrays;

import javax.ws.rs.core.Response;

public class IllegalParameterFormatException extends AbstractLocalizedException {

	private static final long serialVersionUID = 9035739081303533326L;

	private final String parameterName;
	private final String[] parameterFormat;

	/**
	 * The varargs formats are stored as given; when none are passed the array is empty and the
	 * message shows [].
	 */
	public IllegalParameterFormatException(String name, String... parameterFormat) {
		super();
		this.parameterName = name;
		this.parameterFormat = parameterFormat;
	}

	public String getParameterName() {
		return parameterName;
	}

	public String[] getParameterFormat() {
		return parameterFormat;
	}

	@Override
	public String getLocalizedMessage(BundleAccessor accessor) {
		// Formats yyyy-MM-dd and dd.MM.yyyy appear as "[yyyy-MM-dd, dd.MM.yyyy]" in the second %p.
		return accessor.getMessage("illegal_parameter_exception",
				"Parametr '%p' je očekáván ve formátu '%p'.",
				new Object[] { getParameterName(),
				Arrays.toString(getParameterFormat()) });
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
