package cz.talretro.stapler.export.xml2csv;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parses the query parameter xml-args: pairs "name:value" (or "name=value") separated by commas,
 * e.g. "mena:CZK,rok=2024". A pair without a separator gets an empty value.
 */
public final class XMLParamsParser {

	private XMLParamsParser() {
	}

	/**
	 * The pairs in their order; empty for a missing or blank parameter.
	 */
	public static Map<String, String> parseXmlParams(String xmlArgs) {
		Map<String, String> result = new LinkedHashMap<>();
		if (xmlArgs == null || xmlArgs.trim().isEmpty()) {
			return result;
		}
		for (String pair : xmlArgs.split(",")) {
			String item = pair.trim();
			if (item.isEmpty()) {
				continue;
			}
			int colon = item.indexOf(':');
			int equals = item.indexOf('=');
			int separator = colon < 0 ? equals : (equals < 0 ? colon : Math.min(colon, equals));
			if (separator < 0) {
				result.put(item, "");
			} else {
				result.put(item.substring(0, separator).trim(), item.substring(separator + 1).trim());
			}
		}
		return result;
	}
}
