/*
 * Wraps WebHookInfo entries as a hooksInfo XML or JSON document with an HTML view implied. Each
 * entry is written as an info element. A showAll flag is kept next to the entries and is read
 * through isShowAll.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.monitor.data.WebHookInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "hooksInfo")
@ImplicitProduces("text/html")
public class WebHooksInfo implements Serializable, Documentable {
	private static final long serialVersionUID = -3069987154913292944L;
	
	@XmlElement(name = "info")
	private Collection<WebHookInfo> info;
	
	private boolean showAll;

	public WebHooksInfo(boolean showAll, Collection<WebHookInfo> info) {
		this.showAll = showAll;
		this.info = info;
	}

	/**
	 * Leaves info null, so getTotalCount needs the collection filled first by the public
	 * constructor or by unmarshalling.
	 */
	WebHooksInfo() {
		//only for JAXB
	}

	public boolean isShowAll() {
		return showAll;
	}

	public Collection<WebHookInfo> getList() {
		return info;
	}

	/**
	 * Counts the entries in info, which must be non-null.
	 */
	public int getTotalCount() {
		return info.size();
	}

	@GET
	public WebHooksInfo getXml() {
		return this;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@Override
	public String getName() {
		return "hooks.list";
	}

	@Override
	public String getShortName() {
		return "hooks.goBack";
	}

}
