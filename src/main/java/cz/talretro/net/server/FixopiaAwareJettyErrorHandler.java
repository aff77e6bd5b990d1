/*
 * Jetty error page handler. An InstanceNotFoundException is written by that exception's own Jetty
 * error writer and nothing else runs. Any other error is reported through FixopiaUtil when it
 * carries an exception and a 5xx status, then the usual error page is rendered.
 */
package cz.talretro.net.server;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.cloud.InstanceNotFoundException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;

/**
 * Custom error handler <b>specifically</b> for Fixopia errors and such.
 */
class FixopiaAwareJettyErrorHandler extends ErrorPageErrorHandler {
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		final Throwable exception = (Throwable) request.getAttribute("javax.servlet.error.exception");
		if (exception instanceof InstanceNotFoundException) {
			InstanceNotFoundException.sendErrorInJetty((InstanceNotFoundException) exception, request, response);
			return;
		}
		
		// The request's host and port stay set only while reporting and rendering run, and are
		// removed in finally even if either throws.
		CurrentHostAndPort.set(new HostAndPort(request.getServerName(), request.getServerPort()));
		try {
			Integer code = (Integer) request.getAttribute("javax.servlet.error.status_code");
			// A 503 with an exception is reported, while a 404 or an error without an exception is
			// not.
			if (exception != null && code != null && code >= 500 && code <= 599) {
				FixopiaUtil.send(request, exception);
			}
			super.handle(target, baseRequest, request, response);
		} finally {
			CurrentHostAndPort.remove();
		}
	}
}
