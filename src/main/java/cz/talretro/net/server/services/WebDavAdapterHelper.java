/*
 * Builds WebDAV replies for a collection resource. PROPFIND returns a multistatus with one entry
 * for the collection itself and, unless Depth is "0", one entry for each object from the
 * resource's getWebDavList. Subclasses adjust resource types, extra properties, extra propstats,
 * child URLs and the DAV and Allow headers through overridable methods, whose defaults add
 * nothing. OPTIONS and REPORT both answer 204 No Content with the DAV and Allow headers.
 */
package cz.talretro.net.server.services;

import cz.talretro.net.server.freemarker.LangMethod;
import cz.talretro.vo.WebDavObj;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;

import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Providers;

import net.java.dev.webdav.jaxrs.ResponseStatus;
import net.java.dev.webdav.jaxrs.xml.elements.HRef;
import net.java.dev.webdav.jaxrs.xml.elements.MultiStatus;
import net.java.dev.webdav.jaxrs.xml.elements.Prop;
import net.java.dev.webdav.jaxrs.xml.elements.PropStat;
import net.java.dev.webdav.jaxrs.xml.elements.Response;
import net.java.dev.webdav.jaxrs.xml.elements.Status;
import net.java.dev.webdav.jaxrs.xml.properties.CreationDate;
import net.java.dev.webdav.jaxrs.xml.properties.DisplayName;
import net.java.dev.webdav.jaxrs.xml.properties.GetContentType;
import net.java.dev.webdav.jaxrs.xml.properties.GetETag;
import net.java.dev.webdav.jaxrs.xml.properties.GetLastModified;
import net.java.dev.webdav.jaxrs.xml.properties.ResourceType;

public abstract class WebDavAdapterHelper<T extends WebDavObj> implements WebDavAdapter
{

	protected AbstractResource<T> resource;
	private LangMethod langMethod;

	public WebDavAdapterHelper(AbstractResource<T> resource, LangMethod langMethod)
	{
		this.resource = resource;
		this.langMethod = langMethod;
	}

	/**
	 * Builds one child entry. Without a lastUpdate the entry has no last-modified date and no
	 * ETag. The ETag comes from Date.toString, which has second precision, so it changes only when
	 * lastUpdate differs at that precision.
	 */
	public Response buildResponse(T c, String path) throws IOException
	{
		Collection<Object> props = new ArrayList<Object>();
		props.add(getChildrenResourceType());
		props.add(new DisplayName(c.getNazev()));
		if (c.getLastUpdate() != null)
		{
			Date last = c.getLastUpdate();
			props.add(new GetLastModified(last));
			props.add(new GetETag(last.toString()));
		}
		// Called after the standard properties, so subclasses append to them.
		updateChildrenCollectionProps(props);

		return new Response(new HRef(path), null, null, null, new PropStat(new Prop(props.toArray()), new Status(javax.ws.rs.core.Response.Status.OK)));
	}

	public String getDavExtensions()
	{
		// The WebDAV compliance classes sent in the DAV header.
		return "1, 2, 3";
	}

	@Override
	public javax.ws.rs.core.Response options()
	{
		return javax.ws.rs.core.Response.noContent().header("DAV", getDavExtensions())
			.header("Allow", getAllowMethods()).build();
	}

	@Override
	public javax.ws.rs.core.Response report()
	{
		return javax.ws.rs.core.Response.noContent().header("DAV", getDavExtensions())
			.header("Allow", getAllowMethods()).build();
	}

	public String getAllowMethods()
	{
		return "GET,PROPFIND,OPTIONS,HEAD";
	}

	public void updateCollectionProps(Collection<Object> props)
	{
	}

	public void updateChildrenCollectionProps(Collection<Object> props)
	{
	}

	public void updatePropStats(Collection<PropStat> props)
	{
	}

	public String getChildrenUrl(UriInfo uriInfo, T c)
	{
		// With own URI "/a" and kod "demo" the result is "/a/demo". The slash is added only when
		// missing, so "/a/" does not become "/a//".
		String ownUri = resource.getOwnURI(uriInfo).toString();
		if (!ownUri.endsWith("/"))
		{
			ownUri += "/";
		}
		return String.format("%s%s", ownUri, c.getKod());
	}

	public ResourceType getChildrenResourceType()
	{
		return ResourceType.COLLECTION;
	}

	public ResourceType getResourceType()
	{
		return ResourceType.COLLECTION;
	}

	@Override
	public javax.ws.rs.core.Response propfind(UriInfo uriInfo, String depth, Providers providers, HttpHeaders httpHeaders) throws IOException
	{
		Collection<Object> properties = new ArrayList<Object>();
		// The display name is translated from the "dialogs" bundle, with the resource name as both
		// key and fallback. The creation and modification dates are the current time on every
		// request.
		properties.addAll(Arrays.asList(new Object[]{
			getResourceType(),
			new DisplayName(langMethod.translate("dialogs", resource.getName(), resource.getName())),
			new CreationDate(new Date()),
			new GetLastModified(new Date()),
			new GetContentType("httpd/unix-directory"),}));
		updateCollectionProps(properties);

		Collection<PropStat> propStats = new ArrayList<PropStat>();
		// Any propstats the hook adds follow the OK propstat in the collection entry.
		updatePropStats(propStats);
		PropStat[] ps = propStats.toArray(new PropStat[0]);
		Response folder = new Response(
			new HRef(uriInfo.getRequestUri()), null, null, null,
			new PropStat(new Prop(properties.toArray()), new Status(javax.ws.rs.core.Response.Status.OK)),
			ps
		);

		// Depth "0" returns only the collection. Any other value, including null, lists one level
		// of children; children are not searched further.
		if ("0".equals(depth))
		{
			return javax.ws.rs.core.Response.status(ResponseStatus.MULTI_STATUS).type("text/xml").entity(new MultiStatus(folder)).build();
		}

		Collection<Response> responses = new LinkedList<Response>(Collections.singletonList(folder));
		// Children appear in the order getWebDavList returns them.
		for (T c : resource.getWebDavList())
		{
			responses.add(buildResponse(c, getChildrenUrl(uriInfo, c)));
		}
		return javax.ws.rs.core.Response.status(ResponseStatus.MULTI_STATUS).type("text/xml").entity(new MultiStatus(responses.toArray(new Response[0]))).build();

	}
}
