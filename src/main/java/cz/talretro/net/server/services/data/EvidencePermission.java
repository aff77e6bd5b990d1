package cz.talretro.net.server.services.data;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlElement;

/**
 * Permissions of the current user on one evidence, identified by its tag name and title.
 */
public class EvidencePermission implements Serializable {

	private static final long serialVersionUID = 1L;

	private String tagName;
	private String name;
	private PermissionProps permissions;

	public EvidencePermission() {
		// JAXB
	}

	public EvidencePermission(String tagName, String name, PermissionProps permissions) {
		this.tagName = tagName;
		this.name = name;
		this.permissions = permissions;
	}

	@XmlElement
	public String getTagName() {
		return tagName;
	}

	@XmlElement
	public String getName() {
		return name;
	}

	@XmlElement(name = "permissions")
	public PermissionProps getPermissions() {
		return permissions;
	}

}
