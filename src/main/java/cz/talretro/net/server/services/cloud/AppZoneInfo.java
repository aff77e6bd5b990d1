/*
 * Value type for one zone address held as a HostAndPort. JAXB sees it as a hostAndPort string
 * element, and the object getter is hidden from it. Equality and hash code depend only on that
 * address, and two null addresses count as equal.
 */
package cz.talretro.net.server.services.cloud;

import cz.talretro.api.HostAndPort;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

public class AppZoneInfo {

	private HostAndPort hostAndPort;

	@XmlTransient
	public HostAndPort getHostAndPort() {
		return hostAndPort;
	}

	public void setHostAndPort(HostAndPort hostAndPort) {
		this.hostAndPort = hostAndPort;
	}

	/**
	 * A null address is written as an empty string, so the element is still emitted rather than
	 * left out.
	 */
	@XmlElement(name = "hostAndPort")
	public String getServer() {
		return (hostAndPort != null) ? hostAndPort.toString() : "";
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;

		AppZoneInfo that = (AppZoneInfo) o;

		if (hostAndPort != null ? !hostAndPort.equals(that.hostAndPort) : that.hostAndPort != null) return false;

		return true;
	}

	@Override
	public int hashCode() {
		int result = hostAndPort != null ? hostAndPort.hashCode() : 0;
		return result;
	}
}
