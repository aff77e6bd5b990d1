/*
 * A data holder filled through its setters only; with field access JAXB reads the fields directly,
 * so the values reach the XML without getters.
 */
package cz.talretro.vo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A company that a user can access, as listed in the user's detail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class AccessCompanyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String dbNazev;
	private String nazev;
	private boolean show;
	/**
	 * The state appears in XML as element stav, not under the field name.
	 */
	@XmlElement(name = "stav")
	private DatabaseInfo.DB_STAV stavEnum;

	public AccessCompanyInfo() {
	}

	public void setDbNazev(String dbNazev) {
		this.dbNazev = dbNazev;
	}

	public void setNazev(String nazev) {
		this.nazev = nazev;
	}

	public void setShow(boolean show) {
		this.show = show;
	}

	public void setStavEnum(DatabaseInfo.DB_STAV stavEnum) {
		this.stavEnum = stavEnum;
	}
}
