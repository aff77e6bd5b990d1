package cz.talretro.util.jdbc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Hex;

/**
 * PostgreSQL application_name values that carry a trace id, so database sessions can be matched
 * to a trace. PostgreSQL keeps at most 63 bytes of application_name; the application part is
 * shortened so the trace id always fits.
 */
public final class TracedApplicationName {

	private static final int MAX_LENGTH = 63;
	private static final String SEPARATOR = " trace:";

	private TracedApplicationName() {
	}

	/**
	 * For example "TalreTro 1.0 trace:4bf92f3577b34da6a3ce929d0e0e4736".
	 */
	public static String withTraceId(String applicationName, String traceId) {
		String suffix = SEPARATOR + traceId;
		String name = applicationName == null ? "" : applicationName;
		int available = MAX_LENGTH - suffix.length();
		if (available < 0) {
			return suffix.trim();
		}
		// only ASCII is kept, so that the length in characters equals the length in bytes
		name = name.replaceAll("[^\\x20-\\x7e]", "?");
		if (name.length() > available) {
			name = name.substring(0, available);
		}
		return name + suffix;
	}

	/**
	 * Trace id (32 lower-case hex characters, as in W3C trace context) derived from an
	 * authentication session id; the same session always gives the same id. Null for null.
	 */
	public static String traceIdOf(Object authSessionId) {
		if (authSessionId == null) {
			return null;
		}
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256")
					.digest(authSessionId.toString().getBytes(StandardCharsets.UTF_8));
			byte[] id = new byte[16];
			System.arraycopy(digest, 0, id, 0, id.length);
			return new String(Hex.encodeHex(id));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
