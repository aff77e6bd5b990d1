package cz.talretro.api;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Parameters of the text formats (CSV, DBF): encoding, delimiter, attribute columns.
 */
public class FormatParameters implements Parameters {

	private static final long serialVersionUID = 1L;

	private transient Charset encoding = StandardCharsets.UTF_8;
	private char delimiter = ',';
	private boolean csvAttributeMode;

	public Charset getEncoding() {
		return encoding;
	}

	public void setEncoding(Charset encoding) {
		this.encoding = encoding;
	}

	public char getDelimiter() {
		return delimiter;
	}

	public void setDelimiter(char delimiter) {
		this.delimiter = delimiter;
	}

	/**
	 * @return true when XML attributes get their own CSV columns
	 */
	public boolean isCsvAttributeMode() {
		return csvAttributeMode;
	}

	public void setCsvAttributeMode(boolean csvAttributeMode) {
		this.csvAttributeMode = csvAttributeMode;
	}

	@Override
	public String toString() {
		return "FormatParameters[encoding=" + encoding + ", delimiter=" + delimiter + ", csvAttributeMode=" + csvAttributeMode + "]";
	}
}
