package cz.talretro;

import java.rmi.RemoteException;
import java.lang.reflect.InvocationTargetException;

/**
 * Checked base of the application's own errors: business rule violations, missing data, bad
 * input. These are expected in normal operation and reported to the user, so their stack traces
 * are not worth logging.
 */
public class WSApplicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public WSApplicationException() {
		super();
	}

	public WSApplicationException(String message) {
		super(message);
	}

	public WSApplicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public WSApplicationException(Throwable cause) {
		super(cause);
	}

	/**
	 * Tells whether logging the stack trace of the given exception helps: false for application
	 * exceptions (also when wrapped in a remote call or reflective invocation), true for anything
	 * else, which points to a programming or environment error.
	 */
	public static boolean isStackTraceUseful(Throwable t) {
		Throwable e = t;
		while (e instanceof RemoteException || e instanceof InvocationTargetException) {
			Throwable inner = e instanceof InvocationTargetException
					? ((InvocationTargetException) e).getTargetException()
					: e.getCause();
			if (inner == null || inner == e) {
				break;
			}
			e = inner;
		}
		if (e == null) {
			return false;
		}
		return !(e instanceof WSApplicationException);
	}
}
