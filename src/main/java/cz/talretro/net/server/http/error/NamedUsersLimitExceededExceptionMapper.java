/*
 * Maps NamedUsersLimitExceededException to 400 with the "400" template, whatever the use4xxError
 * flag is, and builds its message from the bundle for the given locale.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.AppConstants;
import cz.talretro.service.exception.NamedUsersLimitExceededException;

import java.util.Locale;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class NamedUsersLimitExceededExceptionMapper extends AbstractErrorMapper<NamedUsersLimitExceededException> {

	@Override
	public int getStatusCode(final NamedUsersLimitExceededException exception, final Throwable realException, final boolean use4xxError) {
		return Response.Status.BAD_REQUEST.getStatusCode();
	}

	@Override
	public String getMessage(final NamedUsersLimitExceededException ex, final Throwable realException, final Locale locale) {
		// The exception's user type fills the '%p' placeholder. The application title is
		// concatenated into the default text before the call, so that text is built on every call.
		return getBundle(locale).getMessage("namedUsersLimitExceeded", "Vaše licence neumožňuje vytvořit uživatele typu '%p'. Pro úpravu licence, prosím, kontaktujte obchodní oddělení "+AppConstants.getApplicationTitle()+".", new Object[]{ex.getUserType()});
	}

	@Override
	public String getTemplate(final NamedUsersLimitExceededException ex, final Throwable realException) {
		return "400";
	}

}
