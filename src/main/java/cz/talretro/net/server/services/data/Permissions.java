package cz.talretro.net.server.services.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Permissions of the current user on one evidence, as the company engine answers
 * {@code CompanyContext.getPermissions}.
 */
@XmlRootElement(name = "talretro")
public class Permissions implements Serializable {

	private static final long serialVersionUID = 1L;

	@XmlAttribute
	public final String version = "1.0";

	private PermissionProps permissions;

	public Permissions() {
		// JAXB
	}

	public Permissions(PermissionProps permissions) {
		this.permissions = permissions;
	}

	@XmlElement(name = "permissions")
	public PermissionProps getPermissions() {
		return permissions;
	}

}
