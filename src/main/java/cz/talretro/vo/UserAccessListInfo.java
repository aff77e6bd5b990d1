package cz.talretro.vo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Accesses of one user to companies, as given in a batch request: the user and a list of
 * entries, each naming a company (blank for all the user's companies) and the role there.
 */
@XmlRootElement(name = "accessList")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserAccessListInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * Access to one company with a role.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class AccessEntry implements Serializable {
		private static final long serialVersionUID = 1L;

		private String companyId;
		private String role;

		public String getCompanyId() {
			return companyId;
		}

		public String getRole() {
			return role;
		}

		@Override
		public String toString() {
			return companyId + ":" + role;
		}
	}

	@XmlElement(name = "user")
	private String username;
	@XmlElement(name = "access")
	private List<AccessEntry> accessList = new ArrayList<>();

	public UserAccessListInfo() {
	}

	public String getUsername() {
		return username;
	}

	public List<AccessEntry> getAccessList() {
		return accessList;
	}

	@Override
	public String toString() {
		return username + " " + accessList;
	}
}
