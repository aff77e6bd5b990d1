/*
 * Maps UserNotFoundException to 404 with the "404" template whatever use4xxError is, with a
 * localized message naming the user.
 */
package cz.talretro.net.server.http.error;

import java.util.Locale;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class UserNotFoundExceptionMapper extends AbstractErrorMapper<UserNotFoundException> {

	@Override
	public int getStatusCode(final UserNotFoundException exception, final Throwable realException, final boolean use4xxError) {
		return Response.Status.NOT_FOUND.getStatusCode();
	}

	@Override
	public String getMessage(final UserNotFoundException ex, final Throwable realException, final Locale locale) {
		// A null username, as left by the no-argument constructor, is shown as "?" so the
		// placeholder never gets null.
		final String name = ((ex.getUsername() != null) ? ex.getUsername() : "?");
		return getBundle(locale).getMessage("uzivatelNeexistuje", "Uživatel '%p' neexistuje.", new Object[]{name});
	}

	@Override
	public String getTemplate(final UserNotFoundException ex, final Throwable realException) {
		return "404";
	}

}
