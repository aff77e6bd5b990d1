package cz.talretro.service;

/**
 * The record was changed or locked by someone else meanwhile (answered with 409 Conflict).
 */
public class ConcurrentAccessException extends RuntimeException {

	private static final long serialVersionUID = -6995040467207318930L;

	public ConcurrentAccessException(String message) {
		super(message);
	}
}
