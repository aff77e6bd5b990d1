package cz.talretro.verificator;

/**
 * The license data is not a readable license (wrong format, missing part, bad encoding).
 */
public class LicenseException extends VerificatorException {

	private static final long serialVersionUID = -4939236990826045386L;

	public LicenseException(String message) {
		super(message);
	}

	public LicenseException(String message, Throwable cause) {
		super(message, cause);
	}
}
