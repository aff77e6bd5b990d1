/*
 * Answers questions about the running operating system from the values commons-lang3 SystemUtils
 * reads at startup. isLeopard parses the OS version string into major and minor numbers.
 */
package cz.talretro.util;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.math.NumberUtils;

/**
 * Operating system checks.
 */
public final class WSOSUtil {

	private WSOSUtil() {
	}

	public static String getOSName() {
		return SystemUtils.OS_NAME;
	}

	public static boolean isWindows() {
		return SystemUtils.IS_OS_WINDOWS;
	}

	public static boolean isMac() {
		return SystemUtils.IS_OS_MAC;
	}

	/**
	 * Linux and other Unix systems, macOS excluded.
	 */
	public static boolean isUnix() {
		// SystemUtils counts macOS as Unix, so it is excluded here explicitly.
		return SystemUtils.IS_OS_UNIX && !SystemUtils.IS_OS_MAC;
	}

	/**
	 * macOS 10.5 (Leopard) or later.
	 */
	public static boolean isLeopard() {
		if (!isMac()) {
			return false;
		}
		// "10.4.11" gives major 10 and minor 4, so false; "10.5" and "11.2" give true. Non-numeric
		// parts become 0 through NumberUtils.toInt, and an empty version gives false.
		final String[] parts = StringUtils.split(SystemUtils.OS_VERSION, '.');
		final int major = parts.length > 0 ? NumberUtils.toInt(parts[0]) : 0;
		final int minor = parts.length > 1 ? NumberUtils.toInt(parts[1]) : 0;
		return major > 10 || (major == 10 && minor >= 5);
	}
}
