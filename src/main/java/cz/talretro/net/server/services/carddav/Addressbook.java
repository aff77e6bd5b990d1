/*
 * Empty JAXB root element named addressbook in the CardDAV XML namespace.
 */
package cz.talretro.net.server.services.carddav;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "addressbook", namespace = "urn:ietf:params:xml:ns:carddav")
public class Addressbook {
}
