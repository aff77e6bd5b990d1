/*
 * Round-trips company records through the format writers and back through the matching readers,
 * with no running server. export feeds a writer an XML string wrapped in XmlContentWrapper and a
 * fake UriInfo built from a query string, which is the writer's only source of options such as
 * delimiter, encoding and csv-attrs. importXml runs a reader lambda over the exported bytes into
 * an XMLDataWriter and returns the XML it wrote. The tests compare the written text, or for DBF
 * the table header, and the re-imported XML with expected strings.
 */
package cz.talretro.net.server.services.writers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.api.XmlContentWrapper;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.stapler.export.xml2csv.CSV2XMLImpl;
import cz.talretro.stapler.export.xml2dbf.DBF2XMLImpl;
import cz.talretro.stapler.export.xml2xls.XLS2XMLImpl;

import com.linuxense.javadbf.DBFReader;
import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.junit.jupiter.api.Test;

/**
 * Company data exported by the format writers (with the query parameters they read) and imported
 * back by the readers, driven as RestActionHelper drives them: the same records come back.
 */
class FormatExportImportTest {

	/**
	 * Two records with different fields: the first has an empty poznam, a name holding the
	 * delimiter, quotes and a comma, and a nested contact list; the second has mesto, which the
	 * first lacks.
	 */
	private static final String EXPORT = "<talretro version=\"1.0\">\n"
			+ " <adresar><id>1</id><kod>ŽLUŤ</kod><nazev>Kůň; \"hřebec\", a.s.</nazev><poznam></poznam>"
			+ "<kontakty><kontakt><email>kun@example.cz</email></kontakt></kontakty></adresar>\n"
			+ " <adresar><id>2</id><kod>B</kod><mesto>Brno</mesto></adresar>\n"
			+ "</talretro>";

	/** What an import of EXPORT gives: empty values and nested lists left out. */
	private static final String RECORDS = "<talretro version=\"1.0\">"
			+ "<adresar><id>1</id><kod>ŽLUŤ</kod><nazev>Kůň; \"hřebec\", a.s.</nazev></adresar>"
			+ "<adresar><id>2</id><kod>B</kod><mesto>Brno</mesto></adresar></talretro>";

	/**
	 * Lets each test hand its reader to importXml as a lambda that may throw.
	 */
	private interface Reading {
		void read(InputStream in, XMLDataWriter out) throws Exception;
	}

	@Test
	void csvComesBackWithTheDelimiterAndEncodingOfTheQuery() throws Exception {
		byte[] csv = export(new XMLStringToCSVWriter(), "delimeter=;&encoding=windows-1250", EXPORT);
		Charset cp1250 = Charset.forName("windows-1250");
		String text = new String(csv, cp1250);
		// The header is the union of field names in first-seen order; the nested kontakty is
		// dropped, the name with ; and quotes is quoted with doubled quotes, missing values are
		// empty and lines end in CRLF.
		assertTrue(text.startsWith("id;kod;nazev;poznam;mesto\r\n1;ŽLUŤ;\"Kůň; \"\"hřebec\"\", a.s.\";;\r\n"), text);
		// Decoding the bytes as UTF-8 must not give the text back, which shows they really are in
		// windows-1250.
		assertFalse(new String(csv, StandardCharsets.UTF_8).contains("ŽLUŤ"));

		// Delimiter and encoding are set on the reader to match those of the export.
		CSV2XMLImpl reader = new CSV2XMLImpl("adresar");
		reader.setDelimeter(';');
		reader.setEncoding("windows-1250");
		assertEquals(RECORDS, importXml(csv, (in, out) -> reader.readCsv(in, out)));

		// without a query: comma and UTF-8 both ways
		byte[] plain = export(new XMLStringToCSVWriter(), "", EXPORT);
		assertTrue(new String(plain, StandardCharsets.UTF_8).startsWith("id,kod,nazev,poznam,mesto\r\n1,ŽLUŤ,"));
		assertEquals(RECORDS, importXml(plain, (in, out) -> new CSV2XMLImpl("adresar").readCsv(in, out)));
	}

