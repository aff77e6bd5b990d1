package cz.talretro.util;

import java.io.Writer;

import javax.xml.stream.XMLStreamWriter;

import org.codehaus.jettison.mapped.Configuration;
import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.codehaus.jettison.mapped.MappedXMLStreamWriter;

/**
 * An XML stream writer that writes JSON in the simple mapped convention (no namespaces, no '@'
 * prefix for attributes).
 */
public final class SimpleJSONWriter {

	private SimpleJSONWriter() {
	}

	public static XMLStreamWriter getJSONWriter(Writer writer) {
		final Configuration config = new Configuration();
		config.setSupressAtAttributes(true);
		return new MappedXMLStreamWriter(new MappedNamespaceConvention(config), writer);
	}
}
