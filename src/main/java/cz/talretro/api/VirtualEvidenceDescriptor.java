package cz.talretro.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Description of a virtual evidence in the virtual evidence list of a company.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class VirtualEvidenceDescriptor {

	@XmlElement
	private String evidencePath;
	@XmlElement
	private String evidenceName;

	public VirtualEvidenceDescriptor() {
		// JAXB
	}

	public VirtualEvidenceDescriptor(String evidencePath, String evidenceName) {
		this.evidencePath = evidencePath;
		this.evidenceName = evidenceName;
	}

	public String getEvidencePath() {
		return evidencePath;
	}

	public String getEvidenceName() {
		return evidenceName;
	}
}
