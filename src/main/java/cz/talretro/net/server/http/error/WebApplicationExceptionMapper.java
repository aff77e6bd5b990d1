/*
 * Maps JAX-RS WebApplicationExceptions to error responses. The status is taken from the
 * exception's own response, and the message comes from the most specific matching cause.
 */
package cz.talretro.net.server.http.error;

import com.fasterxml.jackson.core.JsonParseException;

import java.util.Locale;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.ext.Provider;

@Provider
public class WebApplicationExceptionMapper extends AbstractErrorMapper<WebApplicationException> {

	@Override
	public int getStatusCode(WebApplicationException exception,
			Throwable realException, boolean use4xxError) {
		int status = exception.getResponse().getStatus();
		// A response without a status reports 0, which is answered as 500.
		if (status == 0) {
			status = 500;
		}
		return status;
	}

	@Override
	public String getMessage(WebApplicationException exception,
			Throwable realException, Locale locale) {
		// Checks run in order: invalid user type, invalid root element, JSON parse failure, then
		// the inherited default. The first non-null message wins.
		String userTypeMessage = getInvalidUserTypeExceptionMessage(
				realException, locale);
		if (userTypeMessage != null) {
			return userTypeMessage;
		}
		String rootElementMessage = getInvalidRootElementExceptionMessage(
				realException, locale);
		if (rootElementMessage != null) {
			return rootElementMessage;
		}
		if (realException instanceof JsonParseException) {
			return getBundle(locale)
					.getMessage("jsonNeplatny", "Neplatný formát JSON: %p",
							realException.getLocalizedMessage());
		}
		return super.getMessage(exception, realException, locale);
	}

	@Override
	public String getTemplate(WebApplicationException exception,
			Throwable realException) {
		// Every exception handled here uses the "400" template, whatever status getStatusCode
		// chose.
		return "400";
	}
}
