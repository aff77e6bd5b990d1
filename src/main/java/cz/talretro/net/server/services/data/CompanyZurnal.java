package cz.talretro.net.server.services.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * Newest journal (wzurnal) entry of a company: who used the company database and when. A company
 * with such an entry inside the unused-days limit is not deleted.
 */
public class CompanyZurnal implements Serializable {

	private static final long serialVersionUID = 1L;

	private String date;
	private String dbName;
	private String user;

	public CompanyZurnal() {
	}

	@XmlElement
	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	@XmlElement
	public String getDbName() {
		return dbName;
	}

	public void setDbName(String dbName) {
		this.dbName = dbName;
	}

	@XmlElement
	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

}
