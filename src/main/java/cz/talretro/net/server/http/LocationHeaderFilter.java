package cz.talretro.net.server.http;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerResponse;
import com.sun.jersey.spi.container.ContainerResponseFilter;

import cz.talretro.net.server.DatabaseManagerFactory;

public class LocationHeaderFilter implements ContainerResponseFilter {
	/**
	 * Read once when the filter is constructed, not per response.
	 */
	private final boolean enabled = DatabaseManagerFactory.instance().getServerConfiguration().getForceHttps().isEnabled();

	@Override
	public ContainerResponse filter(ContainerRequest request, ContainerResponse response) {
		if (!enabled)
			return response;

		if (response.getHttpHeaders().get("Location") != null) {
			String location = response.getHttpHeaders().getFirst("Location").toString();
			if (location.startsWith("http://")) {
				location = "https://" + location.substring("http://".length());
			}

			// putSingle replaces all Location values with the first one as a string, even when no
			// rewrite happened.
			response.getHttpHeaders().putSingle("Location", location);
		}
		return response;
	}
}
