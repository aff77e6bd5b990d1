package cz.talretro.stapler.export.xml2csv;

import cz.talretro.stapler.export.XmlConversionWriter;
import cz.talretro.stapler.export.XmlRecords;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

/**
 * XML export to CSV: a header line with the column names, then one line per record. With
 * attributes, attribute columns ("@name", "value@name") are added.
 */
public class Xml2CsvWriter implements XmlConversionWriter {

	private final boolean withAttributes;
	private char delimeter = ',';
	private Charset encoding = StandardCharsets.UTF_8;

	public Xml2CsvWriter(boolean withAttributes) {
		this.withAttributes = withAttributes;
	}

	public void setDelimeter(char delimeter) {
		this.delimeter = delimeter;
	}

	public void setEncoding(Charset encoding) {
		this.encoding = encoding;
	}

	@Override
	public void write(org.w3c.dom.Element element, OutputStream out) throws IOException {
		XmlRecords records = XmlRecords.read(element, withAttributes);
		List<String> columns = records.getColumns();
		CSVFormat format = CSVFormat.DEFAULT.builder().setDelimiter(delimeter).build();
		Writer writer = new OutputStreamWriter(out, encoding);
		CSVPrinter printer = new CSVPrinter(writer, format);
		printer.printRecord(columns);
		for (Map<String, String> row : records.getRows()) {
			List<String> values = new ArrayList<>(columns.size());
			for (String column : columns) {
				values.add(row.getOrDefault(column, ""));
			}
			printer.printRecord(values);
		}
		// the response stream belongs to the caller: flushed, not closed
		printer.flush();
	}
}
