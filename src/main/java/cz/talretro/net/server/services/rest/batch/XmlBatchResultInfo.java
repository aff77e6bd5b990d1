/*
 * JAXB-bound batch result: the batch id as an attribute of the flexibee-batch-result root,
 * followed by the actions in the order they ran.
 */
package cz.talretro.net.server.services.rest.batch;

import cz.talretro.net.server.services.rest.batch.action.AbstractBatchEntityAction;
import cz.talretro.net.server.services.rest.batch.action.BatchEntityAction;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Batch API result object.
 *
 */
@XmlRootElement(name = "flexibee-batch-result")
public class XmlBatchResultInfo {

	@XmlAttribute
	private String id;

	/**
	 * Each action is written through the AbstractBatchEntityAction element reference, so its
	 * element comes from the action class rather than a fixed name.
	 */
	@XmlElementRef(type=AbstractBatchEntityAction.class)
	private List<BatchEntityAction> actions;

	/**
	 * No-argument constructor required by JAXB.
	 */
	XmlBatchResultInfo() {
	}

	public XmlBatchResultInfo(String batchId, List<BatchEntityAction> actions) {
		this.id = batchId;
		this.actions = actions;
	}
}