	@Test
	void csvAttrsCarryAttributesOfRecordsAndValues() throws Exception {
		String xml = "<talretro version=\"1.0\"><faktura-vydana id=\"7\"><kod>F1</kod>"
				+ "<firma ref=\"/c/f/adresar/1\" showAs=\"Kůň\">code:KUN</firma></faktura-vydana>"
				+ "<faktura-vydana id=\"8\"><kod>F2</kod></faktura-vydana></talretro>";
		byte[] csv = export(new XMLStringToCSVWriter(), "csv-attrs=true", xml);
		// With csv-attrs a record attribute becomes a column @id, and attributes of a value become
		// columns named value@attribute after the value's own column.
		assertTrue(new String(csv, StandardCharsets.UTF_8).startsWith("@id,kod,firma,firma@ref,firma@showAs\r\n"));
		// The import restores the attributes, so the result equals the input exactly.
		assertEquals(xml, importXml(csv, (in, out) -> new CSV2XMLImpl("faktura-vydana").readCsv(in, out)));

		// without csv-attrs the attributes are left out
		byte[] flat = export(new XMLStringToCSVWriter(), "", xml);
		// The id attribute is gone too, so the first column is kod.
		assertTrue(new String(flat, StandardCharsets.UTF_8).startsWith("kod,firma\r\nF1,code:KUN\r\n"));
	}

	@Test
	void dbfComesBackInTheCodePageOfTheQueryWithShortNamesAndCutTexts() throws Exception {
		String longText = "ř".repeat(300);
		String xml = "<talretro><adresar><kod>ŽLUŤ</kod><nazevFirmyCely>" + longText + "</nazevFirmyCely>"
				+ "<nazevFirmyKratky>Kůň</nazevFirmyKratky><psc-mesto>60200</psc-mesto></adresar></talretro>";
		byte[] dbf = export(new XMLStringToDBFWriter(), "encoding=windows-1250", xml);

		try (DBFReader table = new DBFReader(new ByteArrayInputStream(dbf))) {
			// Four columns: kod and the three renamed fields.
			assertEquals(4, table.getFieldCount());
			// Names are cut to ten characters: nazevFirmyCely becomes nazevFirmy, and
			// nazevFirmyKratky, which cuts to the same name, gets nazevFirm1 instead.
			assertEquals("nazevFirmy", table.getField(1).getName());
			assertEquals("nazevFirm1", table.getField(2).getName());
			// A hyphen in a name is replaced by an underscore.
			assertEquals("psc_mesto", table.getField(3).getName());
			// The 300-character text gets a field of 254, and its value is cut to that length.
			assertEquals(254, table.getField(1).getLength());
		}
		// the reader takes the code page from the file
		String expected = "<talretro version=\"1.0\"><adresar><kod>ŽLUŤ</kod><nazevFirmy>" + longText.substring(0, 254)
				+ "</nazevFirmy><nazevFirm1>Kůň</nazevFirm1><psc_mesto>60200</psc_mesto></adresar></talretro>";
		// A reader with no encoding set gives the same result as one set to windows-1250.
		assertEquals(expected, importXml(dbf, (in, out) -> new DBF2XMLImpl("adresar").readDbf(in, out)));
		DBF2XMLImpl reader = new DBF2XMLImpl("adresar");
		reader.setEncoding("windows-1250");
		assertEquals(expected, importXml(dbf, (in, out) -> reader.readDbf(in, out)));

		// in a multi-byte encoding the fields are as long as the longest text in bytes
		byte[] utf8 = export(new XMLStringToDBFWriter(), "encoding=UTF-8", xml);
		DBF2XMLImpl utf8Reader = new DBF2XMLImpl("adresar");
		utf8Reader.setEncoding("UTF-8");
		// Each ř takes two bytes in UTF-8, so the 254-byte limit holds 127 of them: 600 bytes cut
		// to 254 leaves 127 characters.
		assertEquals("<talretro version=\"1.0\"><adresar><kod>ŽLUŤ</kod><nazevFirmy>" + "ř".repeat(127)
				+ "</nazevFirmy><nazevFirm1>Kůň</nazevFirm1><psc_mesto>60200</psc_mesto></adresar></talretro>",
				importXml(utf8, (in, out) -> utf8Reader.readDbf(in, out)));
	}

