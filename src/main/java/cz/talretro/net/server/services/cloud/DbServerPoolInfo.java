/*
 * JAXB bean for a database server pool, identified to PoolInfo by its id. The master is a single
 * address string and the slaves are repeated slave elements. Slaves and zones start as empty
 * arrays, so an empty pool reports zero-length arrays rather than null; precreateCount and the
 * name-mangling flag are primitives and read as 0 and false when never set.
 */
package cz.talretro.net.server.services.cloud;

import javax.xml.bind.annotation.XmlElement;

/**
 * Pool of PostgreSQL servers (one master, any number of slaves) holding company databases.
 * Servers are written as "host:port".
 */
public class DbServerPoolInfo implements PoolInfo {

	private String id;
	private String master;
	private String[] slaves = new String[0];
	private int precreateCount;
	private boolean hasNameMangling;
	private String zone;
	private AppZoneInfo[] zones = new AppZoneInfo[0];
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
	public String getMaster() {
		return master;
	}

	public void setMaster(String master) {
		this.master = master;
	}

	@XmlElement(name = "slave")
	public String[] getSlaves() {
		return slaves;
	}

	public void setSlaves(String[] slaves) {
		this.slaves = slaves;
	}

	@XmlElement
	public int getPrecreateCount() {
		return precreateCount;
	}

	public void setPrecreateCount(int precreateCount) {
		this.precreateCount = precreateCount;
	}

	/**
	 * Written under the element name nameMangling instead of the name JAXB would derive from
	 * isHasNameMangling.
	 */
	@XmlElement(name = "nameMangling")
	public boolean isHasNameMangling() {
		return hasNameMangling;
	}

	public void setHasNameMangling(boolean hasNameMangling) {
		this.hasNameMangling = hasNameMangling;
	}

	@XmlElement
	public String getZone() {
		return zone;
	}

	public void setZone(String zone) {
		this.zone = zone;
	}

	@XmlElement(name = "zones")
	public AppZoneInfo[] getZones() {
		return zones;
	}

	public void setZones(AppZoneInfo[] zones) {
		this.zones = zones;
	}

	@XmlElement
	public String getCustomer() {
		return customer;
	}

	public void setCustomer(String customer) {
		this.customer = customer;
	}
}
