/*
 * Static helper for XML answers. handle reads the xpath parameter through getXpath and copies the
 * bytes untouched when the parameter is missing or blank. Otherwise it parses the bytes with
 * secure processing on and writes what the expression selects. An expression that cannot be
 * evaluated at all becomes a 400 answer.
 */
package cz.talretro.net.server.services.writers;

import cz.talretro.net.server.action.ActionTool;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.lang3.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Applies the "xpath" query parameter to an XML answer: without it the document is written as it
 * is, with it only the selected part. Selected elements are written as XML, one after another;
 * other nodes (attributes, text) and results that are not nodes (strings, numbers, booleans) are
 * written as text, one per line.
 */
public final class XPathHandler {

	private XPathHandler() {
	}

	public static boolean hasXpath(UriInfo uriInfo) {
		// A blank parameter counts as absent, and so does a missing UriInfo.
		return getXpath(uriInfo) != null;
	}

	public static void handle(UriInfo uriInfo, OutputStream out, byte[] xml) throws IOException {
		String xpath = getXpath(uriInfo);
		if (xpath == null) {
			out.write(xml);
			return;
		}
		try {
			Document doc = parse(xml);
			javax.xml.xpath.XPath xp = XPathFactory.newInstance().newXPath();
			NodeList nodes;
			try {
				// Evaluating as NODESET throws when the result is a string, number or boolean. The
				// catch then evaluates the same expression as a string; for example, count(//a)
				// over three a elements writes 3.
				nodes = (NodeList) xp.evaluate(xpath, doc, XPathConstants.NODESET);
			} catch (XPathExpressionException e) {
				// the expression is valid but does not select nodes, e.g. count(...)
				out.write(xp.evaluate(xpath, doc).getBytes(StandardCharsets.UTF_8));
				return;
			}
			// One transformer is reused for all selected elements. Leaving out the declaration
			// lets several elements follow one another without repeated XML headers.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
			for (int i = 0; i < nodes.getLength(); i++) {
				Node node = nodes.item(i);
				if (node.getNodeType() == Node.ELEMENT_NODE) {
					transformer.transform(new DOMSource(node), new StreamResult(out));
				} else {
					// Attribute and text nodes give their text, and the newline keeps several
					// values apart.
					out.write(node.getTextContent().getBytes(StandardCharsets.UTF_8));
					out.write('\n');
				}
			}
		} catch (XPathExpressionException e) {
			// Also reached when the string retry fails, for example on a syntax error. The client
			// gets the expression and the parser message as plain text.
			throw new WebApplicationException(e, Response.status(Response.Status.BAD_REQUEST)
					.entity("Invalid xpath '" + xpath + "': " + e.getMessage()).type(MediaType.TEXT_PLAIN).build());
		} catch (TransformerException e) {
			throw new IOException("Cannot write the xpath result", e);
		}
	}

	private static String getXpath(UriInfo uriInfo) {
		if (uriInfo == null) {
			return null;
		}
		String xpath = ActionTool.getStringFromQuery(uriInfo, ActionTool.XPATH);
		return StringUtils.isBlank(xpath) ? null : xpath;
	}

	private static Document parse(byte[] xml) throws IOException {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
		} catch (Exception e) {
			throw new IOException("Cannot parse the XML answer for xpath", e);
		}
	}
}
