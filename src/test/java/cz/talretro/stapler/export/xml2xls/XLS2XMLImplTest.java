/*
 * Builds an XLSX workbook in memory with a header row and one data row, reads it through
 * XLS2XMLImpl and compares the XML exactly. It then reads the same bytes as the older format and
 * expects that to be refused. The header cells name the elements. The cell styles are chosen so
 * that values taken through their display format would differ from the expected texts.
 */
package cz.talretro.stapler.export.xml2xls;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cz.talretro.stapler.export.XMLDataWriter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.xml.stream.XMLOutputFactory;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

/**
 * A spreadsheet as an XML import: numbers without formatting, dates as yyyy-MM-dd (with time
 * when they have one), formulas by their computed value, blank cells left out.
 */
class XLS2XMLImplTest {

	@Test
	void cellsAreTakenByTheirValueNotTheirFormat() throws Exception {
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		try (Workbook workbook = new XSSFWorkbook()) {
			CellStyle date = workbook.createCellStyle();
			// A day-first display format, unlike the yyyy-MM-dd expected in the output.
			date.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("d.m.yyyy"));
			CellStyle money = workbook.createCellStyle();
			// A money format with a currency and a decimal comma, which must not reach the output.
			money.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("# ##0,00 Kč"));
			Sheet sheet = workbook.createSheet("faktury");
			Row header = sheet.createRow(0);
			// The header names become the element names, in column order.
			String[] names = { "kod", "sumCelkem", "datVyst", "datCas", "zdph", "sumDph", "poznam" };
			for (int i = 0; i < names.length; i++) {
				header.createCell(i).setCellValue(names[i]);
			}
			Row row = sheet.createRow(1);
			row.createCell(0).setCellValue("F1");
			// Styled as money, yet expected as the plain 1500.5.
			row.createCell(1).setCellValue(1500.50);
			row.getCell(1).setCellStyle(money);
			row.createCell(2).setCellValue(LocalDate.of(2024, 3, 1));
			row.getCell(2).setCellStyle(date);
			// Same date style, but the time part makes the value come out as a date with
			// T10:30:00.
			row.createCell(3).setCellValue(LocalDateTime.of(2024, 3, 1, 10, 30));
			row.getCell(3).setCellStyle(date);
			row.createCell(4).setCellValue(true);
			// The expected 315.105 is 1500.50 times 0.21, the result that evaluateAll stores.
			row.createCell(5).setCellFormula("B2*0.21");
			// A blank cell, so poznam is absent from the output.
			row.createCell(6).setBlank();
			// Stores each formula's computed value in the workbook, which is the value the reader
			// is expected to take.
			workbook.getCreationHelper().createFormulaEvaluator().evaluateAll();
			workbook.write(file);
		}
		ByteArrayOutputStream xml = new ByteArrayOutputStream();
		// With true the bytes are read as XLSX; the same bytes with false are expected to fail
		// below.
		new XLS2XMLImpl("faktura-vydana", true).read(new ByteArrayInputStream(file.toByteArray()),
				new XMLDataWriter(XMLOutputFactory.newDefaultFactory().createXMLStreamWriter(xml, "utf-8"), null, null));
		assertEquals("<talretro version=\"1.0\"><faktura-vydana><kod>F1</kod><sumCelkem>1500.5</sumCelkem><datVyst>2024-03-01</datVyst>"
				+ "<datCas>2024-03-01T10:30:00</datCas><zdph>true</zdph><sumDph>315.105</sumDph></faktura-vydana></talretro>",
				xml.toString(StandardCharsets.UTF_8));

		// an XLSX given as XLS is refused as a damaged file
		assertThrows(IOException.class, () -> new XLS2XMLImpl("faktura-vydana", false).read(
				new ByteArrayInputStream(file.toByteArray()), new XMLDataWriter(XMLOutputFactory.newDefaultFactory()
						.createXMLStreamWriter(new ByteArrayOutputStream(), "utf-8"), null, null)));
	}
}
