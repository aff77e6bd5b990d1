package cz.talretro.util;

/**
 * The licence does not allow running on the customer's own server.
 */
public class LocalInstallationNotEnabledInLicenseException extends PaymentRequiredException {

	private static final long serialVersionUID = 1L;

	public LocalInstallationNotEnabledInLicenseException(String message) {
		super(message);
	}
}
