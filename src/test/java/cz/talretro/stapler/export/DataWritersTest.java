/*
 * Drives one fixed sequence of calls through the XML writer and then the JSON writer, and compares
 * each output with an exact string. The only part that depends on the writer's time zone is the
 * date, so sameInstant checks its instant and replaces it with a fixed text before the comparison.
 * A last check opens an array in a JSON writer and shows that an attribute is refused there.
 */
package cz.talretro.stapler.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.GregorianCalendar;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.stream.XMLOutputFactory;

import org.junit.jupiter.api.Test;

/**
 * One piece of code, two formats: numbers without exponent, dates in ISO 8601 with an offset,
 * null values left out of XML but null in JSON, attributes of values only where they can be kept.
 */
class DataWritersTest {

	@Test
	void valuesAreWrittenAlikeInXmlAndJson() throws Exception {
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// The expected text starts with the root element, so the writer puts no XML declaration
		// before it.
		write(new XMLDataWriter(XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(xml, "utf-8"), null));
		// 1.5E-5 comes out as 0.000015 and 1E+3 as 1000; the null globalVersion, the null poznam
		// value and the null showAs attribute produce nothing in XML.
		assertEquals("<talretro version=\"1.0\"><castka>0.000015</castka><sazba>1000</sazba><pocet>12345678901</pocet>"
				+ "<datum>2024-03-01T10:30:00.000+01:00</datum><operace>CREATE</operace><firma ref=\"/c/f/adresar/1\">code:A</firma>"
				+ "<polozky><polozka ref=\"/c/f/adresar/1\">P1</polozka><polozka>P2</polozka></polozky></talretro>", sameInstant(xml.toString(StandardCharsets.UTF_8)));

		StringWriter json = new StringWriter();
		write(new JSONDataWriter(json, null));
		// In JSON, object attributes become keys with @ in front, a value's attribute becomes a
		// name@ref key beside it, and poznam stays as null; the ref of P1 is lost inside the
		// array.
		assertEquals("{\"talretro\":{\"@version\":\"1.0\",\"castka\":\"0.000015\",\"sazba\":\"1000\",\"pocet\":\"12345678901\","
				+ "\"datum\":\"2024-03-01T10:30:00.000+01:00\",\"poznam\":null,\"operace\":\"CREATE\","
				+ "\"firma\":\"code:A\",\"firma@ref\":\"/c/f/adresar/1\",\"polozky\":[\"P1\",\"P2\"]}}", sameInstant(json.toString()));

		// JSON has no place for an attribute of an array
		JSONDataWriter writer = new JSONDataWriter(new StringWriter(), null);
		writer.startObject("talretro");
		writer.startArray("polozky", "polozka");
		// The call fails instead of quietly dropping the attribute.
		assertThrows(IllegalStateException.class, () -> writer.writeAttribute("version", "1.0"));
	}

	/**
	 * The date is written in the server's zone; it must be the instant 2024-03-01T10:30+01:00.
	 */
	private static String sameInstant(String text) {
		// Twelve characters of time cover hh:mm:ss.SSS, followed by either Z or an offset such as
		// +01:00.
		Matcher date = Pattern.compile("\\d{4}-\\d\\d-\\d\\dT[0-9:.]{12}(Z|[+-]\\d\\d:\\d\\d)").matcher(text);
		assertTrue(date.find(), text);
		// Compares instants, not texts, so any zone that gives the same moment passes.
		assertEquals(OffsetDateTime.parse("2024-03-01T10:30:00+01:00").toInstant(), OffsetDateTime.parse(date.group()).toInstant());
		// Only the matched date is replaced; the rest of the text is left for the exact
		// comparison.
		return date.replaceFirst("2024-03-01T10:30:00.000+01:00");
	}

	private static void write(DataWriter writer) throws Exception {
		// One hour in milliseconds; clear zeroes every field, milliseconds included, before set,
		// and month index 2 means March because Calendar counts months from 0.
		GregorianCalendar datum = new GregorianCalendar(new SimpleTimeZone(3600 * 1000, "CET"));
		datum.clear();
		datum.set(2024, 2, 1, 10, 30);
		Map<String, Object> ref = new LinkedHashMap<>();
		ref.put("ref", "/c/f/adresar/1");
		// A null attribute, which both writers leave out.
		ref.put("showAs", null);

		writer.startObject("talretro");
		writer.writeAttribute("version", "1.0");
		writer.writeAttribute("globalVersion", null);
		writer.value("castka", 1.5E-5);
		writer.value("sazba", new BigDecimal("1E+3"));
		writer.value("pocet", 12345678901L);
		writer.value("datum", datum);
		writer.value("poznam", null);
		// An enum value is written by its constant name.
		writer.value("operace", cz.talretro.api.changes.Change.Operation.CREATE);
		writer.valueWithAttribute("firma", "code:A", ref);
		writer.startArray("polozky", "polozka");
		writer.valueWithAttribute("polozka", "P1", ref);
		writer.value("polozka", "P2");
		writer.endArray();
		writer.endObject();
		// The tests read the output only after close, which completes the document.
		writer.close();
	}
}
