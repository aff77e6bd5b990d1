package cz.talretro.net.connector;

import cz.talretro.util.AuthUtils;
import cz.talretro.util.WSUtils;

import java.io.Serializable;
import java.util.Date;
import java.util.concurrent.TimeUnit;

/**
 * Long-lived token that lets a web client get a new session without the password. The client
 * holds the full token (user uuid and plain secret); the central database keeps only the
 * salted hash of the secret and the expiry.
 */
public final class RefreshToken implements Serializable {
	private static final long serialVersionUID = 1L;

	/** How long a new token is valid. */
	public static final long VALIDITY_DAYS = 30;

	/** Separates the user uuid from the plain secret in the full token. */
	private static final char SEPARATOR = ':';

	/** Hex characters of a new plain secret. */
	private static final int PLAIN_TOKEN_LENGTH = 64;

	private final String username;
	private final String uuid;
	private final String plainToken;
	private final String hashedToken;
	private final Date expiryDate;

	public RefreshToken(String username, String uuid, String plainToken, String hashedToken, Date expiryDate) {
		this.username = username;
		this.uuid = uuid;
		this.plainToken = plainToken;
		this.hashedToken = hashedToken;
		this.expiryDate = expiryDate;
	}

	/**
	 * A new random token for the user, valid for {@link #VALIDITY_DAYS} days from now.
	 */
	public static RefreshToken newToken(String username, String uuid) {
		String plain = WSUtils.randomHexadecimalString(PLAIN_TOKEN_LENGTH);
		String hashed = new AuthUtils().encryptPasswordForSave(plain);
		Date expiry = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(VALIDITY_DAYS));
		return new RefreshToken(username, uuid, plain, hashed, expiry);
	}

	/**
	 * No token for the user; storing it clears the user's token.
	 */
	public static RefreshToken empty(String username) {
		return new RefreshToken(username, null, null, null, null);
	}

	/**
	 * Parses the token that the client sent back (uuid, separator, plain secret).
	 *
	 * @throws IllegalArgumentException when the text is not a full token
	 */
	public static RefreshToken fromFullToken(String fullToken) {
		if (fullToken == null) {
			throw new IllegalArgumentException("Refresh token is missing");
		}
		int pos = fullToken.lastIndexOf(SEPARATOR);
		if (pos <= 0 || pos == fullToken.length() - 1) {
			throw new IllegalArgumentException("Invalid refresh token");
		}
		return new RefreshToken(null, fullToken.substring(0, pos), fullToken.substring(pos + 1), null, null);
	}

	public String getUsername() {
		return username;
	}

	public String getUuid() {
		return uuid;
	}

	public String getPlainToken() {
		return plainToken;
	}

	public String getHashedToken() {
		return hashedToken;
	}

	public Date getExpiryDate() {
		return expiryDate;
	}

	/**
	 * The text given to the client, or null when the plain secret is not known (stored tokens).
	 */
	public String getFullToken() {
		if (uuid == null || plainToken == null) {
			return null;
		}
		return uuid + SEPARATOR + plainToken;
	}

	/**
	 * A stored token exists and has not expired.
	 */
	public boolean hasValidToken() {
		return hashedToken != null && expiryDate != null && expiryDate.after(new Date());
	}

	/**
	 * Valid, and issued at most the given number of hours ago (the issue time is the expiry less
	 * the validity).
	 */
	public boolean isValidAndNotOlderThan(int hours) {
		if (!hasValidToken()) {
			return false;
		}
		long issued = expiryDate.getTime() - TimeUnit.DAYS.toMillis(VALIDITY_DAYS);
		return System.currentTimeMillis() - issued <= TimeUnit.HOURS.toMillis(hours);
	}

	@Override
	public String toString() {
		return "RefreshToken[user=" + username + ", uuid=" + uuid + ", expiry=" + expiryDate + "]";
	}
}
