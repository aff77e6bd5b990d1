package cz.talretro.vo;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The administrator (owner) of a company given in a batch request, with the role in it.
 */
@XmlRootElement(name = "adminUser")
@XmlAccessorType(XmlAccessType.FIELD)
public class CompanyAdminInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String username;
	private String role;

	public CompanyAdminInfo() {
	}

	public String getUsername() {
		return username;
	}

	public String getRole() {
		return role;
	}
}
