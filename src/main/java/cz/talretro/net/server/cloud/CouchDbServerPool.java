package cz.talretro.net.server.cloud;

import com.fasterxml.jackson.annotation.JsonProperty;

import cz.talretro.api.HostAndPort;

public class CouchDbServerPool extends ConventionDocument {
	private static final long serialVersionUID = 568404516309703471L;

	static final String TYPE = "dbServerPool";
	/**
	 * Resolves to "dbServerPool#".
	 */
	static final String ID_PART = TYPE + "#";

	/**
	 * slaves uses C-style array syntax. It stays null when the document has no "slaves" key.
	 */
	private HostAndPort master, slaves[];
	private int precreateCount;
	private boolean hasNameMangling;

	/**
	 * Jmeno zony, kterou pouzivam pro klientske instance.
	 */
	private String zone;

	/**
	 * Nazvy vsech zon, ktere pouzivaji tento dbServerPool.
	 *
	 * Tzn. pokud se podiva do nejaky konkretni zony alespon nejaky server,
	 * ktery odpovida nejakemu portu z tohoto pole, bude zdejsi dbServerPool
	 * pouzivan.
	 *
	 * V nasledujicim priklade bude tedy tento dbServerPool pouzivan v zoneJedna
	 * a zoneDva
	 *
	 * "dbServerPool id" : { "zones" : ["zoneJedna", "zoneDva"],
	 * "master":"uplne-jiny-server", "slave":"pokusny-server" }
	 */
	private CouchZones[] zones;

	/**
	 * Jmeno zakaznicke skupiny, pro kterou je urcena
	 */
	private String customer;

	@JsonProperty("master")
	public HostAndPort getMaster() {
		return master;
	}

	@JsonProperty("master")
	public void setMaster(HostAndPort master) {
		this.master = master;
	}

	@JsonProperty("slaves")
	public HostAndPort[] getSlaves() {
		return slaves;
	}

	@JsonProperty("slaves")
	public void setSlaves(HostAndPort[] slaves) {
		this.slaves = slaves;
	}

	@JsonProperty("precreate_count")
	public int getPrecreateCount() {
		return precreateCount;
	}

	@JsonProperty("precreate_count")
	public void setPrecreateCount(int precreateCount) {
		this.precreateCount = precreateCount;
	}

	/**
	 * The JSON key is set explicitly to "name_mangling", so the odd getter name does not leak into
	 * the document.
	 */
	@JsonProperty("name_mangling")
	public boolean isHasNameMangling() {
		return hasNameMangling;
	}

	@JsonProperty("name_mangling")
	public void setHasNameMangling(boolean hasNameMangling) {
		this.hasNameMangling = hasNameMangling;
	}

	@JsonProperty("zone")
	public String getZone() {
		return zone;
	}

	@JsonProperty("zone")
	public void setZone(String zone) {
		this.zone = zone;
	}

	@JsonProperty("zones")
	public CouchZones[] getZones() {
		return zones;
	}

	@JsonProperty("zones")
	public void setZones(CouchZones[] zones) {
		this.zones = zones;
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
