/*
 * Maps WSAccessDeniedException to 400 Bad Request with the "400-access-denied" template.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.service.WSAccessDeniedException;

import java.util.Locale;

import javax.ws.rs.core.Response;

public class WSAccessDeniedExceptionMapper extends AbstractErrorMapper<WSAccessDeniedException> {

	@Override
	public int getStatusCode(final WSAccessDeniedException exception, final Throwable realException, final boolean use4xxError) {
		// Uses 400, not 403, and ignores use4xxError.
		return Response.Status.BAD_REQUEST.getStatusCode();
	}

	@Override
	public String getTemplate(final WSAccessDeniedException exception, final Throwable realException) {
		return "400-access-denied";
	}

	@Override
	public String getMessage(final WSAccessDeniedException exception, final Throwable realException, final Locale locale) {
		// A non-null inherited message is used as is; otherwise the "akcePristupOdepren" bundle
		// entry with its default text takes its place.
		String message = super.getMessage(exception, realException, locale);
		if (message == null) {
			message = getBundle(locale).getMessage("akcePristupOdepren", "K této akci nemáte přístup.");
		}
		return message;
	}
}
