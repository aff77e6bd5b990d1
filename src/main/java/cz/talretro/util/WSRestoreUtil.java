package cz.talretro.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helpers for backup and restore.
 */
public final class WSRestoreUtil {

	private static final Pattern VERSION_PATTERN = Pattern.compile("PostgreSQL (\\d+)(?:\\.(\\d+))?(?:\\.(\\d+))?");

	private WSRestoreUtil() {
	}

	/**
	 * The server version in the form of server_version_num from the text of "select version()":
	 * "PostgreSQL 9.6.3 on x86_64..." gives 90603, "PostgreSQL 14.5 (Debian...)" gives 140005.
	 *
	 * @throws IllegalArgumentException when the text holds no PostgreSQL version
	 */
	public static double getDbServerVersionFromFullVersionString(String fullVersion) {
		final Matcher m = fullVersion == null ? null : VERSION_PATTERN.matcher(fullVersion);
		if (m == null || !m.find()) {
			throw new IllegalArgumentException("Unknown database server version: " + fullVersion);
		}
		final int major = Integer.parseInt(m.group(1));
		final int second = m.group(2) != null ? Integer.parseInt(m.group(2)) : 0;
		final int third = m.group(3) != null ? Integer.parseInt(m.group(3)) : 0;
		if (major >= 10) {
			// since 10 the version has two parts: major.minor
			return major * 10000 + second;
		}
		return major * 10000 + second * 100 + third;
	}
}
