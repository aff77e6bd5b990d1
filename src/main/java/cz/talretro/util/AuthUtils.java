package cz.talretro.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Locale;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

/**
 * Password hashes stored in the form "type:salt:hash", where hash is the hex digest of the salt
 * followed by the password (UTF-8), or for the type "pbkdf2" the hex PBKDF2 (HMAC-SHA-256) key of
 * the password with the salt.
 */
public class AuthUtils {

	/** Hash type of newly stored passwords: a slow one, so a leaked hash is costly to guess. */
	public static final String DEFAULT_HASH_TYPE = "pbkdf2";

	private static final int PBKDF2_ITERATIONS = 600000;

	private static final int SALT_LENGTH = 32;

	public AuthUtils() {
	}

	/**
	 * Hash types "md5", "sha1", "sha256", "sha512" and "pbkdf2" (any case) are supported.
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
		final String hash = "pbkdf2".equalsIgnoreCase(type) ? pbkdf2(plainTextPassword, salt)
				: new DigestUtils(algorithm).digestAsHex(salt + plainTextPassword);
		return type + ":" + salt + ":" + hash;
	}

	private static String pbkdf2(String plainTextPassword, String salt) {
		try {
			final PBEKeySpec spec = new PBEKeySpec(plainTextPassword.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), PBKDF2_ITERATIONS, 256);
			return Hex.encodeHexString(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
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
			case "pbkdf2":
				return "PBKDF2WithHmacSHA256";
			default:
				return null;
		}
	}
}
