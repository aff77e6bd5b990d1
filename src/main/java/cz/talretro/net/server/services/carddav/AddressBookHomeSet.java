package cz.talretro.net.server.services.carddav;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * CardDAV property addressbook-home-set (RFC 6352): the collection holding the user's address
 * books, given by one DAV: href.
 */
@XmlRootElement(name = "addressbook-home-set", namespace = "urn:ietf:params:xml:ns:carddav")
public class AddressBookHomeSet {

	@XmlElement(name = "href", namespace = "DAV:")
	private String href;

	public AddressBookHomeSet() {
		// JAXB
	}

	public AddressBookHomeSet(String href) {
		this.href = href;
	}

	public String getHref() {
		return href;
	}
}
