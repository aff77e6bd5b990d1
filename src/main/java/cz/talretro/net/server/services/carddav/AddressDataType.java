/*
 * JAXB maps this class to the CardDAV address-data-type element, carrying content type and version
 * as XML attributes rather than child elements. The no-argument constructor serves unmarshalling,
 * the two-argument one sets both values, and no setters exist.
 */
package cz.talretro.net.server.services.carddav;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * CardDAV element address-data-type (RFC 6352): a media type and version of address data.
 */
@XmlRootElement(name = "address-data-type", namespace = "urn:ietf:params:xml:ns:carddav")
public class AddressDataType {

	@XmlAttribute(name = "content-type")
	private String contentType;

	@XmlAttribute(name = "version")
	private String version;

	public AddressDataType() {
		// JAXB
	}

	public AddressDataType(String contentType, String version) {
		this.contentType = contentType;
		this.version = version;
	}

	public String getContentType() {
		return contentType;
	}

	public String getVersion() {
		return version;
	}
}
