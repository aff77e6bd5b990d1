package cz.talretro.net.server.http.error;

import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.ResponseWithTypedError;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * Despite the name, this maps to 403, not 401, with template "403-unauthorized".
 */
@Provider
public class UnauthorizedExceptionMapper extends AbstractErrorMapper<UnauthorizedException> {

	@Override
	public int getStatusCode(final UnauthorizedException exception, final Throwable realException, final boolean use4xxError) {
		return Response.Status.FORBIDDEN.getStatusCode();
	}

	@Override
	public String getTemplate(final UnauthorizedException exception, final Throwable realException) {
		return "403-unauthorized";
	}

	/**
	 * Odešle chybovou odpověď 403 se zadanou zprávou přímo v jetty.
	 * 
	 * @param request
	 *            požadavek, na který se odpovídá
	 * @param response
	 *            odpověď v jetty
	 * @param message
	 *            text chyby
	 * @throws IOException
	 */
	public static void sendErrorInJetty(final HttpServletRequest request, final HttpServletResponse response, final String message) throws IOException {
		// Sends 403 straight on the servlet response, so this mapper's status and template methods
		// are not involved.
		final ResponseWithTypedError myResponse = new ResponseWithTypedError(request, response, message);
		myResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
	}
}
