/*
 * Classifies a connection from its first eight bytes by matching fixed ASCII magic strings, HTTP
 * method prefixes and byte prefixes. getType tries the checks in a set order and returns a label.
 * The Type enum wraps three of the checks with a per-type flag. Every check expects exactly eight
 * bytes, and the asserts enforce that only when assertions are enabled.
 */
package cz.talretro.net.server.http;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Function;

public final class Detector {
	public static final int MAGIC_HEADER_BYTES_COUNT = 8;
	private static final String OLD_GZIP_MAGIC = "GZIP";
	private static final String GZIP_MAGIC = OLD_GZIP_MAGIC + OLD_GZIP_MAGIC;
	private static final String DEFLATE_MAGIC = "DEFLATED";
	private static final String OLD_FLEXIBEE_MAGIC = "JDWS";
	private static final byte[] PG_PREFIX = new byte[]{0, 0, 0, 8, 4, -46, 22, 47};
	private static final byte[] PG2_PLAIN_PREFIX = new byte[]{0, 0, 0};
	private static final byte[] PG4_PLAIN_PREFIX = new byte[]{0, 3, 0, 0};

	private Detector() {
	}

	public static boolean isHTTP(final byte[] b) {
		assert b.length == 8;

		String data = new String(b, StandardCharsets.US_ASCII);
		// Longer method names are cut to their first eight characters, such as "PROPPATC" and
		// "CHECKOUT", because only eight bytes are decoded. Bytes outside ASCII decode to a
		// replacement character and match nothing.
		return data.startsWith("GET ") || data.startsWith("POST ") || data.startsWith("CHECKIN ") || data
				.startsWith("CHECKOUT") || data.startsWith("VERSION-") || data.startsWith("HEAD ") || data
				.startsWith("BIND ") || data.startsWith("PROPFIND") || data.startsWith("LOCK ") || data
				.startsWith("UNLOCK ") || data.startsWith("REPORT ") || data.startsWith("ACL ") || data
				.startsWith("PROPPATC") || data.startsWith("COPY ") || data.startsWith("MOVE ") || data
				.startsWith("MKCOL ") || data.startsWith("DELETE") || data.startsWith("PUT ") || data
				.startsWith("OPTIONS ") || data.startsWith("TRACE ");
	}

	public static boolean isDeflate(final byte[] b) {
		assert b.length == 8;

		String data = new String(b, 0, 8, StandardCharsets.US_ASCII);
		return DEFLATE_MAGIC.equals(data);
	}

	public static boolean isGZIP(final byte[] b) {
		assert b.length == 8;

		String data = new String(b, 0, 8, StandardCharsets.US_ASCII);
		return GZIP_MAGIC.equals(data);
	}

	public static boolean isOldGZIP(final byte[] b) {
		assert b.length == 8;

		// Only the first four bytes are compared, so "GZIPGZIP" also passes here, and getType
		// tests isGZIP first to tell the two apart. isOldFlexiBee and isFlexiBee relate the same
		// way.
		String data = new String(b, 0, OLD_GZIP_MAGIC.length(), StandardCharsets.US_ASCII);
		return OLD_GZIP_MAGIC.equals(data);
	}

	public static boolean isFlexiBee(final byte[] b) {
		assert b.length == 8;

		String data = new String(b, 0, 8, StandardCharsets.US_ASCII);
		return (OLD_FLEXIBEE_MAGIC + OLD_FLEXIBEE_MAGIC).equals(data);
	}

	public static boolean isOldFlexiBee(final byte[] b) {
		assert b.length == 8;

		String data = new String(b, 0, OLD_FLEXIBEE_MAGIC.length(), StandardCharsets.US_ASCII);
		return OLD_FLEXIBEE_MAGIC.equals(data);
	}

	public static boolean isEncryptedPostgreSQL(final byte[] b) {
		assert b.length == 8;

		return Arrays.equals(PG_PREFIX, b);
	}

	public static boolean isPlainPostgreSQL(final byte[] b) {
		assert b.length == 8;

		// Bytes 0 to 2 and bytes 4 to 7 are compared, so byte 3 may hold any value.
		return Arrays.equals(PG2_PLAIN_PREFIX, Arrays.copyOfRange(b, 0, PG2_PLAIN_PREFIX.length))
				&&
				Arrays.equals(PG4_PLAIN_PREFIX,
						Arrays.copyOfRange(b,
								PG2_PLAIN_PREFIX.length + 1, PG2_PLAIN_PREFIX.length + 1 + PG4_PLAIN_PREFIX.length));
	}

	/**
	 * The order decides the label when several checks match. Input that matches none of them gets
	 * "UNKNOWN".
	 */
	public static String getType(byte[] bytes) {
		if (isPlainPostgreSQL(bytes)) {
			return "PLAIN_POSTGRESQL";
		}
		if (isDeflate(bytes)) {
			return "DEFLATE";
		}
		if (isGZIP(bytes)) {
			return "GZIP";
		}
		if (isOldGZIP(bytes)) {
			return "OLD_GZIP";
		}
		if (isEncryptedPostgreSQL(bytes)) {
			return "ENCRYPTED_POSTGRESQL";
		}
		if (isFlexiBee(bytes)) {
			return "FLEXIBEE";
		}
		if (isOldFlexiBee(bytes)) {
			return "OLD_FLEXIBEE";
		}
		if (isHTTP(bytes)) {
			return "HTTP";
		}
		return "UNKNOWN";
	}


	public enum Type {
		/**
		 * DEFLATED and PLAIN_FLEXI_PG_TUNNEL use the one-argument constructor, so keepHeaderBytes
		 * is true for them and false only for ENCRYPTED_PG.
		 */
		DEFLATED(bytes -> Detector.isDeflate(bytes)), ENCRYPTED_PG(false, bytes -> Detector.isEncryptedPostgreSQL(bytes)), PLAIN_FLEXI_PG_TUNNEL(bytes -> Detector.isFlexiBee(bytes)),;
		private final boolean keepHeaderBytes;
		private final Function<byte[], Boolean> detectFunction;

		Type(final Function<byte[], Boolean> detectFunction) {
			this(true, detectFunction);
		}

		Type(final boolean keepHeaderBytes, final Function<byte[], Boolean> detectFunction) {
			this.keepHeaderBytes = keepHeaderBytes;
			this.detectFunction = detectFunction;
		}

		public boolean keepHeaderBytes() {
			return this.keepHeaderBytes;
		}

		/**
		 * Every constant returns the same length, matching the eight bytes each check expects.
		 */
		public int getBytesLength() {
			return MAGIC_HEADER_BYTES_COUNT;
		}

		public boolean is(final byte[] bytes) {
			return this.detectFunction.apply(bytes);
		}
	}
}
