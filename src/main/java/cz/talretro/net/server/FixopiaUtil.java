/*
 * Sends exception reports through Fixopia.sendErrorMail, but only after init(true). Three
 * exception classes are limited to one report per ten minutes. The request and exception are put
 * into TalretroServerFixopiaAddon's holders for the duration of the send and removed afterwards.
 */
package cz.talretro.net.server;

import cz.softeu.fixopia.Fixopia;
import cz.talretro.net.server.cloud.InstanceNotFoundException;

import java.net.ConnectException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.ektorp.DbAccessException;

public final class FixopiaUtil {
	private static final long TIME_LIMIT = TimeUnit.MINUTES.toMillis(10);
	/**
	 * Lookup uses the exact runtime class, so subclasses of the listed types are not throttled.
	 * Starting at 0 lets the first report of each listed class through.
	 */
	private static final ConcurrentMap<Class<? extends Throwable>, Long> EXCEPTION_THROTTLING = new ConcurrentHashMap<>();
	/**
	 * False until init(true) is called, so until then send does nothing.
	 */
	private static boolean sendErrors;

	static {
		EXCEPTION_THROTTLING.put(DbAccessException.class,           0L);
		EXCEPTION_THROTTLING.put(ConnectException.class,            0L);
		EXCEPTION_THROTTLING.put(InstanceNotFoundException.class,   0L);
	}

	private FixopiaUtil() {}
	
	static void init(boolean sendErrors) {
		FixopiaUtil.sendErrors = sendErrors;
	}

	public static void send(HttpServletRequest request, Throwable exception) {
		if (!sendErrors) {
			return;
		}
		
		// throttle selected exception types to at most one report per TIME_LIMIT
		if (exception != null) {
			final Class<? extends Throwable> exceptionClass = exception.getClass();
			final Long lastSentTime = EXCEPTION_THROTTLING.get(exceptionClass);
			if (lastSentTime != null) {
				// If the last report was at time t, a new one at t+9 minutes is dropped and one at
				// t+11 minutes goes out. The timestamp is stored before sending, so a failed send
				// still counts.
				long maxTimeSentToAllow = System.currentTimeMillis() - TIME_LIMIT;
				if (lastSentTime >= maxTimeSentToAllow) {
					return;
				}
				EXCEPTION_THROTTLING.put(exceptionClass, System.currentTimeMillis());
			}
		}
		
		try {
			// The holders are filled before sending and cleared in finally, so a thread reused for
			// another request does not keep them.
			TalretroServerFixopiaAddon.request.set(request);
			TalretroServerFixopiaAddon.cause.set(exception);
			Fixopia.sendErrorMail(exception);
		} finally {
			TalretroServerFixopiaAddon.cause.remove();
			TalretroServerFixopiaAddon.request.remove();
		}
	}
}
