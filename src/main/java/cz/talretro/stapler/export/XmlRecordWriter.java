package cz.talretro.stapler.export;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Writes rows of a flat file (CSV, DBF, XLS) as an XML import: one element per row named after
 * the evidence, one element per non-empty cell. Columns "@name" become attributes of the record,
 * columns "value@name" attributes of the value (the reverse of {@link XmlRecords}).
 */
public final class XmlRecordWriter {

	private final DataWriter writer;
	private final String tagName;

	public XmlRecordWriter(DataWriter writer, String tagName) throws IOException {
		this.writer = writer;
		this.tagName = tagName;
		writer.startObject("talretro");
		writer.writeAttribute("version", "1.0");
		writer.startArray(null, tagName);
	}

	public void writeRow(List<String> columns, List<String> values) throws IOException {
		boolean empty = true;
		for (String value : values) {
			if (value != null && !value.isEmpty()) {
				empty = false;
				break;
			}
		}
		if (empty) {
			return;
		}
		writer.startObject(tagName);
		Map<String, String> fields = new LinkedHashMap<>();
		Map<String, Map<String, String>> fieldAttributes = new LinkedHashMap<>();
		for (int i = 0; i < columns.size() && i < values.size(); i++) {
			String column = columns.get(i);
			String value = values.get(i);
			if (column == null || column.isEmpty() || value == null || value.isEmpty()) {
				continue;
			}
			int at = column.indexOf('@');
			if (at == 0) {
				writer.writeAttribute(column.substring(1), value);
			} else if (at > 0) {
				fieldAttributes.computeIfAbsent(column.substring(0, at), k -> new LinkedHashMap<>())
						.put(column.substring(at + 1), value);
			} else {
				fields.put(column, value);
			}
		}
		for (Map.Entry<String, String> field : fields.entrySet()) {
			writer.valueWithAttribute(field.getKey(), field.getValue(), fieldAttributes.get(field.getKey()));
		}
		writer.endObject();
	}

	/**
	 * Ends the document and flushes the writer.
	 */
	public void finish() throws IOException {
		writer.endArray();
		writer.endObject();
		writer.close();
	}
}
