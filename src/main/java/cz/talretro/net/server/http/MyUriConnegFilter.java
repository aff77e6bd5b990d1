/*
 * Runs the suffix-based content negotiation of Jersey's UriConnegFilter, then adjusts its results.
 * The Accept list keeps the client's own types behind the one the suffix chose. A POST or PUT with
 * no Content-Type gets one from an xml or json suffix. The raw path before any stripping is saved
 * per thread for code that runs later on the same request thread.
 */
package cz.talretro.net.server.http;

import com.sun.jersey.api.container.filter.UriConnegFilter;
import com.sun.jersey.core.header.InBoundHeaders;
import com.sun.jersey.spi.container.ContainerRequest;

import cz.talretro.api.DataType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;

public class MyUriConnegFilter extends UriConnegFilter {

	/**
	 * Set at the start of every filter call. On a pooled thread it holds the path of the last
	 * request filtered there.
	 */
	private final static ThreadLocal<String> ORIGINAL_PATH = new ThreadLocal<>();

	public static String getOriginalPath() {
		return ORIGINAL_PATH.get();
	}

	public MyUriConnegFilter(Map<String, MediaType> mediaExtentions) {
		super(mediaExtentions);
	}

	@Override
	public ContainerRequest filter(ContainerRequest request) {
		// Saved before super.filter, which can remove the suffix from the path.
		ORIGINAL_PATH.set(request.getRequestUri().getRawPath());

		List<MediaType> preFilterAccepts = request.getAcceptableMediaTypes();
		request = super.filter(request);
		// Re-sets the same header map so values derived from it, such as the acceptable types read
		// next, reflect any edits. The cast expects Jersey's InBoundHeaders.
		refreshHeaders(request);
		List<MediaType> postFilterAccepts = request.getAcceptableMediaTypes();

		// keep the original Accept types, with the one chosen by extension moved to the front
		List<MediaType> modifiedAccepts = new ArrayList<>(preFilterAccepts);
		// Example: Accept text/html,application/xml with a .json path gives post
		// [application/json]. Pre has no json entry, so Accept becomes
		// application/json,text/html,application/xml. An entry with the same type and subtype is
		// dropped whatever its parameters, so the chosen type appears once.
		if (!postFilterAccepts.equals(preFilterAccepts)) {
			if (!postFilterAccepts.isEmpty()) {
				MediaType newAccept = postFilterAccepts.get(0);
				modifiedAccepts = preFilterAccepts.stream()
						.filter(preType -> !preType.getType().equals(newAccept.getType()) || !preType.getSubtype().equals(newAccept.getSubtype()))
						.collect(Collectors.toCollection(ArrayList::new));
				modifiedAccepts.add(0, newAccept);
			}
			// If the superclass left an empty list, modifiedAccepts is still the copy of the
			// original types, and those are written back.
			request.getRequestHeaders().putSingle("Accept", modifiedAccepts.stream().map(MediaType::toString).collect(Collectors.joining(",")));
			refreshHeaders(request);
		}

		// without a Content-Type, derive it from the path suffix
		if ("POST".equalsIgnoreCase(request.getMethod()) || "PUT".equalsIgnoreCase(request.getMethod())) {
			List<String> list = request.getRequestHeader(HttpHeaders.CONTENT_TYPE);
			if (list == null || list.isEmpty()) {
				// The saved raw path is tested because the superclass may already have stripped
				// the suffix. xml is tried before json, and the first matching suffix wins.
				Optional<DataType> dataType = Stream.of(DataType.xml, DataType.json)
						.filter(dt -> ORIGINAL_PATH.get().endsWith(dt.getSuffix()))
						.findFirst();
				if (dataType.isPresent()) {
					request.getRequestHeaders().putSingle(HttpHeaders.CONTENT_TYPE, dataType.get().getContentType());
					refreshHeaders(request);
				}
			}
		}
		return request;
	}

	private void refreshHeaders(ContainerRequest request) {
		request.setHeaders((InBoundHeaders) request.getRequestHeaders());
	}
}
