package cz.talretro.stapler.export;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Turns values given to a {@link DataWriter} into text: numbers without exponent, dates as
 * ISO 8601 date-time, unless the writer was given its own formats.
 */
final class ValueFormatter {
	private static final String ISO_DATE_TIME = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX";

	private final DateFormat dateFormat;
	private final NumberFormat numberFormat;

	ValueFormatter(DateFormat dateFormat, NumberFormat numberFormat) {
		this.dateFormat = dateFormat;
		this.numberFormat = numberFormat;
	}

	String format(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return (String) value;
		}
		if (value instanceof Calendar) {
			return formatDate(((Calendar) value).getTime());
		}
		if (value instanceof Date) {
			return formatDate((Date) value);
		}
		if (value instanceof Number) {
			return formatNumber((Number) value);
		}
		if (value instanceof Enum) {
			return ((Enum<?>) value).name();
		}
		return value.toString();
	}

	private String formatDate(Date date) {
		// DateFormat is not thread safe; a writer is used by one thread only, its format too
		DateFormat format = dateFormat != null ? dateFormat : new SimpleDateFormat(ISO_DATE_TIME);
		return format.format(date);
	}

	private String formatNumber(Number number) {
		if (numberFormat != null) {
			return numberFormat.format(number);
		}
		if (number instanceof BigDecimal) {
			return ((BigDecimal) number).toPlainString();
		}
		if ((number instanceof Double || number instanceof Float)) {
			double d = number.doubleValue();
			if (Double.isNaN(d) || Double.isInfinite(d)) {
				return number.toString();
			}
			return new BigDecimal(number.toString()).toPlainString();
		}
		if (number instanceof BigInteger) {
			return number.toString();
		}
		return number.toString();
	}
}
