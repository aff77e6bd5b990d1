/*
 * Carries a success flag and a URL. With field access, JAXB writes both private fields under a
 * response root element.
 */
package cz.talretro.api;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Answer carrying a URL to go to.
 */
@XmlRootElement(name = "response")
@XmlAccessorType(XmlAccessType.FIELD)
public class UrlResponse {

	/**
	 * Stays false unless setSuccess is called.
	 */
	private boolean success;
	private String url;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
