/*
 * Maps DataWriter calls one to one onto an XMLStreamWriter: objects open and close elements,
 * values become text-only elements, and attributes go on the element that is open. The only state
 * kept is a stack recording, per open array, whether startArray wrote a wrapping element, so
 * endArray closes exactly what startArray opened. XMLStreamException is rethrown wrapped in
 * IOException, and null values or attributes produce nothing.
 */
package cz.talretro.stapler.export;

import java.io.IOException;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * {@link DataWriter} into an {@link XMLStreamWriter}: objects and values become elements,
 * attributes attributes. The caller writes the document start and end, if it wants them.
 */
public class XMLDataWriter implements DataWriter {

	private final XMLStreamWriter out;
	private final ValueFormatter formatter;
	/** For each open array, whether it wrote a wrapping element. */
	private final Deque<Boolean> arrays = new ArrayDeque<>();

	public XMLDataWriter(XMLStreamWriter out, DateFormat dateFormat) {
		this(out, dateFormat, null);
	}

	/**
	 * @param dateFormat format of date values; null for ISO 8601
	 * @param numberFormat format of numbers; null for plain digits
	 */
	public XMLDataWriter(XMLStreamWriter out, DateFormat dateFormat, NumberFormat numberFormat) {
		this.out = out;
		this.formatter = new ValueFormatter(dateFormat, numberFormat);
	}

	@Override
	public void startObject(String name) throws IOException {
		try {
			// Attributes for this element must come next, before any child or text.
			out.writeStartElement(name);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void endObject() throws IOException {
		try {
			out.writeEndElement();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void startArray(String name, String itemName) throws IOException {
		// With a null name, items sit directly under the current element, as with
		// XmlRecordWriter's records under the root; itemName is unused because items name
		// themselves.
		if (name != null) {
			startObject(name);
		}
		// Pushed even when no element was written, so each endArray pops the entry of its own
		// startArray.
		arrays.push(name != null);
	}

	@Override
	public void endArray() throws IOException {
		if (arrays.isEmpty()) {
			throw new IllegalStateException("No array to end");
		}
		if (arrays.pop()) {
			endObject();
		}
	}

	@Override
	public void value(String name, Object value) throws IOException {
		valueWithAttribute(name, value, null);
	}

	@Override
	public void valueWithAttribute(String name, Object value, Map<String, ?> attributes) throws IOException {
		// A null value gives no element at all, not an empty one.
		String text = formatter.format(value);
		if (text == null) {
			return;
		}
		try {
			out.writeStartElement(name);
			if (attributes != null) {
				for (Map.Entry<String, ?> attribute : attributes.entrySet()) {
					String attributeText = formatter.format(attribute.getValue());
					if (attribute.getKey() != null && attributeText != null) {
						// Attributes follow the map's iteration order; null keys or values are
						// skipped.
						out.writeAttribute(attribute.getKey(), attributeText);
					}
				}
			}
			// writeCharacters escapes markup characters such as < and &.
			out.writeCharacters(text);
			out.writeEndElement();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	@Override
	public void writeAttribute(String name, Object value) throws IOException {
		String text = formatter.format(value);
		if (text == null) {
			return;
		}
		try {
			out.writeAttribute(name, text);
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}

	@Override
	public boolean supportsMoreElementsOfTheSameName() {
		return true;
	}

	@Override
	public void close() throws IOException {
		try {
			// Only flushes; the document end and closing the stream are left to the caller.
			out.flush();
		} catch (XMLStreamException e) {
			throw new IOException(e);
		}
	}
}
