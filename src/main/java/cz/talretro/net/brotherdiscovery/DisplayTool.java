package cz.talretro.net.brotherdiscovery;

import java.util.Date;

/**
 * Formats time spans for status pages, e.g. "1 d 2 h 3 min 4 s".
 */
public final class DisplayTool {

	private static final long SECOND = 1000L;
	private static final long MINUTE = 60 * SECOND;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	private static final long[] UNITS = { DAY, HOUR, MINUTE, SECOND };
	private static final String[] UNIT_NAMES = { "d", "h", "min", "s" };

	private DisplayTool() {
	}

	/**
	 * The span from one time to another in all units down to seconds, e.g. "2 h 0 min 5 s".
	 * Empty when a time is missing.
	 */
	public static String formatDifference(Date from, Date to) {
		return format(from, to, UNITS.length);
	}

	/**
	 * The span in its two largest units, e.g. "2 h 0 min" or "45 s".
	 */
	public static String formatDifferenceShort(Date from, Date to) {
		return format(from, to, 2);
	}

	private static String format(Date from, Date to, int maxUnits) {
		if (from == null || to == null) {
			return "";
		}
		long diff = to.getTime() - from.getTime();
		StringBuilder sb = new StringBuilder();
		if (diff < 0) {
			sb.append('-');
			diff = -diff;
		}
		int written = 0;
		for (int i = 0; i < UNITS.length && written < maxUnits; i++) {
			long count = diff / UNITS[i];
			// leading zero units are skipped; once a unit is written the smaller ones follow
			if (count == 0 && written == 0 && i < UNITS.length - 1) {
				continue;
			}
			if (written > 0) {
				sb.append(' ');
			}
			sb.append(count).append(' ').append(UNIT_NAMES[i]);
			diff -= count * UNITS[i];
			written++;
		}
		return sb.toString();
	}
}
