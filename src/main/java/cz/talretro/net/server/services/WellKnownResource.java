/*
 * Serves /.well-known. GET, OPTIONS and PROPFIND on /carddav all answer with a no-cache temporary
 * redirect to the logged-in user's contacts at /u/{user}/contacts. The WebDAV listing holds a
 * single "carddav" child, so a directory listing through the adapter points at that redirect. The
 * HTML view is an empty body, and XML or JSON comes from the resource itself.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.carddav.WebDavObjSimple;
import cz.talretro.vo.WebDavObj;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.CacheControl;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlRootElement;

import net.java.dev.webdav.jaxrs.methods.PROPFIND;

@XmlRootElement(name = "well-known")
public class WellKnownResource extends AbstractResource<WebDavObj> implements Documentable, OwnUrlable
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return "users.title";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getShortName()
	{
		return "users.goBack";
	}

	public WellKnownResource(SecurityContext securityContext)
	{
		super(securityContext);
	}

	public WellKnownResource()
	{
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Collection<DataType> getSupportedFormats()
	{
		return new ArrayList<>(Arrays.asList(DataType.xml, DataType.json));
	}

	/**
	 * HTML výpis
	 */
	@GET
	@Produces(MediaType.TEXT_HTML)
	public String getHTML()
	{
		// The HTML reply is an empty body.
		return "";
	}

	/**
	 * XML výpis
	 */
	@GET
	public WellKnownResource getXML()
	{
		return this;
	}

	@Override
	public Collection<WebDavObj> getWebDavList()
	{
		// The single entry's kod gives the child URL "/.well-known/carddav" through the adapter's
		// getChildrenUrl.
		return Arrays.asList(
			new WebDavObjSimple("carddav", "CardDav")
		);
	}

	@Path("/carddav")
	@OPTIONS
	public Response getCardDav2(@Context MyUriBuilder myUriBuilder, @Context SecurityContext securityContext)
	{
		// OPTIONS and PROPFIND share the GET redirect, so a client probing with either method gets
		// the same target.
		return getCardDav(myUriBuilder, securityContext);
	}

	@Path("/carddav")
	@PROPFIND
	public Response getCardDav3(@Context MyUriBuilder myUriBuilder, @Context SecurityContext securityContext)
	{
		return getCardDav(myUriBuilder, securityContext);
	}

	@Path("/carddav")
	@GET
	public Response getCardDav(@Context MyUriBuilder myUriBuilder, @Context SecurityContext securityContext)
	{
		// The principal name is inserted unchanged, so an authenticated principal is required. The
		// user "demo" is sent to /u/demo/contacts.
		URI res = myUriBuilder.fromPath("/u/{user}/contacts").buildFromEncoded(securityContext.getUserPrincipal().getName());
		// A 307 redirect keeps the request method under HTTP rules. no-cache keeps clients from
		// reusing one user's target for another.
		return Response.temporaryRedirect(res).cacheControl(CacheControl.valueOf("no-cache")).build();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public URI getOwnURI(UriInfo uriInfo)
	{
		// The path is always "/.well-known", whatever the request URI is.
		return UriBuilder.fromPath("/.well-known").buildFromEncoded();
	}

}
