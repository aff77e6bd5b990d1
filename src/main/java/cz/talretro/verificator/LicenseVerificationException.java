package cz.talretro.verificator;

/**
 * The license is readable but its signature or certificate chain does not verify against the
 * license CA.
 */
public class LicenseVerificationException extends LicenseException {

	private static final long serialVersionUID = 5904120843557424113L;

	public LicenseVerificationException(String message) {
		super(message);
	}

	public LicenseVerificationException(String message, Throwable cause) {
		super(message, cause);
	}
}
