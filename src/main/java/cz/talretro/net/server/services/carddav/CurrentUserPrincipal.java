/*
 * JAXB root element for the DAV current-user-principal property. Its single href child is set
 * through the constructor and read back by the getter.
 */
package cz.talretro.net.server.services.carddav;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "current-user-principal", namespace = "DAV:")
public class CurrentUserPrincipal {

	@XmlElement(name = "href")
	private String href;

	public CurrentUserPrincipal() {
	}

	public CurrentUserPrincipal(String href) {
		this.href = href;
	}

	public String getHref() {
		return href;
	}
}
