package cz.talretro.stapler.export.xml2dbf;

import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.XmlRecordWriter;

import com.linuxense.javadbf.DBFCharsetHelper;
import com.linuxense.javadbf.DBFException;
import com.linuxense.javadbf.DBFReader;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * DBF to XML import: each field of the table is a property, each record one record of the
 * evidence. Without an encoding, the code page recorded in the file is used.
 */
public class DBF2XMLImpl implements DBF2XML {

	/** Offset of the code page byte in the DBF header. */
	private static final int LANGUAGE_DRIVER = 29;

	private final String tagName;
	private Charset encoding;

	public DBF2XMLImpl(String tagName) {
		this.tagName = tagName;
	}

	/**
	 * @throws java.nio.charset.UnsupportedCharsetException for an unknown encoding
	 */
	@Override
	public void setEncoding(String encoding) {
		this.encoding = Charset.forName(encoding);
	}

	@Override
	public void readDbf(InputStream in, DataWriter out) throws IOException {
		Charset charset = encoding;
		if (charset == null) {
			// the library reads the code page byte as signed and misses the Windows code pages (0xC8...)
			in = new BufferedInputStream(in);
			in.mark(LANGUAGE_DRIVER + 1);
			byte[] header = in.readNBytes(LANGUAGE_DRIVER + 1);
			in.reset();
			charset = header.length > LANGUAGE_DRIVER ? DBFCharsetHelper.getCharsetByByte(header[LANGUAGE_DRIVER] & 0xff) : null;
		}
		try (DBFReader reader = charset != null ? new DBFReader(in, charset) : new DBFReader(in)) {
			List<String> columns = new ArrayList<>(reader.getFieldCount());
			for (int i = 0; i < reader.getFieldCount(); i++) {
				columns.add(reader.getField(i).getName());
			}
			XmlRecordWriter writer = new XmlRecordWriter(out, tagName);
			Object[] record;
			while ((record = reader.nextRecord()) != null) {
				List<String> values = new ArrayList<>(record.length);
				for (Object value : record) {
					values.add(toText(value));
				}
				writer.writeRow(columns, values);
			}
			writer.finish();
		} catch (DBFException e) {
			throw new IOException("Invalid DBF file: " + e.getMessage(), e);
		}
	}

	private static String toText(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String) {
			return ((String) value).trim();
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Date) {
			return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
		}
		return value.toString();
	}
}
