package cz.talretro.net.server.http;

import com.sun.jersey.core.util.MultivaluedMapImpl;

import java.util.List;
import java.util.Map;

import javax.ws.rs.core.MultivaluedMap;

/**
 * Query and form parameters of a request together, injectable into resources through
 * HttpParamsProvider.
 */
public class HttpParams extends MultivaluedMapImpl {

	private static final long serialVersionUID = 1L;

	public HttpParams() {
	}

	/**
	 * Appends all values of the given parameters, keeping the values already present.
	 */
	public void addAll(MultivaluedMap<String, String> params) {
		if (params == null) {
			return;
		}
		for (Map.Entry<String, List<String>> entry : params.entrySet()) {
			for (String value : entry.getValue()) {
				add(entry.getKey(), value);
			}
		}
	}
}
