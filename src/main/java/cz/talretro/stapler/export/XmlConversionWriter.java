package cz.talretro.stapler.export;

import java.io.IOException;
import java.io.OutputStream;

import org.w3c.dom.Element;

/**
 * Converts an XML export (records as the children of the element) to another file format.
 */
public interface XmlConversionWriter {

	void write(Element element, OutputStream out) throws IOException;
}
