package cz.talretro.util;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Input validation.
 */
public final class WSValidationUtil {

	private WSValidationUtil() {
	}

	/**
	 * A single plain address such as "jan@firma.cz" (no display name, no list).
	 */
	public static boolean isValidEmail(String email) {
		if (email == null || email.isEmpty()) {
			return false;
		}
		try {
			final InternetAddress address = new InternetAddress(email, true);
			address.validate();
			return email.equals(address.getAddress()) && address.getAddress().indexOf('@') > 0;
		} catch (AddressException e) {
			return false;
		}
	}
}
