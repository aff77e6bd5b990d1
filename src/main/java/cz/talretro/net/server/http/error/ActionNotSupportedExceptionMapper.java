/*
 * Turns ActionNotSupportedException into a 403 Forbidden response with the "403" template and a
 * localized message from the key akceNepodporovana.
 */
package cz.talretro.net.server.http.error;

import java.util.Locale;

import javax.ws.rs.core.Response;

public class ActionNotSupportedExceptionMapper extends AbstractErrorMapper<ActionNotSupportedException> {

	@Override
	public int getStatusCode(ActionNotSupportedException ex, Throwable cause, boolean propazeniChyby) {
		// Returned whatever propazeniChyby says.
		return Response.Status.FORBIDDEN.getStatusCode();
	}	
	
	@Override
	public String getTemplate(ActionNotSupportedException ex, Throwable cause) {
		return "403";
	}
	
	@Override
	public String getMessage(ActionNotSupportedException ex, Throwable cause, Locale locale) {
		return getBundle(locale).getMessage("akceNepodporovana", "Tato akce zde není podporovaná.");
	}


}
