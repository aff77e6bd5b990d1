/*
 * Wraps a collection of strings, written as infos elements, for XML or JSON output; the GET method
 * returns the object itself.
 */
package cz.talretro.net.server.services.data;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class Users implements Serializable, Documentable {

	private static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return "users.title";
	}

	@Override
	public String getShortName() {
		// The short name is the same value as the name.
		return this.getName();
	}

	/**
	 * Package-private, but still written to XML because of the annotation.
	 */
	@XmlElement
	Collection<String> infos;

	public Users(Collection<String> infos) {
		super();
		this.infos = infos;
	}

	public Users() {
		
	}
	
	@GET
	public Users getXml() {
		return this;
	}
		
	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

}
