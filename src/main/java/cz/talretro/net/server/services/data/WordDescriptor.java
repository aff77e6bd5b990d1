/*
 * Holds one word in two spellings, cz and en, as a serializable bean that maps to a word XML
 * element through its getters and setters.
 */
package cz.talretro.net.server.services.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "word")
public class WordDescriptor implements Serializable {
	private static final long serialVersionUID = 1L;
	private String cz;
	private String en;

	public WordDescriptor() {
		super();
	}

	public WordDescriptor(String cz, String en) {
		this.cz = cz;
		this.en = en;
	}

	public String getCz() {
		return cz;
	}

	public String getEn() {
		return en;
	}

	public void setCz(String cz) {
		this.cz = cz;
	}

	public void setEn(String en) {
		this.en = en;
	}
}
