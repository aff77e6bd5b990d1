package cz.talretro.vo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

/**
 * A type of organisation a company can be created as, within one country. The database code
 * selects the initial data of the company; the unique code also tells the accounting apart
 * (double-entry or tax records) and identifies the type in requests.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class TypOrgInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Database code of the business (entrepreneur) organisation type. */
	public static final String PODNIKATELE = "PODNIKATELE";
	/** Database code of the non-profit organisation type. */
	public static final String NEZISKOVE = "NEZISKOVE";

	private String uniqueCode;
	private String dbKod;
	private String nazev;
	private boolean podvojUcto;
	private boolean demo;

	/** For JAXB only. */
	TypOrgInfo() {
	}

	TypOrgInfo(String uniqueCode, String dbKod, String nazev, boolean podvojUcto, boolean demo) {
		this.uniqueCode = uniqueCode;
		this.dbKod = dbKod;
		this.nazev = nazev;
		this.podvojUcto = podvojUcto;
		this.demo = demo;
	}

	/** Whether organisations of the given database code are businesses. */
	public static boolean isPodnikatel(String dbKod) {
		return PODNIKATELE.equals(dbKod);
	}

	public String getUniqueCode() {
		return uniqueCode;
	}

	public String getDbKod() {
		return dbKod;
	}

	public String getNazev() {
		return nazev;
	}

	/** Double-entry accounting (otherwise tax records). */
	public boolean isPodvojUcto() {
		return podvojUcto;
	}

	/** Whether demo data exist for this type. */
	public boolean isDemo() {
		return demo;
	}

	@Override
	public String toString() {
		return uniqueCode;
	}
}
