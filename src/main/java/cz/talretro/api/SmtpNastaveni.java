package cz.talretro.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * SMTP settings of a company (the company's own mail server), read and written as XML/JSON.
 */
@XmlRootElement(name = "smtp")
@XmlAccessorType(XmlAccessType.FIELD)
public class SmtpNastaveni {

	@XmlElement
	private String host;
	@XmlElement
	private Integer port;
	@XmlElement
	private String uzivatel;
	@XmlElement
	private String heslo;
	@XmlElement
	private String odesilatel;
	/** NONE, STARTTLS or SSL */
	@XmlElement
	private String sifrovani;
	/** result of the test mail, filled on reading with a test address */
	@XmlElement
	private String vysledekTestu;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUzivatel() {
		return uzivatel;
	}

	public void setUzivatel(String uzivatel) {
		this.uzivatel = uzivatel;
	}

	public String getHeslo() {
		return heslo;
	}

	public void setHeslo(String heslo) {
		this.heslo = heslo;
	}

	public String getOdesilatel() {
		return odesilatel;
	}

	public void setOdesilatel(String odesilatel) {
		this.odesilatel = odesilatel;
	}

	public String getSifrovani() {
		return sifrovani;
	}

	public void setSifrovani(String sifrovani) {
		this.sifrovani = sifrovani;
	}

	public String getVysledekTestu() {
		return vysledekTestu;
	}

	public void setVysledekTestu(String vysledekTestu) {
		this.vysledekTestu = vysledekTestu;
	}
}
