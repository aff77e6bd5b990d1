package cz.talretro.stapler.export;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An XML export as a table, for the flat file formats: each child element of the given element
 * is a row, each of its simple child elements a column (nested lists are left out). With
 * attributes, the attributes of a record become columns "@name" and those of a value
 * "value@name".
 */
public final class XmlRecords {

	private final Set<String> columns = new LinkedHashSet<>();
	private final List<Map<String, String>> rows = new ArrayList<>();

	private XmlRecords() {
	}

	public static XmlRecords read(Element element, boolean withAttributes) {
		XmlRecords records = new XmlRecords();
		for (Element record : childElements(element)) {
			Map<String, String> row = new LinkedHashMap<>();
			if (withAttributes) {
				addAttributes(row, "", record);
			}
			for (Element field : childElements(record)) {
				if (!childElements(field).isEmpty()) {
					continue;
				}
				String name = field.getTagName();
				String text = field.getTextContent();
				// a repeated simple element gives one cell with the values separated by commas
				row.merge(name, text, (a, b) -> a + "," + b);
				if (withAttributes) {
					addAttributes(row, name, field);
				}
			}
			records.columns.addAll(row.keySet());
			records.rows.add(row);
		}
		return records;
	}

	private static void addAttributes(Map<String, String> row, String prefix, Element element) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Attr attribute = (Attr) attributes.item(i);
			if (attribute.getName().startsWith("xmlns")) {
				continue;
			}
			row.put(prefix + "@" + attribute.getName(), attribute.getValue());
		}
	}

	private static List<Element> childElements(Element element) {
		List<Element> result = new ArrayList<>();
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
				result.add((Element) children.item(i));
			}
		}
		return result;
	}

	/**
	 * Column names in the order of their first occurrence.
	 */
	public List<String> getColumns() {
		return new ArrayList<>(columns);
	}

	/**
	 * Rows as column name to text; a missing column means no value.
	 */
	public List<Map<String, String>> getRows() {
		return rows;
	}
}
