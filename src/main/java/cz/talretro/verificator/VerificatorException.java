package cz.talretro.verificator;

/**
 * A license could not be read or verified.
 */
public class VerificatorException extends cz.talretro.verificator.impl.LicenseException {

	private static final long serialVersionUID = 7360858446066893311L;

	public VerificatorException(String message) {
		super(message);
	}

	public VerificatorException(String message, Throwable cause) {
		super(message, cause);
	}
}
