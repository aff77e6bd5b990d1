package cz.talretro.service;

/**
 * Error caused by the user's input; the internal error mapper answers it with 400 instead of 500.
 */
public class WSUserErrorException extends RuntimeException {

	private static final long serialVersionUID = 8913263720532178043L;

	public WSUserErrorException(String message) {
		super(message);
	}
}
