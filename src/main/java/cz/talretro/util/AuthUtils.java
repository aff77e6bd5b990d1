package cz.talretro.util;

import java.util.Locale;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Password hashes stored in the form "type:salt:hash", where hash is the hex digest of the salt
 * followed by the password (UTF-8).
 */
public class AuthUtils {

	/** Hash type of newly stored passwords. */
	public static final String DEFAULT_HASH_TYPE = "sha256";

	private static final int SALT_LENGTH = 32;

	public AuthUtils() {
	}

	/**
	 * Hash types "md5", "sha1", "sha256" and "sha512" (any case) are supported.
	 */
	public boolean isHashSupported(String type) {
		return algorithm(type) != null;
	}

	/**
	 * The stored form of the password with a new random salt.
	 */
	public String encryptPasswordForSave(String plainTextPassword) {
		return encryptPassword(plainTextPassword, DEFAULT_HASH_TYPE, WSUtils.randomHexadecimalString(SALT_LENGTH));
	}

	/**
	 * The stored form "type:salt:hash" of the password.
	 *
	 * @throws IllegalArgumentException for an unsupported hash type
	 */
	public static String encryptPassword(String plainTextPassword, String type, String salt) {
		final String algorithm = algorithm(type);
		if (algorithm == null) {
			throw new IllegalArgumentException("Unsupported password hash type: " + type);
		}
		final String hash = new DigestUtils(algorithm).digestAsHex(salt + plainTextPassword);
		return type + ":" + salt + ":" + hash;
	}

	private static String algorithm(String type) {
		if (type == null) {
			return null;
		}
		switch (type.toLowerCase(Locale.ROOT)) {
			case "md5":
				return "MD5";
			case "sha1":
				return "SHA-1";
			case "sha256":
				return "SHA-256";
			case "sha512":
				return "SHA-512";
			default:
				return null;
		}
	}
}
