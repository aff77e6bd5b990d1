/*
 * Jetty request log that prints each request's method, full URL and elapsed milliseconds to
 * standard output. The time is measured from the request's timestamp to when logging runs.
 */
package cz.talretro.net.server.http;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.RequestLog;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.component.AbstractLifeCycle;

public class StdOutRequestLogger
		extends AbstractLifeCycle
		implements RequestLog {

	public void log(Request request, Response response) {
		long duration = System.currentTimeMillis() - request.getTimeStamp();
		System.out.println(request.getMethod() + " " + request.getRequestURL() + " " + duration + " ms");
	}
}
