/*
 * Turns the WebDAV collection into a CardDAV address book. The collection is typed as both
 * collection and addressbook, and it advertises vCard 3.0 data and the addressbook-query report.
 * The DAV header gains "addressbook" and the Allow header gains REPORT. Each child is a plain
 * resource of type text/vcard, linked to its evidence detail URI with ".vcf" appended.
 */
package cz.talretro.net.server.services;

import cz.talretro.net.server.action.RestActionHelper;
import cz.talretro.net.server.freemarker.LangMethod;
import cz.talretro.net.server.services.carddav.Addressbook;
import cz.talretro.net.server.services.carddav.SupportedAddressData;
import cz.talretro.net.server.services.carddav.SupportedReportSet;
import cz.talretro.vo.WebDavObj;

import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.core.UriInfo;

import net.java.dev.webdav.jaxrs.xml.properties.GetContentType;
import net.java.dev.webdav.jaxrs.xml.properties.ResourceType;

public class WebDavAdresarAdapter<T extends WebDavObj> extends WebDavAdapterHelper<T>
{

	public WebDavAdresarAdapter(AbstractResource<T> resource, LangMethod langMethod)
	{
		super(resource, langMethod);
	}

	@Override
	public ResourceType getChildrenResourceType()
	{
		// An empty resource type marks each child as a plain resource, not a collection.
		return new ResourceType();
	}

	@Override
	public void updateChildrenCollectionProps(Collection<Object> props)
	{
		super.updateChildrenCollectionProps(props);
		props.add(new GetContentType("text/vcard"));
	}

	@Override
	public String getChildrenUrl(UriInfo uriInfo, T c)
	{
		// Requires the wrapped resource to be a RestActionHelper, or the cast throws. A detail URI
		// U for the child's kod becomes "U.vcf".
		String ownUri = ((RestActionHelper) resource).getEvidenceResource().getDetailURI(c.getKod()).toString();
		return String.format("%s.vcf", ownUri);
	}

	@Override
	public String getDavExtensions()
	{
		// Gives "1, 2, 3, addressbook".
		return super.getDavExtensions() + ", addressbook";
	}

	@Override
	public void updateCollectionProps(Collection<Object> props)
	{
		super.updateCollectionProps(props);
		props.add(new SupportedAddressData("text/vcard", "3.0"));
		props.add(new SupportedReportSet(Arrays.asList("addressbook-query")));
	}

	@Override
	public String getAllowMethods()
	{
		// Gives "GET,PROPFIND,OPTIONS,HEAD, REPORT".
		return super.getAllowMethods() + ", REPORT";
	}

	@Override
	public ResourceType getResourceType()
	{
		return new ResourceType(new net.java.dev.webdav.jaxrs.xml.elements.Collection(), new Addressbook());
	}

}
