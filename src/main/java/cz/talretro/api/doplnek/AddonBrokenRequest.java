package cz.talretro.api.doplnek;

import javax.xml.bind.annotation.XmlRootElement;

/**
 * Body of the report that an add-on is broken.
 */
@XmlRootElement(name = "talretro")
public class AddonBrokenRequest {

	private String statusMessage;

	public String getStatusMessage() {
		return statusMessage;
	}

	public void setStatusMessage(String statusMessage) {
		this.statusMessage = statusMessage;
	}
}
