/*
 * Wraps a single address-data-type child for JAXB. The convenience constructor builds that child
 * from a content type and a version; with the no-argument constructor the child stays null until
 * unmarshalling fills it.
 */
package cz.talretro.net.server.services.carddav;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * CardDAV property supported-address-data (RFC 6352): the address data type the address book
 * serves.
 */
@XmlRootElement(name = "supported-address-data", namespace = "urn:ietf:params:xml:ns:carddav")
public class SupportedAddressData {

	@XmlElement(name = "address-data-type", namespace = "urn:ietf:params:xml:ns:carddav")
	private AddressDataType addressDataType;

	public SupportedAddressData() {
		// JAXB
	}

	public SupportedAddressData(String contentType, String version) {
		this.addressDataType = new AddressDataType(contentType, version);
	}

	public AddressDataType getAddressDataType() {
		return addressDataType;
	}
}
