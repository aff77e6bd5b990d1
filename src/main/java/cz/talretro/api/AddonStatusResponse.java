/*
 * A JAXB response bean. Its fields are serialized one by one under a root element named
 * "response", and it carries a success flag and the status URL of an add-on.
 */
package cz.talretro.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer with the status URL of an add-on.
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class AddonStatusResponse {

	private boolean success;
	/**
	 * Stays null until setStatusUrl is called.
	 */
	private String statusUrl;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getStatusUrl() {
		return statusUrl;
	}

	public void setStatusUrl(String statusUrl) {
		this.statusUrl = statusUrl;
	}
}
