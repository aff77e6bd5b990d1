/*
 * Holds a request URI and starts UriBuilder instances that take their scheme, host and port from
 * it, whatever the given path or URI holds.
 */
package cz.talretro.net.server.http;

import java.net.URI;

import javax.ws.rs.core.UriBuilder;

public class MyUriBuilder {

	private final URI originalUri;

	public MyUriBuilder(URI originalUri) {
		this.originalUri = originalUri;
	}

	public UriBuilder fromPath(String path) {
		// A port of -1 on the original URI unsets the port, so the built URI has no explicit port.
		return UriBuilder.fromPath(path)
				.scheme(originalUri.getScheme())
				.host(originalUri.getHost())
				.port(originalUri.getPort());
	}

	public UriBuilder fromUri(URI uri) {
		return UriBuilder.fromUri(uri)
				.scheme(originalUri.getScheme())
				.host(originalUri.getHost())
				.port(originalUri.getPort());
	}

	public URI getOriginalUri() {
		return originalUri;
	}
}
