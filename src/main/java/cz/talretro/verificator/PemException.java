package cz.talretro.verificator;

/**
 * A PEM file (e.g. the license CA certificate) is missing or holds no usable certificate.
 */
public class PemException extends LicenseException {

	private static final long serialVersionUID = -1549406307930316512L;

	public PemException(String message) {
		super(message);
	}

	public PemException(String message, Throwable cause) {
		super(message, cause);
	}
}
