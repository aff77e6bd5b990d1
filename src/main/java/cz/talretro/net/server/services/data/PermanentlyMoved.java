package cz.talretro.net.server.services.data;

import java.net.URI;

/**
 * Answer of a resource that lives under another address; written as a 301 redirect to that
 * address by PermanentlyMovedWorkaroundWriter.
 */
public class PermanentlyMoved {

	private final URI location;

	public PermanentlyMoved(URI location) {
		this.location = location;
	}

	public URI getLocation() {
		return location;
	}

	@Override
	public String toString() {
		return "PermanentlyMoved[" + location + "]";
	}
}
