package cz.talretro.util;

import cz.talretro.api.InvalidRootElementException;
import cz.talretro.service.WSBusinessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Set;

import javax.xml.XMLConstants;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.ValidationEvent;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * XML input helpers: DOM parsing (without DTDs and external entities) and JAXB binding.
 */
public final class WSXMLLoader {

	private WSXMLLoader() {
	}

	public static Document getDOM(InputStream in) throws WSXMLUncorrectException {
		return getDOM(in, true);
	}

	public static Document getDOM(InputStream in, boolean namespaceAware) throws WSXMLUncorrectException {
		try {
			return newBuilder(namespaceAware).parse(in);
		} catch (SAXException | IOException | ParserConfigurationException e) {
			throw new WSXMLUncorrectException("Incorrect XML: " + e.getMessage(), e);
		}
	}

	/**
	 * Parses the XML file at the path.
	 */
	public static Document getDOM(String fileName) throws WSXMLUncorrectException {
		try (InputStream in = new FileInputStream(new File(fileName))) {
			return getDOM(in, true);
		} catch (IOException e) {
			throw new WSXMLUncorrectException("Cannot read XML file " + fileName, e);
		}
	}

	private static DocumentBuilder newBuilder(boolean namespaceAware) throws ParserConfigurationException {
		final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		factory.setXIncludeAware(false);
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	/**
	 * The first element with the name anywhere in the document, null when there is none.
	 */
	public static Element getFirstElement(Document doc, String name) {
		final NodeList list = doc.getElementsByTagName(name);
		return list.getLength() > 0 ? (Element) list.item(0) : null;
	}

	/**
	 * The text content of the node, null for null.
	 */
	public static String getNodeContent(Node node) {
		return node == null ? null : node.getTextContent();
	}

	/**
	 * The text of the first descendant element with the name, null when there is none.
	 */
	public static String getNodeContent(Element element, String name) {
		if (element == null) {
			return null;
		}
		final NodeList list = element.getElementsByTagName(name);
		return list.getLength() > 0 ? list.item(0).getTextContent() : null;
	}

	public static <T> T unmarshal(Node node, Class<T> type) throws JAXBException {
		return JAXBContext.newInstance(type).createUnmarshaller().unmarshal(node, type).getValue();
	}

	/**
	 * Binds an XML request body.
	 *
	 * @throws WSBusinessException when the body is not well-formed XML of the type
	 */
	public static <T> T unmarshal(InputStream in, Class<T> type) throws WSBusinessException {
		try {
			return unmarshal(getDOM(in).getDocumentElement(), type);
		} catch (WSXMLUncorrectException | JAXBException e) {
			throw new WSBusinessException(e.getMessage() != null ? e.getMessage() : String.valueOf(e.getCause()), e);
		}
	}

	public static <T> T unmarshalValidated(Element element, Class<T> type) throws JAXBException, WSBusinessException {
		return unmarshalValidated(element, type, null);
	}

	/**
	 * Binds the element strictly: unknown elements or attributes and unconvertible values fail.
	 * A non-empty set of allowed root names also checks the root element's name.
	 *
	 * @throws WSBusinessException caused by {@link InvalidRootElementException} when the root
	 *             element is not allowed
	 */
	public static <T> T unmarshalValidated(Element element, Class<T> type, Set<String> allowedRootElements)
			throws JAXBException, WSBusinessException {
		if (allowedRootElements != null && !allowedRootElements.isEmpty()) {
			final String rootName = element.getLocalName() != null ? element.getLocalName() : element.getNodeName();
			if (!allowedRootElements.contains(rootName)) {
				final InvalidRootElementException cause = new InvalidRootElementException(rootName);
				throw new WSBusinessException(cause.getMessage(), cause);
			}
		}
		final Unmarshaller unmarshaller = JAXBContext.newInstance(type).createUnmarshaller();
		unmarshaller.setEventHandler(event -> event.getSeverity() == ValidationEvent.WARNING);
		return unmarshaller.unmarshal(element, type).getValue();
	}

	public static <T> T unmarshalValidated(InputStream in, Class<T> type)
			throws WSXMLUncorrectException, JAXBException, WSBusinessException {
		return unmarshalValidated(in, type, null);
	}

	public static <T> T unmarshalValidated(InputStream in, Class<T> type, Set<String> allowedRootElements)
			throws WSXMLUncorrectException, JAXBException, WSBusinessException {
		return unmarshalValidated(getDOM(in).getDocumentElement(), type, allowedRootElements);
	}
}
