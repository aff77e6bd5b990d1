/*
 * Turns LicenseExpiredException into a 403 Forbidden response with the 403-license_expired
 * template, using the default message from the deepest cause.
 */
package cz.talretro.net.server.http.error;

import javax.ws.rs.core.Response;

public class LicenseExpiredExceptionMapper extends AbstractErrorMapper<LicenseExpiredException> {
	
	@Override
	public int getStatusCode(LicenseExpiredException exception, Throwable cause, boolean propazeniChyby) {
		return Response.Status.FORBIDDEN.getStatusCode();
	}

	@Override
	public String getTemplate(LicenseExpiredException ex, Throwable cause) {
		return "403-license_expired";
	}

}
