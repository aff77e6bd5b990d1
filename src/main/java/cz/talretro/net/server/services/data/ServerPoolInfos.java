/*
 * Serializable snapshot of server pool information: ServerPoolInfo records written as "info"
 * elements under the "poolInfo" root, plus five display flags fixed at construction. Nothing
 * changes the fields afterwards. The object returns itself at a GET on the resource root and
 * reports a total count from the collection size.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.monitor.data.ServerPoolInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "poolInfo")
@ImplicitProduces(MediaType.TEXT_HTML)
public class ServerPoolInfos implements Serializable, Documentable {
	private static final long serialVersionUID = 1L;

	@XmlElement(name = "info")
	private Collection<ServerPoolInfo> info;

	/**
	 * Set only by the public constructor and read back through the is-getters; the no-argument
	 * constructor leaves all five false.
	 */
	private boolean requestLoggerAvailable;
	private boolean requestLoggerEnabled;
	private boolean showCounters;
	private boolean showThreads;
	private boolean showAll;

	public ServerPoolInfos(boolean requestLoggerAvailable,
			boolean requestLoggerEnabled, boolean showCounters,
			boolean showThreads, boolean showAll,
			Collection<ServerPoolInfo> info) {
		this.requestLoggerAvailable = requestLoggerAvailable;
		this.requestLoggerEnabled = requestLoggerEnabled;
		this.showCounters = showCounters;
		this.showThreads = showThreads;
		this.showAll = showAll;
		this.info = info;
	}

	ServerPoolInfos() {
	}

	public boolean isRequestLoggerAvailable() {
		return requestLoggerAvailable;
	}

	public boolean isRequestLoggerEnabled() {
		return requestLoggerEnabled;
	}

	public boolean isShowCounters() {
		return showCounters;
	}

	public boolean isShowThreads() {
		return showThreads;
	}

	public boolean isShowAll() {
		return showAll;
	}

	public Collection<ServerPoolInfo> getList() {
		return info;
	}

	public int getTotalCount() {
		// Counts the records; this needs the collection from the public constructor, as the
		// package-private one leaves info null.
		return info.size();
	}

	@GET
	public ServerPoolInfos getXml() {
		return this;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	@Override
	public String getName() {
		// Same keys as ReplicationInfos.
		return "threads.list";
	}

	@Override
	public String getShortName() {
		return "threads.goBack";
	}
}
