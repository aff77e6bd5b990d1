package cz.talretro.util;

/**
 * The XML input cannot be parsed or read.
 */
public class WSXMLUncorrectException extends Exception {

	private static final long serialVersionUID = 1L;

	public WSXMLUncorrectException(String message, Throwable cause) {
		super(message, cause);
	}
}
