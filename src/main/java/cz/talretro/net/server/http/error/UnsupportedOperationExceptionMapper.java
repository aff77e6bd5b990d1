/*
 * Maps the standard Java UnsupportedOperationException to 400 Bad Request with the "400" template
 * whatever use4xxError is; the message comes from the inherited mapper.
 */
package cz.talretro.net.server.http.error;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class UnsupportedOperationExceptionMapper extends AbstractErrorMapper<UnsupportedOperationException> {
	@Override
	public int getStatusCode(final UnsupportedOperationException exception, final Throwable realException, final boolean use4xxError) {
		return Response.Status.BAD_REQUEST.getStatusCode();
	}

	@Override
	public String getTemplate(final UnsupportedOperationException exception, final Throwable realException) {
		return "400";
	}
}
