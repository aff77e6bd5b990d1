package cz.talretro.service;

/**
 * The requested output format cannot be produced (answered with 406 Not Acceptable).
 */
public class UnsupportedOutputFormatException extends RuntimeException {

	private static final long serialVersionUID = 3349012207391720917L;

	public UnsupportedOutputFormatException(String message) {
		super(message);
	}
}
