package cz.talretro.stapler.export.xml2dbf;

import cz.talretro.stapler.export.XmlConversionWriter;
import cz.talretro.stapler.export.XmlRecords;

import com.linuxense.javadbf.DBFDataType;
import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFField;
import com.linuxense.javadbf.DBFWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * XML export to a dBase (DBF) table: one character field per column, one record per element.
 * dBase limits field names to 10 characters and texts to 254 bytes; longer names are shortened
 * (and numbered when two collide), longer texts cut.
 */
public class Xml2DbfWriter implements XmlConversionWriter {

	private static final int MAX_NAME_LENGTH = 10;
	private static final int MAX_TEXT_LENGTH = 254;

	private Charset encoding;

	public Xml2DbfWriter() {
	}

	/**
	 * Code page of the texts; without it the library's default is used.
	 */
	public void setEncoding(Charset encoding) {
		this.encoding = encoding;
	}

	@Override
	public void write(Element element, OutputStream out) throws IOException {
		XmlRecords records = XmlRecords.read(element, false);
		List<String> columns = records.getColumns();
		if (columns.isEmpty()) {
			// a table needs at least one field; an empty export has none
			return;
		}
		try {
			DBFWriter writer = encoding != null ? new DBFWriter(out, encoding) : new DBFWriter(out);
			// field lengths count bytes of the code page, not characters
			Charset charset = writer.getCharset();
			DBFField[] fields = new DBFField[columns.size()];
			Set<String> usedNames = new HashSet<>();
			for (int i = 0; i < fields.length; i++) {
				String column = columns.get(i);
				int length = 1;
				for (Map<String, String> row : records.getRows()) {
					String value = row.get(column);
					if (value != null) {
						length = Math.max(length, cut(value, charset).getBytes(charset).length);
					}
				}
				fields[i] = new DBFField(fieldName(column, usedNames), DBFDataType.CHARACTER, length);
			}
			writer.setFields(fields);
			for (Map<String, String> row : records.getRows()) {
				Object[] values = new Object[fields.length];
				for (int i = 0; i < fields.length; i++) {
					String value = row.get(columns.get(i));
					values[i] = value != null ? cut(value, charset) : null;
				}
				writer.addRecord(values);
			}
			// writes the end of the table; the response stream itself stays open
			writer.close();
			out.flush();
		} catch (DBFException e) {
			throw new IOException("Cannot write DBF: " + e.getMessage(), e);
		}
	}

	/**
	 * The longest start of the text that takes at most MAX_TEXT_LENGTH bytes, whole characters only.
	 */
	private static String cut(String value, Charset charset) {
		CharBuffer chars = CharBuffer.wrap(value);
		charset.newEncoder().onMalformedInput(CodingErrorAction.REPLACE).onUnmappableCharacter(CodingErrorAction.REPLACE)
				.encode(chars, ByteBuffer.allocate(MAX_TEXT_LENGTH), true);
		return value.substring(0, chars.position());
	}

	private static String fieldName(String column, Set<String> usedNames) {
		String name = column.replaceAll("[^A-Za-z0-9_]", "_");
		if (name.length() > MAX_NAME_LENGTH) {
			name = name.substring(0, MAX_NAME_LENGTH);
		}
		String candidate = name;
		for (int n = 1; !usedNames.add(candidate.toUpperCase(Locale.ROOT)); n++) {
			String suffix = Integer.toString(n);
			candidate = name.substring(0, Math.min(name.length(), MAX_NAME_LENGTH - suffix.length())) + suffix;
		}
		return candidate;
	}
}
