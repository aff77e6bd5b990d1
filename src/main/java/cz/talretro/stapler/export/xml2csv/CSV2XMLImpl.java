/*
 * Reads CSV from a stream and writes it through XmlRecordWriter as records of one evidence. The
 * delimiter and charset are set beforehand and apply to later readCsv calls. The first non-empty
 * line supplies the trimmed column names, and each later line goes with its raw cell values to
 * writeRow, which drops empty cells and empty rows.
 */
package cz.talretro.stapler.export.xml2csv;

import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.XmlRecordWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

/**
 * CSV to XML import: the first line names the columns, every further line is one record of the
 * evidence. Default delimiter ',' and encoding UTF-8 (a byte order mark is skipped).
 */
public class CSV2XMLImpl implements CSV2XML {

	private final String tagName;
	private char delimeter = ',';
	private Charset encoding = StandardCharsets.UTF_8;

	public CSV2XMLImpl(String tagName) {
		this.tagName = tagName;
	}

	@Override
	public void setDelimeter(char delimeter) {
		this.delimeter = delimeter;
	}

	/**
	 * @throws java.nio.charset.UnsupportedCharsetException for an unknown encoding
	 */
	@Override
	public void setEncoding(String encoding) {
		this.encoding = Charset.forName(encoding);
	}

	@Override
	public void readCsv(InputStream in, DataWriter out) throws IOException {
		// Blank lines are skipped, so they become neither the header nor empty records.
		CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(delimeter).setIgnoreEmptyLines(true).build();
		// Strips a leading UTF-8 byte order mark, which would otherwise stick to the first column
		// name.
		InputStream data = BOMInputStream.builder().setInputStream(in).get();
		try (Reader reader = new InputStreamReader(data, encoding);
				CSVParser parser = CSVParser.parse(reader, format)) {
			Iterator<CSVRecord> records = parser.iterator();
			// Created before the header check, so an empty file still yields the root with no
			// records.
			XmlRecordWriter writer = new XmlRecordWriter(out, tagName);
			if (records.hasNext()) {
				List<String> columns = new ArrayList<>();
				for (String column : records.next()) {
					columns.add(column.trim());
				}
				while (records.hasNext()) {
					List<String> values = new ArrayList<>();
					for (String value : records.next()) {
						values.add(value);
					}
					writer.writeRow(columns, values);
				}
			}
			// Ends the array and root and flushes; leaving the try block then closes the parser
			// and the reader, and with them the caller's stream.
			writer.finish();
		}
	}
}
