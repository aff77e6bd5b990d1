/*
 * Converts one XML answer to JSON with XMLtoJSONDocumentWriter and compares the whole text with
 * the expected string.
 */
package cz.talretro.net.server.services.writers;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.talretro.api.XmlContentWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/**
 * An XML answer as JSON: the root element as the one key, attributes "@name", attributes of a
 * value "name@attribute", repeated siblings an array, empty elements "".
 */
class XMLtoJSONDocumentWriterTest {

	@Test
	void xmlAnswerBecomesJsonWithAttributeKeysAndArraysOfRepeatedElements() throws Exception {
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<talretro version=\"1.0\">\n"
				+ " <adresar><id>1</id><nazev>Kůň \"A\"\\\n</nazev><poznam/>"
				+ "<firma ref=\"/c/f/adresar/2\" showAs=\"B\">code:B</firma>"
				+ "<kontakty><kontakt><email>a@x.cz</email></kontakt><kontakt><email>b@x.cz</email></kontakt></kontakty></adresar>\n"
				+ " <adresar><id>2</id><kontakty><kontakt><email>c@x.cz</email></kontakt></kontakty></adresar>\n"
				+ " <success>false</success><message messageCode=\"notFound\">Nenalezeno</message>\n"
				+ "</talretro>";
		// The XML declaration and the whitespace between elements leave no trace, and the second
		// adresar's single kontakt stays an object, not a one-element array. Quotes, the backslash
		// and the newline are escaped, and every value, false included, remains a string.
		assertEquals("{\"talretro\":{\"@version\":\"1.0\","
				+ "\"adresar\":[{\"id\":\"1\",\"nazev\":\"Kůň \\\"A\\\"\\\\\\n\",\"poznam\":\"\","
				+ "\"firma\":\"code:B\",\"firma@ref\":\"/c/f/adresar/2\",\"firma@showAs\":\"B\","
				+ "\"kontakty\":{\"kontakt\":[{\"email\":\"a@x.cz\"},{\"email\":\"b@x.cz\"}]}},"
				+ "{\"id\":\"2\",\"kontakty\":{\"kontakt\":{\"email\":\"c@x.cz\"}}}],"
				+ "\"success\":\"false\",\"message\":\"Nenalezeno\",\"message@messageCode\":\"notFound\"}}",
				toJson(xml));
	}

	private static String toJson(String xml) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only the entity, its class and the output stream are given; the other writeTo arguments
		// are null.
		new XMLtoJSONDocumentWriter().writeTo(new XmlContentWrapper(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
				XmlContentWrapper.class, null, null, null, null, out);
		return out.toString(StandardCharsets.UTF_8);
	}
}
