package cz.talretro.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A workflow (process definition) that can be started on records of an evidence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class WorkflowDescriptor {

	@XmlElement
	private String processId;
	@XmlElement
	private String name;

	public WorkflowDescriptor() {
		// JAXB
	}

	public WorkflowDescriptor(String processId, String name) {
		this.processId = processId;
		this.name = name;
	}

	public String getProcessId() {
		return processId;
	}

	public String getName() {
		return name;
	}
}
