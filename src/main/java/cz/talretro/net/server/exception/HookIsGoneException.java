package cz.talretro.net.server.exception;

/**
 * raised as indicator of HTTP status code 410
 *
 */
public class HookIsGoneException extends HookFiringException {
	/**
	 * Carries no fields; the exception type alone is the signal.
	 */
	private static final long serialVersionUID = 4012827824380805644L;

}
