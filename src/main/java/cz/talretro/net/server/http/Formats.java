/*
 * Holds number and date formatters for one locale, creating each one on first call and returning
 * that same instance afterwards. isValid is a static check that does not use any instance.
 */
package cz.talretro.net.server.http;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

public final class Formats {
	/**
	 * Pro cesky format d.M.yyyy e.g. 31.12.2010
	 */
	public static final String DATE = "d.M.yyyy";
	/**
	 * Pro cesky format d.M.yyyy H:mm e.g. 31.12.2010 8:00
	 */
	public static final String DATE_TIME = "d.M.yyyy H:mm";

	public static final String DATE_SHORT_SLASH = "MM/yyyy";

	private final Locale locale;

	private NumberFormat integer;
	private NumberFormat decimal;
	private DateFormat date;
	private DateFormat dateTime;

	/**
	 * The constructor is package-private, so code outside the package gets instances through
	 * FormatsProvider.createFormats.
	 */
	Formats(Locale locale) {
		this.locale = locale;
	}

	public NumberFormat integer() {
		if (integer == null) {
			integer = NumberFormat.getIntegerInstance(locale);
		}
		return integer;
	}

	public NumberFormat decimal() {
		if (decimal == null) {
			// The locale is not applied here, and "0.00" always gives two decimals: 2 becomes
			// "2.00" and 3.14159 becomes "3.14".
			decimal = new DecimalFormat("0.00");
		}
		return decimal;
	}

	public DateFormat date() {
		if (date == null) {
			date = new SimpleDateFormat(DATE);
		}
		return date;
	}

	public DateFormat dateTime() {
		if (dateTime == null) {
			dateTime = new SimpleDateFormat(DATE_TIME);
		}
		return dateTime;
	}

	public static boolean isValid(final String date, final String format) {
		// The text is parsed into a year and month, and any exception gives false. With "MM/yyyy",
		// "12/2010" passes and "13/2010" fails.
		DateTimeFormatter dateFormatter = DateTimeFormatter.ofPattern(format, Locale.US);

		try {
			YearMonth.parse(date, dateFormatter);
			return true;
		} catch (Exception ignore) {
			return false;
		}
	}
}
