/*
 * A JAXB root element wrapping the database infos that CompanyService.getServers assigns directly
 * to its package-private field.
 */
package cz.talretro.net.server.services;

import cz.talretro.vo.DatabaseInfo;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class ServerList implements Serializable {
	private static final long serialVersionUID = 1L;
	@XmlElement
	Collection<DatabaseInfo> infos;
}
