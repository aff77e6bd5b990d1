package cz.talretro.util;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;

/**
 * Null-safe string helpers of the server; most delegate to commons-lang3.
 */
public final class WSStringUtils {

	private WSStringUtils() {
	}

	public static boolean isEmpty(CharSequence cs) {
		return StringUtils.isEmpty(cs);
	}

	public static boolean isNotEmpty(CharSequence cs) {
		return StringUtils.isNotEmpty(cs);
	}

	public static boolean isBlank(CharSequence cs) {
		return StringUtils.isBlank(cs);
	}

	public static boolean isNotBlank(CharSequence cs) {
		return StringUtils.isNotBlank(cs);
	}

	public static boolean equals(CharSequence cs1, CharSequence cs2) {
		return StringUtils.equals(cs1, cs2);
	}

	public static boolean equalsIgnoreCase(CharSequence cs1, CharSequence cs2) {
		return StringUtils.equalsIgnoreCase(cs1, cs2);
	}

	public static String trim(String str) {
		return StringUtils.trim(str);
	}

	public static String trimToNull(String str) {
		return StringUtils.trimToNull(str);
	}

	public static String abbreviate(String str, int maxWidth) {
		return StringUtils.abbreviate(str, maxWidth);
	}

	public static String appendIfMissing(String str, CharSequence suffix) {
		return StringUtils.appendIfMissing(str, suffix);
	}

	public static String removeEnd(String str, String remove) {
		return StringUtils.removeEnd(str, remove);
	}

	public static String capitalize(String str) {
		return StringUtils.capitalize(str);
	}

	public static String deleteWhitespace(String str) {
		return StringUtils.deleteWhitespace(str);
	}

	public static String substringAfterLast(String str, String separator) {
		return StringUtils.substringAfterLast(str, separator);
	}

	public static String toLowerCase(String str) {
		return str == null ? null : str.toLowerCase(Locale.ROOT);
	}

	public static String toUpperCase(String str) {
		return str == null ? null : str.toUpperCase(Locale.ROOT);
	}

	/**
	 * The first maxLength characters, or the whole string when it is shorter.
	 */
	public static String cut(String str, int maxLength) {
		return StringUtils.left(str, maxLength);
	}

	public static String escapeHtml(String str) {
		return StringEscapeUtils.escapeHtml4(str);
	}

	public static String join(Object[] array, String separator) {
		return StringUtils.join(array, separator);
	}

	public static String join(Iterable<?> iterable, String separator) {
		return StringUtils.join(iterable, separator);
	}

	/**
	 * Joins the parts that are not empty, e.g. (" ", "Jan", null, "Novák") gives "Jan Novák".
	 */
	public static String joinNotEmpty(String separator, String... parts) {
		final StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (StringUtils.isEmpty(part)) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append(separator);
			}
			sb.append(part);
		}
		return sb.toString();
	}

	/**
	 * Compares texts such as company names by the rules of the Czech alphabet.
	 */
	public static Comparator<String> getComparator() {
		final Collator collator = Collator.getInstance(new Locale("cs", "CZ"));
		return (s1, s2) -> collator.compare(StringUtils.defaultString(s1), StringUtils.defaultString(s2));
	}

	/**
	 * A name usable as an identifier (company id, database name): accents stripped, lower case,
	 * every character other than a-z, 0-9 and '_' replaced by '_'. "Firma s.r.o." gives
	 * "firma_s_r_o_".
	 */
	public static String machineName(String name) {
		if (name == null) {
			return null;
		}
		final String plain = StringUtils.stripAccents(name.trim()).toLowerCase(Locale.ROOT);
		final StringBuilder sb = new StringBuilder(plain.length());
		for (int i = 0; i < plain.length(); i++) {
			final char c = plain.charAt(i);
			sb.append((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '_' ? c : '_');
		}
		return sb.toString();
	}

	/**
	 * The host part of an absolute URL, null when the text has none or is not a URL.
	 */
	public static String parseHost(String url) {
		if (StringUtils.isBlank(url)) {
			return null;
		}
		try {
			return new URI(url.trim()).getHost();
		} catch (URISyntaxException e) {
			return null;
		}
	}

	/**
	 * The message without the message code markers that {@link WSUtils#parseMessageCode(String)}
	 * reads.
	 */
	public static String removeMessageCodes(String message) {
		if (message == null) {
			return null;
		}
		return WSUtils.MESSAGE_CODE_PATTERN.matcher(message).replaceAll("").trim();
	}
}
