package cz.talretro.net.server.services.data;

import javax.xml.bind.annotation.XmlElement;

/**
 * One object produced by an operation, given by the path of its resource.
 */
public class OperationResultInfo {

	private String ref;

	public OperationResultInfo() {
		// JAXB
	}

	public OperationResultInfo(String ref) {
		this.ref = ref;
	}

	@XmlElement
	public String getRef() {
		return ref;
	}

}
