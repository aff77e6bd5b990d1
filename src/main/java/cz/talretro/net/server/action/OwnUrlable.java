/*
 * Implemented by resources that can build their own URI from the request's UriInfo.
 */
package cz.talretro.net.server.action;

import java.net.URI;

import javax.ws.rs.core.UriInfo;

public interface OwnUrlable {
	public URI getOwnURI(UriInfo u);
}
