/*
 * Declares how a resource answers the WebDAV OPTIONS, REPORT and PROPFIND methods over its listing
 * of WebDavObj entries.
 */
package cz.talretro.net.server.services;

import cz.talretro.vo.WebDavObj;

import java.io.IOException;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

public interface WebDavAdapter<T extends WebDavObj>
{
	Response options();

	Response report();

	Response propfind(UriInfo uriInfo, String depth, Providers providers, HttpHeaders httpHeaders) throws IOException;
}
