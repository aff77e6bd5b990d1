/*
 * Catch-all mapper for any Throwable, used where no nearer mapper type matches. The deepest cause
 * decides the outcome: 400 and template "400" for WSUserErrorException, otherwise 500 and "500".
 */
package cz.talretro.net.server.http.error;

import cz.talretro.service.WSUserErrorException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class InternalErrorMapper extends AbstractErrorMapper<Throwable> {
	
	@Override
	public int getStatusCode(Throwable ex, Throwable cause, boolean propazeniChyby) {
		return getStatus(cause);
	}
	
	@Override
	public String getTemplate(Throwable exception, Throwable real) {
		// The template name is the status code as text.
		return "" + getStatus(real);
	}
	
	private static int getStatus(Throwable exception) {
		// chyby uzivatele vraci 400, ostatni 500
		if (exception instanceof WSUserErrorException) {
			return Response.Status.BAD_REQUEST.getStatusCode();
		}
		return Response.Status.INTERNAL_SERVER_ERROR.getStatusCode();
	}
}
