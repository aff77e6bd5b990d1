/*
 * Maps WSUserEmailDuplicatedException to 400 Bad Request with the "400" template and the
 * "emailNotUnique" bundle message, whatever use4xxError is.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.service.exception.WSUserEmailDuplicatedException;

import java.util.Locale;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class WSUserEmailDuplicatedExceptionMapper extends AbstractErrorMapper<WSUserEmailDuplicatedException> {
	@Override
	public int getStatusCode(final WSUserEmailDuplicatedException exception, final Throwable realException, final boolean use4xxError) {
		return Response.Status.BAD_REQUEST.getStatusCode();
	}

	@Override
	public String getMessage(final WSUserEmailDuplicatedException ex, final Throwable realException, final Locale locale) {
		// The message takes no parameters, so nothing from the exception, such as the duplicated
		// address, appears in it.
		return getBundle(locale).getMessage("emailNotUnique", "Tento e-mail již používá jiný uživatel.");
	}

	@Override
	public String getTemplate(final WSUserEmailDuplicatedException ex, final Throwable realException) {
		return "400";
	}
}
