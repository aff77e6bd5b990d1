/*
 * Unchecked error for a request aimed at an instance that doesn't exist; the message names the
 * host and port, or "unknown" when none is given. sendErrorInJetty writes that message through
 * ResponseWithTypedError as an HTTP 404 response.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.ResponseWithTypedError;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public final class InstanceNotFoundException extends RuntimeException {

	public InstanceNotFoundException(HostAndPort hostAndPort) {
		super ("Instance " + (hostAndPort != null ? hostAndPort.toString() : "unknown") + " neexistuje.");
	}
	
	public static void sendErrorInJetty(InstanceNotFoundException exception, HttpServletRequest request, HttpServletResponse response) throws IOException {
		ResponseWithTypedError myResponse = new ResponseWithTypedError(request, response, exception.getMessage());
		myResponse.sendError(HttpServletResponse.SC_NOT_FOUND);
	}
}
