/*
 * Excel writer built on XMLStringToFormatWriter. createWriter returns a conversion that reads an
 * XML element into records, fills one sheet named after the element's tag, and writes the workbook
 * to the output. createWorkbook chooses the file format, so a subclass can change it and keep the
 * layout.
 */
package cz.talretro.net.server.services.writers;

import cz.talretro.stapler.export.XmlConversionWriter;
import cz.talretro.stapler.export.XmlRecords;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes content to an Excel 97 (XLS) sheet: a header row with the column names, then one row per
 * record.
 */
@Provider
@Produces({ "application/ms-excel" })
public class XMLStringToXLSWriter extends XMLStringToFormatWriter {

	@Override
	protected String getErrorTagName() {
		return "errors";
	}

	@Override
	protected XmlConversionWriter createWriter() {
		return (element, out) -> {
			// Closes the workbook after it is written, and also when the row-limit error aborts
			// the conversion.
			try (Workbook workbook = createWorkbook()) {
				XmlRecords records = XmlRecords.read(element, false);
				List<String> columns = records.getColumns();
				Sheet sheet = workbook.createSheet(sheetName(element.getTagName()));
				Row header = sheet.createRow(0);
				for (int c = 0; c < columns.size(); c++) {
					header.createCell(c).setCellValue(columns.get(c));
				}
				int r = 1;
				for (Map<String, String> record : records.getRows()) {
					// The last row index depends on the workbook format. Row 0 is the header, so
					// data starts at 1, and the check throws before any row past the limit is
					// created.
					if (r > workbook.getSpreadsheetVersion().getLastRowIndex()) {
						throw new IOException("Too many rows for the spreadsheet format");
					}
					Row row = sheet.createRow(r++);
					for (int c = 0; c < columns.size(); c++) {
						String value = record.get(columns.get(c));
						if (value != null) {
							row.createCell(c).setCellValue(value);
						}
					}
				}
				workbook.write(out);
			}
		};
	}

	protected Workbook createWorkbook() {
		return new HSSFWorkbook();
	}

	/**
	 * Sheet names may not contain []:*?/\ and have at most 31 characters.
	 */
	private static String sheetName(String name) {
		// For example, a[1]:x becomes a_1__x; a name longer than 31 characters is then cut to its
		// first 31.
		String result = name.replaceAll("[\\[\\]:*?/\\\\]", "_");
		return result.length() > 31 ? result.substring(0, 31) : result;
	}
}
