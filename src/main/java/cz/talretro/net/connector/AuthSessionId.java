package cz.talretro.net.connector;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * Id of a user's authentication session. The full id is a secret (it is the session cookie), so
 * logs, lists and URLs use the short id, a digest of it that cannot be turned back into the id.
 */
public final class AuthSessionId implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Hex characters of the digest kept in the short id. */
	private static final int SHORT_ID_LENGTH = 16;

	private final String sessionId;
	private transient String shortId;

	public AuthSessionId(String sessionId) {
		if (sessionId == null) {
			throw new IllegalArgumentException("sessionId must not be null");
		}
		this.sessionId = sessionId;
	}

	/**
	 * Null for a null text, otherwise the id with that text.
	 */
	public static AuthSessionId valueOf(String sessionId) {
		return sessionId == null ? null : new AuthSessionId(sessionId);
	}

	public String getSessionId() {
		return sessionId;
	}

	public String getShortId() {
		if (shortId == null) {
			try {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(sessionId.getBytes(StandardCharsets.UTF_8));
				shortId = Hex.encodeHexString(digest).substring(0, SHORT_ID_LENGTH);
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
		return shortId;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof AuthSessionId && sessionId.equals(((AuthSessionId) obj).sessionId);
	}

	@Override
	public int hashCode() {
		return sessionId.hashCode();
	}

	/**
	 * The short id, never the secret full id.
	 */
	@Override
	public String toString() {
		return getShortId();
	}
}
