package cz.talretro.service;

/**
 * The license does not allow the login at all.
 */
public class WSBlockedLicenseException extends WSBusinessException {

	private static final long serialVersionUID = -6262457930561436215L;

	public WSBlockedLicenseException(String message) {
		super(message);
	}
}
