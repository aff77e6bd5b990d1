/*
 * Serializable snapshot of server status, returned as an XML root at a GET on the resource root.
 * It holds the version, licence data, start time, counts of logged users and sessions, byte
 * counters, memory, system load, GC time and platform strings. Neither constructor fills these
 * fields: the caller assigns the public fields after construction, and the getters only read them
 * back.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.services.RootResource;
import cz.talretro.vo.license.LicencingMethod;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;

import javax.ws.rs.GET;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlRootElement;

@ImplicitProduces(MediaType.TEXT_HTML)
@XmlRootElement
public class Status implements Serializable, Documentable {
	private static final long serialVersionUID = 1L;

	/**
	 * Public so the caller can fill it directly; fields left unset stay null, zero or false.
	 */
	public String version;

	public String licenseName;
	
	public String licenseVariant;

	public LicencingMethod licencingMethod;

	public Date startupTime;

	/**
	 * Plain int counters; the RO and RW variants are separate fields that nothing here sums or
	 * checks against the total.
	 */
	public int loggedUser;
	
	public int loggedUserRO;
	
	public int loggedUserRW;

	public int sessions;

	public int sessionsRO;
	
	public int sessionsRW;

	public long bytesRead;

	public long bytesWritten;

	public long memoryHeap;

	public long memoryUsed;
	
	public long watcherPriority;
	
	public boolean appServerRunning;
	
	public double systemLoad;
	
	public long totalGcTime;
	
	public String javaVersion;
	
	public String operatingSystem;
	
	public String centralServerDatabaseVersion;	
	
	public String uuid;
	
	/**
	 * Transient, so Java serialization drops it, and private, so the XML mapping of public members
	 * leaves it out as well.
	 */
	private transient RootResource rootResource;
	
	@GET
	public Status getXml() {
		return this;
	}

	@Override
	public String getName() {
		return "status.title";
	}

	@Override
	public String getShortName() {
		// The short name is the same key as the full name.
		return getName();
	}

	public String getVersion() {
		return version;
	}

	public String getLicenseName() {
		return licenseName;
	}

	public LicencingMethod getLicencingMethod() {
		return licencingMethod;
	}

	public Date getStartupTime() {
		return startupTime;
	}

	public int getLoggedUser() {
		return loggedUser;
	}
	
	public int getLoggedUserRO() {
		return loggedUserRO;
	}

	public int getLoggedUserRW() {
		return loggedUserRW;
	}

	public int getSessions() {
		return sessions;
	}
	
	public int getSessionsRO() {
		return sessionsRO;
	}
	
	public int getSessionsRW() {
		return sessionsRW;
	}
	
	public long getBytesRead() {
		return bytesRead;
	}

	public long getBytesWritten() {
		return bytesWritten;
	}

	public long getMemoryHeap() {
		return memoryHeap;
	}

	public long getMemoryUsed() {
		return memoryUsed;
	}
	
	public boolean getAppServerRunning() {
		return appServerRunning;
	}
	
	public String getUUID() {
		return uuid;
	}
	
	public String getJavaVersion() {
		return javaVersion;
	}
	
	public String getOperatingSystem() {
		return operatingSystem;
	}
	
	public long getWatcherPriority() {
		return watcherPriority;
	}
	
	public String getCentralServerDatabaseVersion() {
		return centralServerDatabaseVersion;
	}

	@Override
	public Collection<DataType> getSupportedFormats() {
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}

	public double getSystemLoad() {
		return systemLoad;
	}

	public long getTotalGcTime() {
		return totalGcTime;
	}

	/**
	 * Only stores the root resource; every reported field still has to be set by the caller.
	 */
	public Status(RootResource rootResource) {
		this.rootResource = rootResource;
	}

	public Status() {
	}
}
