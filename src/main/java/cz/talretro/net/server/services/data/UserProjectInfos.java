/*
 * Wraps a collection of UserProjectInfo for XML or JSON output with an HTML view implied. The GET
 * method returns the object itself for serialization.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@SuppressWarnings("restriction")
@XmlRootElement
@ImplicitProduces("text/html")
public class UserProjectInfos implements Serializable, Documentable {
	/**
	 * Public field and XML element; getList returns this same collection, not a copy.
	 */
	@XmlElement
	public Collection<UserProjectInfo> projects;

	UserProjectInfos() {
		// only for JAXB
	}

	public UserProjectInfos(Collection<UserProjectInfo> projects) {
		this.projects = projects;
	}

	public Collection<UserProjectInfo> getList() {
		return projects;
	}

	/**
	 * Requires projects to be non-null, as it is after the public constructor receives a non-null
	 * collection.
	 */
	public int getTotalCount() {
		return projects.size();
	}

	@GET
	public UserProjectInfos getXml() {
		return this;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@Override
	public String getName() {
		return "connections.list";
	}

	@Override
	public String getShortName() {
		return "connections.goBack";
	}

}
