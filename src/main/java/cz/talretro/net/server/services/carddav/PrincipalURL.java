/*
 * JAXB root element for the DAV principal-URL property. Its single href child is set only through
 * the constructor.
 */
package cz.talretro.net.server.services.carddav;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "principal-URL", namespace = "DAV:")
public class PrincipalURL {

	@XmlElement(name = "href")
	private String href;

	public PrincipalURL() {
	}

	public PrincipalURL(String href) {
		this.href = href;
	}

	public String getHref() {
		return href;
	}
}
