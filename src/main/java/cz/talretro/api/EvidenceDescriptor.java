package cz.talretro.api;

import cz.talretro.vo.WebDavObj;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Description of an evidence in the evidence list of a company.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class EvidenceDescriptor implements WebDavObj {

	@XmlElement
	private String evidencePath;
	@XmlElement
	private String evidenceName;

	public EvidenceDescriptor() {
		// JAXB
	}

	public EvidenceDescriptor(String evidencePath, String evidenceName) {
		this.evidencePath = evidencePath;
		this.evidenceName = evidenceName;
	}

	public String getEvidencePath() {
		return evidencePath;
	}

	public String getEvidenceName() {
		return evidenceName;
	}

	@Override
	public String getKod() {
		return evidencePath;
	}

	@Override
	public String getNazev() {
		return evidenceName;
	}

	/** @return null, the descriptor has no modification time */
	@Override
	public Date getLastUpdate() {
		return null;
	}
}
