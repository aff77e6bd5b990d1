/*
 * JAXB bean for an application server pool, identified to PoolInfo by its id. Servers and zones
 * start as empty arrays, so a pool without them reports zero-length arrays rather than null unless
 * a setter passes null. Each server is written as a repeated server element and each zone as a
 * repeated zones element; zone and fallbackAppPoolId are plain strings that nothing here resolves.
 */
package cz.talretro.net.server.services.cloud;

import javax.xml.bind.annotation.XmlElement;

/**
 * Pool of application servers (cluster brothers) serving a set of instances.
 */
public class AppServerPoolInfo implements PoolInfo {

	private String id;
	/**
	 * A primitive int, so it reads as 0 when never set.
	 */
	private int protocolVersion;
	private AppServerInfo[] servers = new AppServerInfo[0];
	private AppZoneInfo[] zones = new AppZoneInfo[0];
	private String zone;
	private String fallbackAppPoolId;
	private String customer;

	@Override
	@XmlElement
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@XmlElement
	public int getProtocolVersion() {
		return protocolVersion;
	}

	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}

	@XmlElement(name = "server")
	public AppServerInfo[] getServers() {
		return servers;
	}

	public void setServers(AppServerInfo[] servers) {
		this.servers = servers;
	}

	@XmlElement(name = "zones")
	public AppZoneInfo[] getZones() {
		return zones;
	}

	public void setZones(AppZoneInfo[] zones) {
		this.zones = zones;
	}

	@XmlElement
	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	@XmlElement
	public String getFallbackAppPoolId() {
		return fallbackAppPoolId;
	}

	public void setFallbackAppPoolId(String fallbackAppPoolId) {
		this.fallbackAppPoolId = fallbackAppPoolId;
	}

	@XmlElement
	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}
}
