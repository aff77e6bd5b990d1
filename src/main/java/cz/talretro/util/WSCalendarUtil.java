package cz.talretro.util;

import java.time.LocalDate;
import java.util.Calendar;
import java.util.function.Supplier;

import javax.xml.bind.DatatypeConverter;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;

/**
 * Date helpers.
 */
public final class WSCalendarUtil {

	private WSCalendarUtil() {
	}

	public static Calendar getActualCalendar() {
		return Calendar.getInstance();
	}

	/**
	 * Today (at midnight) moved by the given number of days; 1 gives tomorrow.
	 */
	public static Calendar getRelativeCalendar(int days) {
		final Calendar cal = DateUtils.truncate(getActualCalendar(), Calendar.DAY_OF_MONTH);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal;
	}

	/**
	 * Whether date falls on the same day as from or later, e.g. whether a feature that applies
	 * from a given day applies today.
	 */
	public static boolean isAfterOrSameDay(Calendar from, Calendar date) {
		return DateUtils.truncatedCompareTo(date, from, Calendar.DAY_OF_MONTH) >= 0;
	}

	/**
	 * The xsd:dateTime form, null for null.
	 */
	public static String formatToXml(Calendar cal) {
		return cal == null ? null : DatatypeConverter.printDateTime(cal);
	}

	/**
	 * Parses an ISO date (yyyy-MM-dd); a blank text gives the default.
	 *
	 * @throws java.time.format.DateTimeParseException for a text that is not such a date
	 */
	public static LocalDate parseLocalDate(String text, Supplier<LocalDate> defaultValue) {
		if (StringUtils.isBlank(text)) {
			return defaultValue.get();
		}
		return LocalDate.parse(text.trim());
	}
}
