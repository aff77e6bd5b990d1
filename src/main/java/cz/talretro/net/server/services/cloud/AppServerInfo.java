/*
 * Describes one application server of a pool as a JAXB bean whose XML elements come from the
 * annotated getters. The address is held as a HostAndPort object but is marshalled as its string
 * form under the element name hostAndPort, while the object getter itself is excluded by
 * XmlTransient. Priority and ignore are boxed, so they can be absent (null) instead of defaulting
 * to 0 or false.
 */
package cz.talretro.net.server.services.cloud;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.cloud.AppServerRole;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * One application server of a pool.
 */
public class AppServerInfo {

	private HostAndPort hostAndPort;
	private String name;
	private Integer priority;
	private Boolean ignore;
	private AppServerRole role;
	private String node;

	@XmlTransient
	public HostAndPort getHostAndPort() {
		return hostAndPort;
	}

	public void setHostAndPort(HostAndPort hostAndPort) {
		this.hostAndPort = hostAndPort;
	}

	/**
	 * A missing address is written as an empty string.
	 */
	@XmlElement(name = "hostAndPort")
	public String getServer() {
		return (hostAndPort != null) ? hostAndPort.toString() : "";
	}

	@XmlElement
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@XmlElement
	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	@XmlElement
	public Boolean getIgnore() {
		return ignore;
	}

	public void setIgnore(Boolean ignore) {
		this.ignore = ignore;
	}

	@XmlElement
	public AppServerRole getRole() {
		return role;
	}

	public void setRole(AppServerRole role) {
		this.role = role;
	}

	@XmlElement
	public String getNode() {
		return node;
	}

	public void setNode(String node) {
		this.node = node;
	}
}
