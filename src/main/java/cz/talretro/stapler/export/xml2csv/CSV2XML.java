package cz.talretro.stapler.export.xml2csv;

import cz.talretro.stapler.export.DataWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a CSV file (first line: column names) as an XML import.
 */
public interface CSV2XML {

	void setDelimeter(char delimeter);

	void setEncoding(String encoding);

	void readCsv(InputStream in, DataWriter out) throws IOException;
}
