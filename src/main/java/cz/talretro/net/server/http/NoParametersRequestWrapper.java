/*
 * Wraps a servlet request so that it reports a replacement content type and offers only
 * query-string parameters. The query is parsed once in the constructor into an unmodifiable map
 * that backs all four parameter methods. Content-Type lookups return the replacement, and all
 * other headers pass through to the wrapped request.
 */
package cz.talretro.net.server.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Request whose body is not a form: it reports the given content type instead of
 * application/x-www-form-urlencoded, and its parameters come from the query string only, so the
 * container never reads the body as form fields.
 */
public class NoParametersRequestWrapper extends HttpServletRequestWrapper {

	private static final String CONTENT_TYPE = "Content-Type";

	private final String contentType;
	private final Map<String, String[]> parameters;

	public NoParametersRequestWrapper(HttpServletRequest request, String contentType) {
		super(request);
		this.contentType = contentType;
		this.parameters = Collections.unmodifiableMap(parseQuery(request.getQueryString()));
	}

	@Override
	public String getContentType() {
		return contentType;
	}

	@Override
	public String getHeader(String name) {
		// HTTP header names are case-insensitive, so "content-type" also gets the replacement.
		return CONTENT_TYPE.equalsIgnoreCase(name) ? contentType : super.getHeader(name);
	}

	@Override
	public Enumeration<String> getHeaders(String name) {
		return CONTENT_TYPE.equalsIgnoreCase(name) ? Collections.enumeration(Collections.singletonList(contentType))
				: super.getHeaders(name);
	}

	@Override
	public String getParameter(String name) {
		String[] values = parameters.get(name);
		// A repeated name gives its first value, e.g. "a=1&a=2" gives "1".
		return values == null ? null : values[0];
	}

	@Override
	public Map<String, String[]> getParameterMap() {
		return parameters;
	}

	@Override
	public Enumeration<String> getParameterNames() {
		return Collections.enumeration(parameters.keySet());
	}

	@Override
	public String[] getParameterValues(String name) {
		String[] values = parameters.get(name);
		// The array is cloned so a caller cannot change the one held in the shared map.
		return values == null ? null : values.clone();
	}

	private static Map<String, String[]> parseQuery(String query) {
		Map<String, List<String>> values = new LinkedHashMap<>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				if (pair.isEmpty()) {
					continue;
				}
				// A pair without '=' is a name with an empty value. For example, "x" and "x=" both
				// give x="", and "=v" gives the name "".
				int eq = pair.indexOf('=');
				String name = decode(eq < 0 ? pair : pair.substring(0, eq));
				String value = eq < 0 ? "" : decode(pair.substring(eq + 1));
				// The LinkedHashMap keeps names in first-seen order, and repeated names collect
				// their values in order.
				values.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
			}
		}
		Map<String, String[]> result = new LinkedHashMap<>();
		for (Map.Entry<String, List<String>> entry : values.entrySet()) {
			result.put(entry.getKey(), entry.getValue().toArray(new String[0]));
		}
		return result;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8.name());
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			// A malformed escape such as "%zz" makes URLDecoder throw IllegalArgumentException;
			// the raw text is kept rather than failing the request.
			return s;
		}
	}
}
