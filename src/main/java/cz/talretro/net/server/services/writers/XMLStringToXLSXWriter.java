package cz.talretro.net.server.services.writers;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes content to an Office Open XML (XLSX) sheet, laid out like the XLS one.
 */
@Provider
@Produces({ "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" })
public class XMLStringToXLSXWriter extends XMLStringToXLSWriter {

	@Override
	protected Workbook createWorkbook() {
		return new XSSFWorkbook();
	}
}
