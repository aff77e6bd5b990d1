package cz.talretro.vo;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A company as requested by a client: for creation (country, organisation type, accounting,
 * currencies, registration and VAT numbers), for a change (name, visibility, licence group) or
 * for deletion (force). Values not given are null.
 */
@XmlRootElement(name = "company")
@XmlAccessorType(XmlAccessType.FIELD)
public class CompanyInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Accounting directory of a double-entry company. */
	private static final String UCTO_PODVOJNE = "UCTO";
	/** Accounting directory of a company with tax records only. */
	private static final String UCTO_DANOVA_EVIDENCE = "DE";

	private String id;
	private String name;
	private String kodStat;
	private String kodTypOrg;
	private Boolean podvojUcto;
	private String kodMeny;
	private String kodMenyDual;
	private BigDecimal kurzDualMeny;
	private String regNo;
	private String vatId;
	private Boolean show;
	private OpaqueId licenseGroup;
	private boolean force;

	public CompanyInfo() {
	}

	public CompanyInfo(String kodStat, String kodTypOrg, boolean podvojUcto, String kodMeny, String kodMenyDual,
			BigDecimal kurzDualMeny, String regNo, String vatId) {
		this.kodStat = kodStat;
		this.kodTypOrg = kodTypOrg;
		this.podvojUcto = podvojUcto;
		this.kodMeny = kodMeny;
		this.kodMenyDual = kodMenyDual;
		this.kurzDualMeny = kurzDualMeny;
		this.regNo = regNo;
		this.vatId = vatId;
	}

	/** Identifier of the company (its database name). */
	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getKodStat() {
		return kodStat;
	}

	public String getKodTypOrg() {
		return kodTypOrg;
	}

	public void setKodTypOrg(String kodTypOrg) {
		this.kodTypOrg = kodTypOrg;
	}

	public Boolean getPodvojUcto() {
		return podvojUcto;
	}

	public boolean isPodvojUcto() {
		return Boolean.TRUE.equals(podvojUcto);
	}

	public void setPodvojUcto(Boolean podvojUcto) {
		this.podvojUcto = podvojUcto;
	}

	/** Directory of the initial accounting data: double-entry or tax records. */
	public String getUctoDir() {
		return isPodvojUcto() ? UCTO_PODVOJNE : UCTO_DANOVA_EVIDENCE;
	}

	public String getRegNo() {
		return regNo;
	}

	public String getVatId() {
		return vatId;
	}

	public Boolean getShow() {
		return show;
	}

	public boolean isShow() {
		return Boolean.TRUE.equals(show);
	}

	public OpaqueId getLicenseGroup() {
		return licenseGroup;
	}

	/** Whether a deletion should go on despite the company being in use. */
	public boolean isForce() {
		return force;
	}

	/**
	 * Takes the currency settings from the country when none were given: the home currency, and
	 * the second currency with its rate only when neither of them was given.
	 */
	public void setupCurrenciesIfUndefined(StatInfo stat) {
		if (kodMeny == null) {
			kodMeny = stat.getKodMeny();
		}
		if (kodMenyDual == null && kurzDualMeny == null) {
			kodMenyDual = stat.getKodMenyDual();
			kurzDualMeny = stat.getKurzDualMeny();
		}
	}

	@Override
	public String toString() {
		return "CompanyInfo[" + id + ", " + name + "]";
	}
}
