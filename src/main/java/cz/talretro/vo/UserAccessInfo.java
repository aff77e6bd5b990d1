/*
 * Pairs a user's login name and full name with that user's company access entries; in XML it is a
 * userAccess root with one access element per entry.
 */
package cz.talretro.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A user with the companies the user has access to.
 */
@XmlRootElement(name = "userAccess")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserAccessInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String name;
	@XmlElement(name = "access")
	private List<AccessInfo> accessList = new ArrayList<>();

	/** For JAXB only. */
	UserAccessInfo() {
	}

	/**
	 * Copies only the login name and full name from the user; the access list is stored as passed,
	 * so it is shared with the caller, and a null list replaces the default empty one.
	 */
	public UserAccessInfo(UserInfo user, List<AccessInfo> accessList) {
		this.username = user.getUsername();
		this.name = user.getFullName();
		this.accessList = accessList;
	}

	public String getUsername() {
		return username;
	}

	/** The user's full name. */
	public String getName() {
		return name;
	}

	/**
	 * Returns the held list itself, so changes made through it change this object.
	 */
	public List<AccessInfo> getAccessList() {
		return accessList;
	}
}
