/*
 * Maps OldAppServerException to 400 with the "400-old-app-server" template. Its message puts the
 * company id from the exception into the '%p' placeholder and appends the application title to the
 * default text, and the status response body reuses that same message.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.AppConstants;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.exception.OldAppServerException;

import java.util.Locale;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class OldAppServerExceptionMapper extends AbstractErrorMapper<OldAppServerException> {

	@Override
	public StatusResponse getStatusResponse(final OldAppServerException exception, final Throwable realException) {
		// Builds the body here instead of relying on the inherited getStatusResponse, giving it
		// the same text getMessage produces for the mapper's getLocale().
		return new StatusResponse(exception, false, getMessage(exception, realException, getLocale()));
	}

	@Override
	public int getStatusCode(final OldAppServerException exception, final Throwable realException, final boolean use4xxError) {
		return Response.Status.BAD_REQUEST.getStatusCode();
	}

	@Override
	public String getMessage(final OldAppServerException ex, final Throwable realException, final Locale locale) {
		return getBundle(locale).getMessage("obnovitDBChybaOldAppServer", "Verze databáze firmy %p je novější než verze serveru "+AppConstants.getApplicationTitle()+".", new Object[]{ex.getCompanyId()});
	}

	@Override
	public String getTemplate(final OldAppServerException exception, final Throwable realException) {
		return "400-old-app-server";
	}
}
