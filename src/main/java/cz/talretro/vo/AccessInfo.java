package cz.talretro.vo;

import cz.talretro.api.ConnectionType;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Access of one user to one company (table cspristup), with the company's name, visibility and
 * state when read together with it.
 */
@XmlRootElement(name = "access")
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String uzivatel;
	private String dbNazev;
	private String nazev;
	private boolean show;
	private DatabaseInfo.DB_STAV stavEnum;
	private boolean admin;
	/** The column's default in cspristup. */
	private ConnectionType connectionType = ConnectionType.RW;

	public AccessInfo() {
	}

	/** Login name of the user. */
	public String getUzivatel() {
		return uzivatel;
	}

	public void setUzivatel(String uzivatel) {
		this.uzivatel = uzivatel;
	}

	public String getDbNazev() {
		return dbNazev;
	}

	public void setDbNazev(String dbNazev) {
		this.dbNazev = dbNazev;
	}

	public String getNazev() {
		return nazev;
	}

	public void setNazev(String nazev) {
		this.nazev = nazev;
	}

	public boolean isShow() {
		return show;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public DatabaseInfo.DB_STAV getStavEnum() {
		return stavEnum;
	}

	public void setStavEnum(DatabaseInfo.DB_STAV stavEnum) {
		this.stavEnum = stavEnum;
	}

	/** Whether the user administers the company. */
	public boolean isAdmin() {
		return admin;
	}

	public void setAdmin(boolean admin) {
		this.admin = admin;
	}

	public ConnectionType getConnectionType() {
		return connectionType;
	}

	public void setConnectionType(ConnectionType connectionType) {
		this.connectionType = connectionType;
	}

	@Override
	public String toString() {
		return "AccessInfo[" + uzivatel + " -> " + dbNazev + "]";
	}
}
