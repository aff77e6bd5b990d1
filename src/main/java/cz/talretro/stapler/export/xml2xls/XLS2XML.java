package cz.talretro.stapler.export.xml2xls;

import cz.talretro.stapler.export.DataWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a spreadsheet (first sheet, first row: column names) as an XML import.
 */
public interface XLS2XML {

	void read(InputStream in, DataWriter out) throws IOException;
}
