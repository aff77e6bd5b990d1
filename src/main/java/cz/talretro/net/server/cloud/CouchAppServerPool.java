/*
 * JSON-mapped CouchDB document describing an app server pool: its servers, zones, protocol
 * version, zone, fallback pool id and customer. Ids follow the ConventionDocument pattern with
 * type appServerPool, so the instance, type and pool id are derived from the id rather than stored
 * in fields.
 */
package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

public class CouchAppServerPool extends ConventionDocument {

	private static final long serialVersionUID = 7482669674492265063L;

	static final String TYPE = "appServerPool";

	/**
	 * Id prefix that follows the instance, giving ids such as "inst@appServerPool#p1".
	 */
	static final String ID_PART = TYPE + '#';

	/**
	 * A primitive int, so a document without protocolVersion reads as 0.
	 */
	private int protocolVersion;

	/**
	 * The arrays stay null when the stored document omits them.
	 */
	private CouchAppServer[] servers;
	
	private CouchZones[] zones;
	
	private String zone;
	
	private String fallbackAppPoolId;
	
	private String customer;

	public CouchAppServerPool() {
	}

	@JsonProperty("servers")
	public CouchAppServer[] getServers() {
		return servers;
	}

	@JsonProperty("servers")
	public void setServers(CouchAppServer[] servers) {
		this.servers = servers;
	}

	@JsonProperty("zones")
	public CouchZones[] getZones() {
		return zones;
	}

	@JsonProperty("zones")
	public void setZones(CouchZones[] zones) {
		this.zones = zones;
	}

	@JsonProperty("protocolVersion")
	public int getProtocolVersion() {
		return protocolVersion;
	}

	@JsonProperty("protocolVersion")
	public void setProtocolVersion(int protocolVersion) {
		this.protocolVersion = protocolVersion;
	}
	
	@JsonProperty("zone")
	public String getZone() {
		return zone;
	}
	
	@JsonProperty("zone")
	public void setZone(String zone) {
		this.zone = zone;
	}
	
	@JsonProperty("fallbackAppPoolId")
	public String getFallbackAppPoolId() {
		return fallbackAppPoolId;
	}

	@JsonProperty("fallbackAppPoolId")
	public void setFallbackAppPoolId(String fallbackAppPoolId) {
		this.fallbackAppPoolId = fallbackAppPoolId;
	}
	
	@JsonProperty("customer")
	public String getCustomer() {
		return customer;
	}
	
	@JsonProperty("customer")
	public void setCustomer(String customer) {
		this.customer = customer;
	}

}
