/*
 * Turns ConcurrentAccessException into a 409 Conflict response with the "409" template, keeping
 * the default message, which is the deepest cause's localized text.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.service.ConcurrentAccessException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ConcurrentAccessExceptionMapper extends AbstractErrorMapper<ConcurrentAccessException> {

	@Override
	public int getStatusCode(ConcurrentAccessException ex, Throwable cause, boolean propazeniChyby) {
		return Response.Status.CONFLICT.getStatusCode();
	}

	@Override
	public String getTemplate(ConcurrentAccessException ex, Throwable cause) {
		return "409";
	}
}
