/*
 * JAX-RS writer that parses the XML text of an XmlContentWrapper into a DOM and walks it
 * recursively, feeding a JSONDataWriter over a UTF-8 writer on the response stream. writeTo opens
 * the root object. writeChildren groups an element's children by tag name, and writeElement turns
 * each child into either a nested object or a single value, calling writeChildren again for nested
 * objects. Attributes whose names start with xmlns are dropped at every level.
 */
package cz.talretro.net.server.services.writers;

import cz.talretro.api.XmlContentWrapper;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Writes an XML document (XmlContentWrapper) as JSON: an element with child elements becomes an
 * object, a simple element a value, attributes "@name" entries, and repeated siblings an array.
 */
@Provider
@Produces({ "application/json", "text/javascript" })
public class XMLtoJSONDocumentWriter implements MessageBodyWriter<Object> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return XmlContentWrapper.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		Element root;
		try {
			// Malformed content is reported as an IOException that carries the parse exception.
			root = WSXMLLoader.getDOM(((XmlContentWrapper) t).getContent(), true).getDocumentElement();
		} catch (WSXMLUncorrectException e) {
			throw new IOException("Cannot convert the XML answer to JSON", e);
		}
		DataWriter writer = new JSONDataWriter(new OutputStreamWriter(entityStream, StandardCharsets.UTF_8), null);
		writer.startObject(root.getTagName());
		writeAttributes(writer, root);
		writeChildren(writer, root);
		writer.endObject();
		writer.close();
	}

	private static void writeChildren(DataWriter writer, Element parent) throws IOException {
		// A LinkedHashMap keeps tag names in order of first appearance, so siblings with the same
		// name are gathered even when other elements sit between them. For children a, b, a the
		// output order is a, a, b.
		Map<String, List<Element>> byName = new LinkedHashMap<>();
		NodeList children = parent.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				Element child = (Element) children.item(i);
				byName.computeIfAbsent(child.getTagName(), k -> new ArrayList<>()).add(child);
			}
		}
		for (Map.Entry<String, List<Element>> entry : byName.entrySet()) {
			// A group becomes an array only when it has two or more members and the writer cannot
			// take repeated names. A single child is written plainly, so one item and several
			// items of the same name give different JSON shapes.
			boolean array = entry.getValue().size() > 1 && !writer.supportsMoreElementsOfTheSameName();
			if (array) {
				writer.startArray(entry.getKey(), entry.getKey());
			}
			for (Element child : entry.getValue()) {
				writeElement(writer, child);
			}
			if (array) {
				writer.endArray();
			}
		}
	}

	private static void writeElement(DataWriter writer, Element element) throws IOException {
		// An element becomes an object as soon as it has one child element; any text between its
		// child elements is then not written.
		if (hasChildElements(element)) {
			writer.startObject(element.getTagName());
			writeAttributes(writer, element);
			writeChildren(writer, element);
			writer.endObject();
		} else {
			// A leaf with attributes goes through valueWithAttribute, so its attributes stay with
			// its text. Without attributes it becomes a plain name/value pair, and an empty
			// element gives empty text.
			Map<String, Object> attributes = getAttributes(element);
			if (attributes.isEmpty()) {
				writer.value(element.getTagName(), element.getTextContent());
			} else {
				writer.valueWithAttribute(element.getTagName(), element.getTextContent(), attributes);
			}
		}
	}

	private static void writeAttributes(DataWriter writer, Element element) throws IOException {
		for (Map.Entry<String, Object> attribute : getAttributes(element).entrySet()) {
			writer.writeAttribute(attribute.getKey(), attribute.getValue());
		}
	}

	private static Map<String, Object> getAttributes(Element element) {
		Map<String, Object> result = new LinkedHashMap<>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			// Skips xmlns and xmlns:prefix declarations; the prefix test also drops any other
			// attribute whose name begins with xmlns.
			if (!attribute.getName().startsWith("xmlns")) {
				result.put(attribute.getName(), attribute.getValue());
			}
		}
		return result;
	}

	// Returns true at the first element child; text, comment and other node types do not count.
	private static boolean hasChildElements(Element element) {
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				return true;
			}
		}
		return false;
	}
}
