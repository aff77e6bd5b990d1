/*
 * Bean that carries what createDatabase needs to create a company: it is filled through the
 * no-argument constructor and setters, then sent whole over mini-RMI. Text fields stay null and
 * both flags stay false until set, so the receiver sees null for anything the caller left out.
 */
package cz.talretro.net.connector;

import java.io.Serializable;

/**
 * What a new company is created with: database name, name, country, organisation type,
 * accounting, and whether to fill demo data.
 */
public class CreateCompanyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dbNazev;
	private String nazev;
	private String stat;
	private String typOrganizace;
	private String ucto;
	private boolean podvojUcto;
	private boolean fillDemo;

	public CreateCompanyInfo() {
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

	public String getStat() {
		return stat;
	}

	public void setStat(String stat) {
		this.stat = stat;
	}

	public String getTypOrganizace() {
		return typOrganizace;
	}

	public void setTypOrganizace(String typOrganizace) {
		this.typOrganizace = typOrganizace;
	}

	public String getUcto() {
		return ucto;
	}

	public void setUcto(String ucto) {
		this.ucto = ucto;
	}

	public boolean isPodvojUcto() {
		return podvojUcto;
	}

	public void setPodvojUcto(boolean podvojUcto) {
		this.podvojUcto = podvojUcto;
	}

	public boolean isFillDemo() {
		return fillDemo;
	}

	public void setFillDemo(boolean fillDemo) {
		this.fillDemo = fillDemo;
	}

	@Override
	public String toString() {
		// Prints only dbNazev, nazev, stat and typOrganizace; ucto, podvojUcto and fillDemo do not
		// appear in log output.
		return "CreateCompanyInfo[" + dbNazev + ", " + nazev + ", " + stat + ", " + typOrganizace + "]";
	}
}
