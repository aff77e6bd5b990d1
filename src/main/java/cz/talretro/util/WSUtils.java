package cz.talretro.util;

import cz.talretro.net.server.TalreTroServer;
import cz.talretro.service.WSBusinessException;
import cz.talretro.system.IsCloudInfo;
import cz.talretro.vo.MessageCode;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * General helpers of the server.
 */
public final class WSUtils {

	/**
	 * A message code carried in a message text: "[[code]]", e.g. "[[userNotFound]] User not found".
	 */
	static final Pattern MESSAGE_CODE_PATTERN = Pattern.compile("\\[\\[([A-Za-z0-9_.\\-]+)\\]\\]\\s*");

	private static final SecureRandom RANDOM = new SecureRandom();

	private static final int MIN_JAVA_VERSION = 11;

	private WSUtils() {
	}

	public static <T> T defaultIfNull(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	public static boolean isNotEmpty(Collection<?> collection) {
		return collection != null && !collection.isEmpty();
	}

	/**
	 * The collection itself, or null when it is empty (so it is left out of the output).
	 */
	public static <C extends Collection<?>> C nullIfEmpty(C collection) {
		return isNotEmpty(collection) ? collection : null;
	}

	/**
	 * Runs the call and rethrows its checked exception unchecked.
	 */
	public static <T> T eatCheckExp(Callable<T> call) {
		try {
			return call.call();
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * The bundle text, or null when the bundle has no such key.
	 */
	public static String getString(ResourceBundle bundle, String key) {
		try {
			return bundle.getString(key);
		} catch (MissingResourceException e) {
			return null;
		}
	}

	/**
	 * "true", "yes", "on", "1" give TRUE, "false", "no", "off", "0" give FALSE (any case), anything
	 * else null.
	 */
	public static Boolean parseBoolean(String value) {
		if (value == null) {
			return null;
		}
		final String v = value.trim();
		if ("1".equals(v)) {
			return Boolean.TRUE;
		}
		if ("0".equals(v)) {
			return Boolean.FALSE;
		}
		return BooleanUtils.toBooleanObject(v);
	}

	/**
	 * Parses amounts in the given order; a blank value gives null. Spaces are ignored and a decimal
	 * comma is accepted, so "1 234,50" gives 1234.5.
	 */
	public static Double[] parseCastky(String[] values) throws WSBusinessException {
		final Double[] result = new Double[values.length];
		for (int i = 0; i < values.length; i++) {
			final String value = StringUtils.deleteWhitespace(values[i]);
			if (StringUtils.isEmpty(value)) {
				continue;
			}
			try {
				result[i] = Double.valueOf(value.replace(',', '.'));
			} catch (NumberFormatException e) {
				throw new WSBusinessException(String.format("Invalid amount '%s'", values[i]), e);
			}
		}
		return result;
	}

	public static MessageCode parseMessageCode(String message) {
		return parseMessageCode(message, null);
	}

	/**
	 * Splits a message into its code (the first "[[code]]" marker, if any) and the text without
	 * markers. Never returns null; a null message gives a null text.
	 */
	public static MessageCode parseMessageCode(String message, String detail) {
		if (message == null) {
			return new MessageCode(null, null, detail);
		}
		final Matcher m = MESSAGE_CODE_PATTERN.matcher(message);
		final String code = m.find() ? m.group(1) : null;
		return new MessageCode(code, WSStringUtils.removeMessageCodes(message), detail);
	}

	/**
	 * The SQL comment that marks queries run for the given action, so that a running action can
	 * be found among the database backends.
	 */
	public static String commentForQuery(String action) {
		return "/* action: " + action + " */";
	}

	public static String randomHexadecimalString(int length) {
		final byte[] bytes = new byte[(length + 1) / 2];
		RANDOM.nextBytes(bytes);
		return Hex.encodeHexString(bytes).substring(0, length);
	}

	/**
	 * The remaining bytes of the buffers in hex; the buffers' positions are not changed.
	 */
	public static String bufferToString(ByteBuffer... buffers) {
		final StringBuilder sb = new StringBuilder();
		for (ByteBuffer buffer : buffers) {
			sb.append(Hex.encodeHexString(buffer.duplicate()));
		}
		return sb.toString();
	}

	/**
	 * The remaining bytes of the buffers decoded as UTF-8; the buffers' positions are not changed.
	 */
	public static String bufferToUnicodeString(ByteBuffer... buffers) {
		final StringBuilder sb = new StringBuilder();
		for (ByteBuffer buffer : buffers) {
			sb.append(StandardCharsets.UTF_8.decode(buffer.duplicate()));
		}
		return sb.toString();
	}

	/**
	 * Whether the server runs with a cloud configuration (see {@link IsCloudInfo}).
	 */
	public static boolean isCloud() {
		final IsCloudInfo info = FlexiContainer.getMainComponentIfExists(IsCloudInfo.class);
		return info != null && info.isCloud();
	}

	/**
	 * A development build (snapshot or alpha) counts as a test environment.
	 */
	public static boolean isTestEnvironment() {
		return isSnapshotOrAlfaVersion(TalreTroServer.getVersion());
	}

	public static boolean isCloudAndNotTest() {
		return isCloud() && !isTestEnvironment();
	}

	public static boolean isSnapshotVersion(String version) {
		return version != null && StringUtils.containsIgnoreCase(version, "SNAPSHOT");
	}

	public static boolean isSnapshotOrAlfaVersion(String version) {
		return isSnapshotVersion(version)
				|| StringUtils.containsIgnoreCase(version, "alfa") || StringUtils.containsIgnoreCase(version, "alpha");
	}

	/**
	 * Client and server fit together when they have the same major and minor version ("2024.3.1"
	 * and "2024.3.7"), or when either is a snapshot build.
	 */
	public static boolean isCompatibleVersion(String serverVersion, String clientVersion) {
		if (serverVersion == null || clientVersion == null) {
			return false;
		}
		if (isSnapshotVersion(serverVersion) || isSnapshotVersion(clientVersion)) {
			return true;
		}
		final String[] server = StringUtils.split(serverVersion, ".-");
		final String[] client = StringUtils.split(clientVersion, ".-");
		if (server.length < 2 || client.length < 2) {
			return serverVersion.equalsIgnoreCase(clientVersion);
		}
		return server[0].equals(client[0]) && server[1].equals(client[1]);
	}

	public static boolean isCurrentJavaVersionSupported() {
		return Runtime.version().feature() >= MIN_JAVA_VERSION;
	}

	/**
	 * Insertion-ordered map built in one expression: {@code WSMap.of("a", 1).and("b", "x")}. The
	 * values may be of mixed types; the map takes the value type that the target asks for.
	 */
	public static final class WSMap<K, V> extends LinkedHashMap<K, V> {

		private static final long serialVersionUID = 1L;

		public static <K, V> WSMap<K, V> of() {
			return new WSMap<K, V>();
		}

		public static <K, V> WSMap<K, V> of(K key, Object value) {
			return new WSMap<K, V>().and(key, value);
		}

		@SuppressWarnings("unchecked")
		public <W> WSMap<K, W> and(K key, Object value) {
			final WSMap<K, Object> map = (WSMap<K, Object>) this;
			map.put(key, value);
			return (WSMap<K, W>) map;
		}
	}
}
