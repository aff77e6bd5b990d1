/*
 * Reports a request parameter whose value is not among the accepted options, as 400 with the "400"
 * template. The three constructors take the options as varargs, a Stream or a Collection, and each
 * ends in the Object[] kept for the message.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import java.util.Arrays;
import java.util.Collection;
import java.util.stream.Stream;

import javax.ws.rs.core.Response;

public class UnsupportedParameterValueException extends AbstractLocalizedException {

	private static final long serialVersionUID = 7274330337347343778L;

	private final String parameterName;
	private final Object[] possibleValues;

	public UnsupportedParameterValueException(final String parameterName, final Object... possibleValues) {
		super();
		this.parameterName = parameterName;
		this.possibleValues = possibleValues;
	}

	public UnsupportedParameterValueException(final String parameterName, final Stream<String> possibleValues) {
		// toArray is a terminal operation, so the stream is used up here and the caller cannot
		// reuse it.
		this(parameterName, possibleValues.toArray());
	}


	public UnsupportedParameterValueException(final String parameterName, final Collection<String> possibleValues) {
		this(parameterName, possibleValues.toArray(new String[possibleValues.size()]));
	}

	public String getParameterName() {
		return this.parameterName;
	}

	@Override
	public String getLocalizedMessage(final BundleAccessor accessor) {
		// Arrays.toString formats the options: for "csv" and "xml" the second '%p' argument is
		// "[csv, xml]", and with no options it is "[]".
		return accessor.getMessage("unsupported_param_value_exception", "Parameter '%p' has unsupported value! Choose one from following options: %p", new Object[]{getParameterName(), Arrays.toString(possibleValues)});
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
