/*
 * Maps WSNotAuthorizedException to 403 Forbidden with the "403" template and ignores use4xxError;
 * the message comes from the inherited mapper logic.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.service.WSNotAuthorizedException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class NotAuthorizedExceptionMapper extends AbstractErrorMapper<WSNotAuthorizedException> {

	@Override
	public int getStatusCode(final WSNotAuthorizedException exception, final Throwable realException, final boolean use4xxError) {
		return Response.Status.FORBIDDEN.getStatusCode();
	}

	@Override
	public String getTemplate(final WSNotAuthorizedException exception, final Throwable realException) {
		return "403";
	}

}
