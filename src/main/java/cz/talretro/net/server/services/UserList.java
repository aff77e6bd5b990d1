/*
 * A JAXB root element holding strings; CompanyService fills it with just the company name.
 */
package cz.talretro.net.server.services;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class UserList implements Serializable {
	private static final long serialVersionUID = 1L;
	@XmlElement
	Collection<String> infos;
}
