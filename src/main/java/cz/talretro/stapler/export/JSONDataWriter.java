/*
 * Streams JSON text to a Writer as DataWriter calls arrive, without building a tree. A stack of
 * frames records, for each open object or array, whether it is an array, whether it is outermost
 * and whether a member has been written. key() reads the top frame to place commas and keys, while
 * open() and close() push and pop frames. The outermost container is wrapped in an extra object
 * keyed by its name, and close() adds that object's brace. Every value passes through
 * ValueFormatter and writeString, so it is either a quoted string or null.
 */
package cz.talretro.stapler.export;

import java.io.IOException;
import java.io.Writer;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

/**
 * {@link DataWriter} writing JSON text. The outermost object is written as
 * {@code {"name": {...}}}; attributes become keys with an "@" prefix, attributes of a value keys
 * {@code "name@attribute"}. Values are written as JSON strings, like the XML text they mirror.
 */
public class JSONDataWriter implements DataWriter {

	/**
	 * first starts true and turns false after the first member, so every later member is preceded
	 * by a comma.
	 */
	private static final class Frame {
		final boolean array;
		final boolean root;
		boolean first = true;

		Frame(boolean array, boolean root) {
			this.array = array;
			this.root = root;
		}
	}

	private final Writer out;
	private final ValueFormatter formatter;
	private final Deque<Frame> frames = new ArrayDeque<>();

	public JSONDataWriter(Writer out, DateFormat dateFormat) {
		this(out, dateFormat, null);
	}

	/**
	 * @param dateFormat format of date values; null for ISO 8601
	 * @param numberFormat format of numbers; null for plain digits
	 */
	public JSONDataWriter(Writer out, DateFormat dateFormat, NumberFormat numberFormat) {
		this.out = out;
		this.formatter = new ValueFormatter(dateFormat, numberFormat);
	}

	@Override
	public void startObject(String name) throws IOException {
		open(name, false);
	}

	@Override
	public void endObject() throws IOException {
		close(false);
	}

	@Override
	public void startArray(String name, String itemName) throws IOException {
		// startArray(null, "firma") gives the key "firma".
		open(name != null ? name : itemName, true);
	}

	@Override
	public void endArray() throws IOException {
		close(true);
	}

	@Override
	public void value(String name, Object value) throws IOException {
		// A null value writes the literal null, where XML writes nothing.
		key(name);
		writeString(formatter.format(value));
	}

	/**
	 * In an array only the value is written.
	 */
	@Override
	public void valueWithAttribute(String name, Object value, Map<String, ?> attributes) throws IOException {
		value(name, value);
		// In an array, key() writes no name, so attributes would become stray items; they are
		// dropped instead. In an object, "cena" with attribute mena=CZK gives
		// "cena":"10","cena@mena":"CZK".
		if (attributes == null || current().array) {
			return;
		}
		for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
			String text = formatter.format(attribute.getValue());
			if (attribute.getKey() != null && text != null) {
				key(name + "@" + attribute.getKey());
				writeString(text);
			}
		}
	}

	@Override
	public void writeAttribute(String name, Object value) throws IOException {
		// Outside any frame, current() throws instead; null attribute values are left out.
		if (current().array) {
			throw new IllegalStateException("Attribute '" + name + "' outside of an object");
		}
		String text = formatter.format(value);
		if (text == null) {
			return;
		}
		key("@" + name);
		writeString(text);
	}

	@Override
	public boolean supportsMoreElementsOfTheSameName() {
		return false;
	}

	@Override
	public void close() throws IOException {
		out.flush();
	}

	private void open(String name, boolean array) throws IOException {
		// startObject("talretro") as the first call writes {"talretro":{ and its end later writes
		// }}.
		boolean root = frames.isEmpty();
		if (root) {
			out.write('{');
			writeString(name);
			out.write(':');
		} else {
			key(name);
		}
		out.write(array ? '[' : '{');
		frames.push(new Frame(array, root));
	}

	private void close(boolean array) throws IOException {
		// Ending the wrong kind, e.g. endArray on an open object, throws without writing anything.
		if (frames.isEmpty() || frames.peek().array != array) {
			throw new IllegalStateException("No " + (array ? "array" : "object") + " to end");
		}
		Frame frame = frames.pop();
		out.write(array ? ']' : '}');
		if (frame.root) {
			out.write('}');
		}
	}

	private Frame current() {
		if (frames.isEmpty()) {
			throw new IllegalStateException("No object started");
		}
		return frames.peek();
	}

	/**
	 * Writes the separator and, inside an object, the key.
	 */
	private void key(String name) throws IOException {
		Frame frame = current();
		if (!frame.first) {
			out.write(',');
		}
		frame.first = false;
		// Array items get only the separator, no key.
		if (!frame.array) {
			writeString(name);
			out.write(':');
		}
	}

	private void writeString(String text) throws IOException {
		if (text == null) {
			out.write("null");
			return;
		}
		out.write('"');
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '"':
					out.write("\\\"");
					break;
				case '\\':
					out.write("\\\\");
					break;
				case '\n':
					out.write("\\n");
					break;
				case '\r':
					out.write("\\r");
					break;
				case '\t':
					out.write("\\t");
					break;
				case '\b':
					out.write("\\b");
					break;
				case '\f':
					out.write("\\f");
					break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						out.write(String.format("\\u%04x", (int) c));
					} else {
						out.write(c);
					}
			}
		}
		out.write('"');
	}
}
