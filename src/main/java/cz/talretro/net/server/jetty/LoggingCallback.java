/*
 * Callback for writes nobody waits on: it only logs the outcome under the given action name,
 * success at debug level and failure at error level with the exception.
 */
package cz.talretro.net.server.jetty;

import org.eclipse.jetty.util.Callback;
import org.slf4j.Logger;

public class LoggingCallback implements Callback {

	private final Logger log;
	private final String actionName;

	public static LoggingCallback log(Logger log, String actionName) {
		return new LoggingCallback(log, actionName);
	}

	public LoggingCallback(Logger log, String actionName) {
		this.log = log;
		this.actionName = actionName;
	}

	@Override
	public void succeeded() {
		log.debug("{} write succeded", actionName);
	}

	@Override
	public void failed(Throwable x) {
		log.error("{} write failed", actionName, x);
	}
}
