package cz.talretro.auth.totp;

import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDateTime;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;

/**
 * Time-based one-time passwords (RFC 6238: HMAC-SHA1, 6 digits, 30 s steps) as used by
 * authenticator apps. A code of the previous or the next step is accepted too.
 */
public class OTPVerificator {

	private static final String ALGORITHM = "HmacSHA1";
	private static final int DIGITS = 6;
	private static final int DIGITS_MODULO = 1_000_000;
	private static final long TIME_STEP_SECONDS = 30;
	/** Steps accepted on either side of the current one. */
	private static final int WINDOW = 1;
	private static final int SECRET_BYTES = 20;

	private static final SecureRandom RANDOM = new SecureRandom();

	/**
	 * A new random shared secret, Base32 without padding.
	 */
	public String genTOTP() {
		final byte[] secret = new byte[SECRET_BYTES];
		RANDOM.nextBytes(secret);
		return new Base32().encodeToString(secret).replace("=", "");
	}

	/**
	 * The otpauth:// URI (for a QR code) that registers the secret in an authenticator app.
	 */
	public String getOTPUrl(String username, String issuer, String secret) {
		return "otpauth://totp/" + encode(issuer) + ":" + encode(username) + "?secret=" + secret + "&issuer="
				+ encode(issuer) + "&algorithm=SHA1&digits=" + DIGITS + "&period=" + TIME_STEP_SECONDS;
	}

	/**
	 * Whether the code is the secret's code now (within the window).
	 */
	public boolean verifyOTP(String secret, String code) {
		if (secret == null || code == null) {
			return false;
		}
		final String trimmed = code.trim().replace(" ", "");
		if (trimmed.length() != DIGITS || !trimmed.chars().allMatch(Character::isDigit)) {
			return false;
		}
		final byte[] key = new Base32().decode(secret.trim().toUpperCase());
		if (key.length == 0) {
			return false;
		}
		final long step = System.currentTimeMillis() / 1000 / TIME_STEP_SECONDS;
		boolean valid = false;
		for (int offset = -WINDOW; offset <= WINDOW; offset++) {
			final String expected = code(key, step + offset);
			valid |= MessageDigest.isEqual(expected.getBytes(StandardCharsets.US_ASCII),
					trimmed.getBytes(StandardCharsets.US_ASCII));
		}
		return valid;
	}

	/**
	 * Whether the clocks differ so much that the client's codes fall outside the accepted window.
	 */
	public boolean isTimeDifferenceSignificant(LocalDateTime clientTime, LocalDateTime serverTime) {
		return Math.abs(Duration.between(clientTime, serverTime).getSeconds()) > WINDOW * TIME_STEP_SECONDS;
	}

	private static String code(byte[] key, long step) {
		final byte[] hash;
		try {
			final Mac mac = Mac.getInstance(ALGORITHM);
			mac.init(new SecretKeySpec(key, ALGORITHM));
			hash = mac.doFinal(ByteBuffer.allocate(Long.BYTES).putLong(step).array());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(ALGORITHM + " is not available", e);
		}
		// dynamic truncation (RFC 4226, 5.3)
		final int offset = hash[hash.length - 1] & 0x0f;
		final int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16)
				| ((hash[offset + 2] & 0xff) << 8) | (hash[offset + 3] & 0xff);
		return String.format("%0" + DIGITS + "d", binary % DIGITS_MODULO);
	}

	private static String encode(String value) {
		return URLEncoder.encode(value != null ? value : "", StandardCharsets.UTF_8).replace("+", "%20");
	}
}
