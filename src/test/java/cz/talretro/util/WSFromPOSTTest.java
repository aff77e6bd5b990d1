/*
 * Builds a posted form for a faktura-vydana record with a Czech locale and runs it through
 * WSFromPOST.convertFromPost. It then checks the XML it returns. A datetime field in the locale's
 * short date-time format must come out as ISO text with seconds. A numeric field sent empty,
 * together with its -hadValue marker, must come out as an empty element, and no import errors may
 * be reported.
 */
package cz.talretro.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.PropertyDescriptor.PropertyType;

import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import org.junit.jupiter.api.Test;

/**
 * The record edit form's values as RestActionHelper hands them on: a date and time in the short
 * form the form prints, and a number field the user cleared.
 */
class WSFromPOSTTest {

	@Test
	void aShortDateTimeIsReadAndAClearedNumberIsWrittenEmpty() throws Exception {
		Locale cs = new Locale("cs", "CZ");
		MultivaluedMapImpl values = new MultivaluedMapImpl();
		// The value is formatted by the same short-style DateFormat the parser faces, so the test
		// does not depend on the exact Czech short pattern; month index 11 is the twelfth month,
		// hence 12 in the expected ISO text.
		values.add("datVyst", DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, cs)
				.format(new GregorianCalendar(2026, 11, 17, 9, 30).getTime()));
		values.add("sumCelkem", "");
		// The marker goes with the empty value; the test expects the field written as an empty
		// element rather than left out.
		values.add("sumCelkem-hadValue", "true");
		ImportResult result = new ImportResult();

		String xml = new String(WSFromPOST.convertFromPost("faktura-vydana", cs, values,
				List.of(property("datVyst", PropertyType.datetime), property("sumCelkem", PropertyType.numeric)), result, List.of()),
				StandardCharsets.UTF_8);

		// The message supplier runs only when the assertion fails, so get(0) is never called on an
		// empty list.
		assertTrue(result.getErrors().isEmpty(), () -> result.getErrors().get(0).toString());
		assertTrue(xml.contains("<datVyst>2026-12-17T09:30:00"), xml);
		assertTrue(xml.contains("<sumCelkem></sumCelkem>"), xml);
	}

	private static PropertyDescriptor property(String name, PropertyType type) {
		return new PropertyDescriptor() {
			@Override
			public String getPropertyName() {
				return name;
			}

			@Override
			public PropertyType getType() {
				return type;
			}

			@Override
			public EvidenceType getFkEvidenceType() {
				return null;
			}
		};
	}
}
