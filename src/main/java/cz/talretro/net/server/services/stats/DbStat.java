/*
 * Plain JAXB value that records the size of one named database of an instance on one day. Values
 * come only from the four-argument constructor; the date stays the text the caller passed, and the
 * size is a long.
 */
package cz.talretro.net.server.services.stats;

import javax.xml.bind.annotation.XmlElement;

/**
 * Size of one company database of an instance, as measured on one day.
 */
public class DbStat {

	private String date;
	private String instanceName;
	private String databaseName;
	private long size;

	public DbStat() {
		// JAXB
	}

	public DbStat(String date, String instanceName, String databaseName, long size) {
		this.date = date;
		this.instanceName = instanceName;
		this.databaseName = databaseName;
		this.size = size;
	}

	@XmlElement
	public String getDate() {
		return date;
	}

	@XmlElement
	public String getInstanceName() {
		return instanceName;
	}

	@XmlElement
	public String getDatabaseName() {
		return databaseName;
	}

	@XmlElement
	public long getSize() {
		return size;
	}
}
