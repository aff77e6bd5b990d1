/*
 * Status and optional message of one action, written by JAXB from its fields as a result element;
 * the package-private no-arg constructor leaves both null, and the one-argument constructor leaves
 * message null.
 */
package cz.talretro.net.server.services.rest.batch.action;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="result") //$NON-NLS-1$
public class ActionResultInfo {
	@XmlElement
	private ActionResult status;
	
	@XmlElement
	private String message;
	
	
	/** Prazdny konstruktor. */
	ActionResultInfo() {
	}

	public ActionResultInfo(ActionResult status) {
		this(status, null);
	}

	public ActionResultInfo(ActionResult status, String message) {
		this.status = status;
		this.message = message;
	}

	public ActionResult getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