	@Test
	void xlsAndXlsxComeBackAsTheSameRecords() throws Exception {
		byte[] xls = export(new XMLStringToXLSWriter(), "", EXPORT);
		// The boolean of XLS2XMLImpl matches the format: false for the xls bytes, true for xlsx.
		assertEquals(RECORDS, importXml(xls, (in, out) -> new XLS2XMLImpl("adresar", false).read(in, out)));
		byte[] xlsx = export(new XMLStringToXLSXWriter(), "", EXPORT);
		assertEquals(RECORDS, importXml(xlsx, (in, out) -> new XLS2XMLImpl("adresar", true).read(in, out)));
	}

	@Test
	void aFailedResultExportsOnlyItsErrorElement() throws Exception {
		String result = "<talretro version=\"1.0\"><success>false</success><adresar><kod>A</kod></adresar>"
				+ "<errors><error><message>Kód už existuje</message><for>kod</for></error>"
				+ "<error><message>Chybí název</message></error></errors></talretro>";
		// With success false only the error elements are written, and they are read back as
		// records named error.
		assertEquals("<talretro version=\"1.0\"><error><message>Kód už existuje</message><for>kod</for></error>"
				+ "<error><message>Chybí název</message></error></talretro>",
				importXml(export(new XMLStringToXLSWriter(), "", result), (in, out) -> new XLS2XMLImpl("error", false).read(in, out)));

		// success true keeps the whole document (the nested errors are left out)
		assertEquals("<talretro version=\"1.0\"><adresar><kod>A</kod></adresar></talretro>",
				importXml(export(new XMLStringToXLSWriter(), "", result.replace(">false<", ">true<")),
						(in, out) -> new XLS2XMLImpl("adresar", false).read(in, out)));
	}

	private static byte[] export(XMLStringToFormatWriter writer, String query, String xml) throws Exception {
		// The writer reads its options only through getQueryParameters of this fake.
		writer.uriInfo = uriInfo(query);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The input is the string's UTF-8 bytes; the type arguments, annotations, media type and
		// headers are left null.
		writer.writeTo(new XmlContentWrapper(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))),
				XmlContentWrapper.class, null, null, null, null, out);
		return out.toByteArray();
	}

	private static String importXml(byte[] data, Reading reading) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The result's root element carries version 1.0 even where the exported XML had none, as
		// the DBF test expects.
		XMLStreamWriter xml = XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(bytes, "utf-8");
		reading.read(new ByteArrayInputStream(data), new XMLDataWriter(xml, null, null));
		return bytes.toString(StandardCharsets.UTF_8);
	}

	private static UriInfo uriInfo(String query) {
		MultivaluedMap<String, String> params = new MultivaluedMapImpl();
		// An empty query splits into one empty string, which is skipped, so it gives no
		// parameters; every other pair must contain =, or substring throws.
		for (String pair : query.split("&")) {
			if (!pair.isEmpty()) {
				int eq = pair.indexOf('=');
				// Values are taken literally, not URL-decoded: delimeter=;&encoding=windows-1250
				// gives delimeter ; and encoding windows-1250.
				params.add(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		return (UriInfo) Proxy.newProxyInstance(UriInfo.class.getClassLoader(), new Class<?>[] { UriInfo.class },
				(proxy, method, args) -> {
					// Any other UriInfo method throws UnsupportedOperationException, so a writer
					// that needs more of the request fails the test.
					if (method.getName().equals("getQueryParameters")) {
						return params;
					}
					throw new UnsupportedOperationException(method.getName());
				});
	}
}
