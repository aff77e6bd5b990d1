/*
 * Jackson bean for one app server entry, bound through its annotated getter and setter pairs.
 * Unknown properties are ignored, so extra keys in stored JSON do not stop reading.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

import cz.talretro.api.HostAndPort;

import java.io.Serializable;

/**
 * One server of an app server pool document. Host and port sit directly in the server's JSON,
 * like in CouchZones; the other fields are optional.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CouchAppServer implements Serializable {

	private static final long serialVersionUID = 1L;

	private HostAndPort hostAndPort;
	private String name;
	/**
	 * Wrapper types keep an absent property null, whereas a primitive would read as 0 or false.
	 */
	private Integer priority;
	private Boolean ignore;
	private AppServerRole role;
	private String node;

	@JsonUnwrapped
	public HostAndPort getHostAndPort() {
		return hostAndPort;
	}

	@JsonUnwrapped
	public void setHostAndPort(HostAndPort hostAndPort) {
		this.hostAndPort = hostAndPort;
	}

	@JsonProperty("name")
	public String getName() {
		return name;
	}

	@JsonProperty("name")
	public void setName(String name) {
		this.name = name;
	}

	@JsonProperty("priority")
	public Integer getPriority() {
		return priority;
	}

	@JsonProperty("priority")
	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	@JsonProperty("ignore")
	public Boolean getIgnore() {
		return ignore;
	}

	@JsonProperty("ignore")
	public void setIgnore(Boolean ignore) {
		this.ignore = ignore;
	}

	@JsonProperty("role")
	public AppServerRole getRole() {
		return role;
	}

	@JsonProperty("role")
	public void setRole(AppServerRole role) {
		this.role = role;
	}

	@JsonProperty("node")
	public String getNode() {
		return node;
	}

	@JsonProperty("node")
	public void setNode(String node) {
		this.node = node;
	}
}
