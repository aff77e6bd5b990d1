package cz.talretro.stapler.export.xml2csv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.talretro.stapler.export.XMLDataWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;

import org.junit.jupiter.api.Test;

/**
 * A CSV file as an XML import: the first line names the columns (trimmed), a UTF-8 byte order
 * mark and empty lines or rows are skipped, quoted values keep delimiters and line breaks.
 */
class CSV2XMLImplTest {

	@Test
	void csvFromSpreadsheetProgramsBecomesRecords() throws Exception {
		String csv = "\uFEFF kod , nazev,poznam\r\n\r\nA,\"Kůň, a.s.\",\"dva\r\nřádky\"\r\n,,\r\nB, s mezerou\r\n";
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new CSV2XMLImpl("adresar").readCsv(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)),
				new XMLDataWriter(XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(bytes, "utf-8"), null, null));
		assertEquals("<talretro version=\"1.0\"><adresar><kod>A</kod><nazev>Kůň, a.s.</nazev><poznam>dva\r\nřádky</poznam></adresar>"
				+ "<adresar><kod>B</kod><nazev> s mezerou</nazev></adresar></talretro>",
				bytes.toString(StandardCharsets.UTF_8));
	}

	@Test
	void xmlArgsArePairsWithColonOrEquals() {
		Map<String, String> expected = new LinkedHashMap<>();
		expected.put("mena", "CZK");
		expected.put("rok", "2024");
		expected.put("cas", "10:30");
		expected.put("flag", "");
		assertEquals(expected, XMLParamsParser.parseXmlParams(" mena:CZK, rok = 2024,,cas:10:30,flag"));
		assertEquals(Map.of(), XMLParamsParser.parseXmlParams(null));
		assertEquals(Map.of(), XMLParamsParser.parseXmlParams(" "));
	}
}
