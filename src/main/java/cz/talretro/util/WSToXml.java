/*
 * Creates StAX writers that encode their XML output as UTF-8, all from one shared factory.
 */
package cz.talretro.util;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * XML output helpers.
 */
public final class WSToXml {

	/**
	 * Made once when the class loads and reused by every call.
	 */
	private static final XMLOutputFactory FACTORY = XMLOutputFactory.newInstance();

	private WSToXml() {
	}

	/**
	 * A UTF-8 XML writer over the stream.
	 */
	public static XMLStreamWriter createXMLStreamWriter(OutputStream out) throws XMLStreamException {
		return FACTORY.createXMLStreamWriter(out, StandardCharsets.UTF_8.name());
	}
}
