/*
 * Writes a dBase table in memory, reads it back through DBF2XMLImpl and compares the XML records
 * exactly. The table has one text, one numeric, one date and one logical column. A second call
 * feeds CSV text to show that input which is not a table ends in IOException.
 */
package cz.talretro.stapler.export.xml2dbf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.talretro.stapler.export.XMLDataWriter;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.GregorianCalendar;

import javax.xml.stream.XMLOutputFactory;

import org.junit.jupiter.api.Test;

/**
 * A dBase table from another program as an XML import: numbers in plain digits, dates as
 * yyyy-MM-dd, logicals as true/false, padded texts trimmed, empty fields left out.
 */
class DBF2XMLImplTest {

	@Test
	void typedFieldsBecomeTexts() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		// A code page other than UTF-8, with non-ASCII letters in the data, checks that the text
		// comes back intact in UTF-8 XML.
		DBFWriter table = new DBFWriter(file, Charset.forName("IBM852"));
		// Width 12 with 2 decimals, so 1234567.5 is stored and read back as 1234567.50.
		DBFField amount = new DBFField("SUMA", DBFDataType.NUMERIC, 12);
		amount.setDecimalCount(2);
		table.setFields(new DBFField[] { new DBFField("KOD", DBFDataType.CHARACTER, 20), amount,
				new DBFField("DATUM", DBFDataType.DATE), new DBFField("PLATCE", DBFDataType.LOGICAL) });
		// The trailing space of the code is trimmed on output; month index 2 of GregorianCalendar
		// is March.
		table.addRecord(new Object[] { "Žluť ", new BigDecimal("1234567.5"), new GregorianCalendar(2024, 2, 1).getTime(), true });
		// The null number and date are left out of the second record, while the false logical
		// still appears.
		table.addRecord(new Object[] { "B", null, null, false });
		table.close();

		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		new DBF2XMLImpl("adresar").readDbf(new ByteArrayInputStream(file.toByteArray()),
				new XMLDataWriter(XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(xml, "utf-8"), null, null));
		assertEquals("<talretro version=\"1.0\"><adresar><KOD>Žluť</KOD><SUMA>1234567.50</SUMA><DATUM>2024-03-01</DATUM>"
				+ "<PLATCE>true</PLATCE></adresar><adresar><KOD>B</KOD><PLATCE>false</PLATCE></adresar></talretro>",
				xml.toString(StandardCharsets.UTF_8));

		// something else than a table is an IOException that the caller turns into a business error
		assertThrows(IOException.class, () -> new DBF2XMLImpl("adresar").readDbf(
				new ByteArrayInputStream("kod,nazev\r\nA,B\r\n".getBytes(StandardCharsets.UTF_8)),
				new XMLDataWriter(XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(new ByteArrayOutputStream(), "utf-8"), null, null)));
	}
}
