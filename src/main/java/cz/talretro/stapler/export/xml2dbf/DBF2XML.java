package cz.talretro.stapler.export.xml2dbf;

import cz.talretro.stapler.export.DataWriter;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a dBase (DBF) table as an XML import.
 */
public interface DBF2XML {

	void setEncoding(String encoding);

	void readDbf(InputStream in, DataWriter out) throws IOException;
}
