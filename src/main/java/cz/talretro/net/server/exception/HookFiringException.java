package cz.talretro.net.server.exception;

/**
 * Base for exceptions raised when http hook is invoked and problem with target
 * is detected.
 *
 */
public abstract class HookFiringException extends Exception {
	/**
	 * Abstract and checked, so callers must catch or declare each concrete hook failure.
	 */
	private static final long serialVersionUID = 5127192480104037514L;
}
