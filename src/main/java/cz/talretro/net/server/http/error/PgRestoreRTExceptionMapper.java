/*
 * Maps PgRestoreRTException to 400 Bad Request with the "400" template, ignoring use4xxError; the
 * message text comes from the inherited mapper.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.service.PgRestoreRTException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class PgRestoreRTExceptionMapper extends AbstractErrorMapper<PgRestoreRTException> {

	@Override
	public int getStatusCode(final PgRestoreRTException exception, final Throwable realException, final boolean use4xxError) {
		return Response.Status.BAD_REQUEST.getStatusCode();
	}

	@Override
	public String getTemplate(final PgRestoreRTException exception, final Throwable realException) {
		return "400";
	}
}
