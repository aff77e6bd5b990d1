package cz.talretro.stapler.export;

import java.io.IOException;
import java.util.Map;

/**
 * Writes a tree of named objects, arrays and values in one output format (XML or JSON), so that
 * one piece of code produces both formats.
 * <p>
 * Attributes belong to the object just started and must be written before its content. Inside an
 * array, XML repeats the items' own element names while JSON ignores them; code that relies on
 * repeated names checks {@link #supportsMoreElementsOfTheSameName()} first.
 */
public interface DataWriter {

	void startObject(String name) throws IOException;

	void endObject() throws IOException;

	/**
	 * Starts an array. In XML the name is a wrapping element (none when null) and the items are
	 * written under their own names; in JSON it is the key of the array (itemName when null).
	 */
	void startArray(String name, String itemName) throws IOException;

	void endArray() throws IOException;

	/**
	 * A simple value. Null values are left out of XML and written as null in JSON.
	 */
	void value(String name, Object value) throws IOException;

	/**
	 * A simple value with attributes (null attributes or attribute values are left out).
	 */
	void valueWithAttribute(String name, Object value, Map<String, ?> attributes) throws IOException;

	/**
	 * An attribute of the object just started.
	 */
	void writeAttribute(String name, Object value) throws IOException;

	/**
	 * True when siblings may share a name (XML); false when each name may occur once per object
	 * and repeated items must be written as an array (JSON).
	 */
	boolean supportsMoreElementsOfTheSameName();

	/**
	 * Flushes the output. The underlying stream stays open.
	 */
	void close() throws IOException;
}
