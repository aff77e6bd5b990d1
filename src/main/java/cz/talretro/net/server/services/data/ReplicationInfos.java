/*
 * Serializable wrapper that exposes a collection of ReplicationInfo records as the
 * "replicationInfo" XML root, each written as an "info" element, and returns itself at a GET on
 * the resource root. Its name keys are the same "threads" keys that ServerPoolInfos uses.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.monitor.data.ReplicationInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "replicationInfo")
@ImplicitProduces(MediaType.TEXT_HTML)
public class ReplicationInfos implements Serializable, Documentable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "info")
	private Collection<ReplicationInfo> info;

	public ReplicationInfos(Collection<ReplicationInfo> info) {
		this.info = info;
	}

	/**
	 * Package-private; it leaves info null, so getTotalCount needs an instance from the public
	 * constructor.
	 */
	ReplicationInfos() {
	}

	public Collection<ReplicationInfo> getList() {
		return info;
	}

	public int getTotalCount() {
		return info.size();
	}

	@GET
	public ReplicationInfos getXml() {
		return this;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@Override
	public String getName() {
		return "threads.list";
	}

	@Override
	public String getShortName() {
		return "threads.goBack";
	}
}
