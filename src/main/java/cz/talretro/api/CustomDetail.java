package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Custom detail of the output: the properties to show, each optionally with the custom detail of its
 * sub-records. Written in the URL as {@code detail=custom:kod,nazev,polozky(kod,cena)}.
 */
public final class CustomDetail {

	/** Property name to the detail of its sub-records (null when the property has none). */
	private final Map<String, CustomDetail> properties;

	private CustomDetail(Map<String, CustomDetail> properties) {
		this.properties = Collections.unmodifiableMap(properties);
	}

	/**
	 * @param detail the text after "custom:", e.g. {@code kod,nazev,polozky(kod,cena)}
	 * @throws WSBusinessException when the parentheses do not match or a name is missing
	 */
	public static CustomDetail parse(String detail) throws WSBusinessException {
		if (detail == null) {
			detail = "";
		}
		int[] pos = { 0 };
		CustomDetail result = parse(detail, pos, 0);
		if (pos[0] != detail.length()) {
			throw invalid(detail);
		}
		return result;
	}

	private static CustomDetail parse(String s, int[] pos, int depth) throws WSBusinessException {
		Map<String, CustomDetail> props = new LinkedHashMap<>();
		StringBuilder name = new StringBuilder();
		while (pos[0] < s.length()) {
			char c = s.charAt(pos[0]);
			if (c == '(') {
				if (name.length() == 0) {
					throw invalid(s);
				}
				pos[0]++;
				CustomDetail sub = parse(s, pos, depth + 1);
				if (pos[0] >= s.length() || s.charAt(pos[0]) != ')') {
					throw invalid(s);
				}
				pos[0]++;
				props.put(name.toString(), sub);
				name.setLength(0);
				if (pos[0] < s.length() && s.charAt(pos[0]) == ',') {
					pos[0]++;
				}
			} else if (c == ')') {
				if (depth == 0) {
					throw invalid(s);
				}
				break;
			} else if (c == ',') {
				if (name.length() > 0) {
					props.put(name.toString(), null);
					name.setLength(0);
				}
				pos[0]++;
			} else {
				name.append(c);
				pos[0]++;
			}
		}
		if (name.length() > 0) {
			props.put(name.toString(), null);
		}
		return new CustomDetail(props);
	}

	private static WSBusinessException invalid(String detail) {
		return new WSBusinessException(String.format("Invalid custom detail '%s'", detail));
	}

	/** @return the properties to show, in the given order, each with the detail of its sub-records or null */
	public Map<String, CustomDetail> getProperties() {
		return properties;
	}

	public boolean contains(String propertyName) {
		return properties.containsKey(propertyName);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, CustomDetail> e : properties.entrySet()) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append(e.getKey());
			if (e.getValue() != null) {
				sb.append('(').append(e.getValue()).append(')');
			}
		}
		return sb.toString();
	}
}
