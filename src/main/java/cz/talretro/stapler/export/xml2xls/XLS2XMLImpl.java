package cz.talretro.stapler.export.xml2xls;

import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.XmlRecordWriter;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * XLS or XLSX to XML import with Apache POI: the first row of the first sheet names the columns,
 * every further row is one record of the evidence. Numbers are taken without formatting, dates
 * as yyyy-MM-dd (with time when they have one), formulas by their last computed value.
 */
public class XLS2XMLImpl implements XLS2XML {

	private final String tagName;
	private final boolean xlsx;
	private final DataFormatter formatter = new DataFormatter();

	public XLS2XMLImpl(String tagName, boolean xlsx) {
		this.tagName = tagName;
		this.xlsx = xlsx;
	}

	@Override
	public void read(InputStream in, DataWriter out) throws IOException {
		try (Workbook workbook = xlsx ? new XSSFWorkbook(in) : new HSSFWorkbook(in)) {
			XmlRecordWriter writer = new XmlRecordWriter(out, tagName);
			if (workbook.getNumberOfSheets() > 0) {
				Sheet sheet = workbook.getSheetAt(0);
				List<String> columns = null;
				for (Row row : sheet) {
					List<String> values = new ArrayList<>();
					for (int i = 0; i < row.getLastCellNum(); i++) {
						values.add(toText(row.getCell(i)));
					}
					if (columns == null) {
						columns = new ArrayList<>();
						for (String value : values) {
							columns.add(value != null ? value.trim() : null);
						}
					} else {
						writer.writeRow(columns, values);
					}
				}
			}
			writer.finish();
		} catch (RuntimeException e) {
			// POI reports damaged or foreign files with unchecked exceptions
			throw new IOException("Invalid " + (xlsx ? "XLSX" : "XLS") + " file: " + e.getMessage(), e);
		}
	}

	private String toText(Cell cell) {
		if (cell == null) {
			return null;
		}
		CellType type = cell.getCellType() == CellType.FORMULA ? cell.getCachedFormulaResultType() : cell.getCellType();
		switch (type) {
			case NUMERIC:
				if (DateUtil.isCellDateFormatted(cell)) {
					double value = cell.getNumericCellValue();
					String pattern = value == Math.floor(value) ? "yyyy-MM-dd" : "yyyy-MM-dd'T'HH:mm:ss";
					return new SimpleDateFormat(pattern).format(cell.getDateCellValue());
				}
				return BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
			case STRING:
				return cell.getStringCellValue();
			case BOOLEAN:
				return Boolean.toString(cell.getBooleanCellValue());
			case BLANK:
			case ERROR:
				return null;
			default:
				return formatter.formatCellValue(cell);
		}
	}
}
