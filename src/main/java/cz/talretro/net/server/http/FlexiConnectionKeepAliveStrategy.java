/*
 * Caps the keep-alive time from the default strategy at a given number of milliseconds, and uses
 * that number when the response sets none.
 */
package cz.talretro.net.server.http;

import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultConnectionKeepAliveStrategy;
import org.apache.http.protocol.HttpContext;

public class FlexiConnectionKeepAliveStrategy extends DefaultConnectionKeepAliveStrategy {
	private final int keepAliveDuration;

	public FlexiConnectionKeepAliveStrategy(final int keepAliveDuration) {
		this.keepAliveDuration = keepAliveDuration;
	}

	@Override
	public long getKeepAliveDuration(HttpResponse response, HttpContext context) {
		long keepAlive = super.getKeepAliveDuration(response, context);
		// The parent returns -1 when the Keep-Alive header has no timeout. With a cap of 600000
		// and "timeout=30", the parent returns 30000 and min keeps 30000.
		return keepAlive < 0 ? this.keepAliveDuration : Math.min(this.keepAliveDuration, keepAlive);
	}
}
