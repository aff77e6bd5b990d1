package cz.talretro.vo;

import cz.talretro.api.NamedUserType;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * A user of the server (table csuzivatel). Flags that a request may leave out are kept as
 * {@link Boolean}, so null means "not given": the value* getters return them as they are, the
 * is* getters read null as false. An id of -1 marks a user not stored yet.
 * <p>
 * Secrets (password hash, OTP secret, tokens) are never held here; only whether they are set.
 */
@XmlRootElement(name = "user")
@XmlAccessorType(XmlAccessType.FIELD)
public class UserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/**
	 * The rights of a user on the server.
	 */
	@XmlAccessorType(XmlAccessType.FIELD)
	public static class Permissions implements Serializable {
		private static final long serialVersionUID = 1L;

		private Boolean createCompany;
		private Boolean manageAll;
		private Boolean createUser;
		private Boolean changePassword;
		private Boolean deleteCompany;
		private Boolean grantPermission;
		private Boolean licenseMgmt;

		/** True when no right is given. */
		public boolean isEmpty() {
			return createCompany == null && manageAll == null && createUser == null && changePassword == null
					&& deleteCompany == null && grantPermission == null && licenseMgmt == null;
		}

		/** Takes over every right that changes gives. */
		public void updateIfNotNull(Permissions changes) {
			if (changes == null) {
				return;
			}
			if (changes.createCompany != null) {
				createCompany = changes.createCompany;
			}
			if (changes.manageAll != null) {
				manageAll = changes.manageAll;
			}
			if (changes.createUser != null) {
				createUser = changes.createUser;
			}
			if (changes.changePassword != null) {
				changePassword = changes.changePassword;
			}
			if (changes.deleteCompany != null) {
				deleteCompany = changes.deleteCompany;
			}
			if (changes.grantPermission != null) {
				grantPermission = changes.grantPermission;
			}
			if (changes.licenseMgmt != null) {
				licenseMgmt = changes.licenseMgmt;
			}
		}
	}

	@XmlTransient
	private int id = -1;
	private String username;
	/** Password given with a legacy account creation; never read from the database. */
	@XmlTransient
	private String heslo;
	private String givenName;
	private String familyName;
	private String email;
	private String mobile;
	private Boolean blocked;
	private String blockedText;
	private Date createDt;
	@XmlTransient
	private Date lastDt;
	private Date lastLoginDate;
	private Date lastApiDate;
	private OpaqueId licenseGroup;
	private String ssoIdentifier;
	@XmlTransient
	private String dbUsername;
	private String defaultRole;
	private Boolean overrideRole;
	@XmlTransient
	private boolean systemUser;
	private NamedUserType userType;
	private Boolean apiAccessEnabled;
	private Boolean twoPhaseAuthEnabled;
	@XmlTransient
	private String uuid;
	@XmlTransient
	private boolean resetTokenFilled;
	private Permissions permissions = new Permissions();
	@XmlElement(name = "companies")
	private UserCompanyAccessList accessList;
	private LicenseGroupInfo licenseGroupInfo;

	public UserInfo() {
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** Login name. */
	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	/** Same as {@link #getUsername()}. */
	public String getJmeno() {
		return username;
	}

	public void setJmeno(String jmeno) {
		this.username = jmeno;
	}

	public String getHeslo() {
		return heslo;
	}

	public void setHeslo(String heslo) {
		this.heslo = heslo;
	}

	public String getGivenName() {
		return givenName;
	}

	public void setGivenName(String givenName) {
		this.givenName = givenName;
	}

	public String getFamilyName() {
		return familyName;
	}

	public void setFamilyName(String familyName) {
		this.familyName = familyName;
	}

	/** Given and family name joined by a space; the login name when both are blank. */
	public String getFullName() {
		final StringBuilder sb = new StringBuilder();
		if (givenName != null && !givenName.isBlank()) {
			sb.append(givenName.trim());
		}
		if (familyName != null && !familyName.isBlank()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(familyName.trim());
		}
		return sb.length() > 0 ? sb.toString() : username;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public boolean isBlocked() {
		return Boolean.TRUE.equals(blocked);
	}

	/** Whether the blocked flag was given at all. */
	public boolean isBlockedDefined() {
		return blocked != null;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public String getBlockedText() {
		return blockedText;
	}

	public void setBlockedText(String blockedText) {
		this.blockedText = blockedText;
	}

	public Date getCreateDt() {
		return createDt;
	}

	public void setCreateDt(Date createDt) {
		this.createDt = createDt;
	}

	public void setLastDt(Date lastDt) {
		this.lastDt = lastDt;
	}

	public Date getLastLoginDate() {
		return lastLoginDate;
	}

	public void setLastLoginDate(Date lastLoginDate) {
		this.lastLoginDate = lastLoginDate;
	}

	public Date getLastApiDate() {
		return lastApiDate;
	}

	public void setLastApiDate(Date lastApiDate) {
		this.lastApiDate = lastApiDate;
	}

	public OpaqueId getLicenseGroup() {
		return licenseGroup;
	}

	public void setLicenseGroup(OpaqueId licenseGroup) {
		this.licenseGroup = licenseGroup;
	}

	/** Same as {@link #getLicenseGroup()}. */
	public OpaqueId getOidCsSkupina() {
		return licenseGroup;
	}

	public void setOidCsSkupina(OpaqueId oidCsSkupina) {
		this.licenseGroup = oidCsSkupina;
	}

	public String getSsoIdentifier() {
		return ssoIdentifier;
	}

	public void setSsoIdentifier(String ssoIdentifier) {
		this.ssoIdentifier = ssoIdentifier;
	}

	/** Name of the user's database role. */
	public String getDbUsername() {
		return dbUsername;
	}

	public void setDbUsername(String dbUsername) {
		this.dbUsername = dbUsername;
	}

	public String getDefaultRole() {
		return defaultRole;
	}

	public void setDefaultRole(String defaultRole) {
		this.defaultRole = defaultRole;
	}

	public boolean isOverrideRole() {
		return Boolean.TRUE.equals(overrideRole);
	}

	public Boolean valueOverrideRole() {
		return overrideRole;
	}

	public void setOverrideRole(boolean overrideRole) {
		this.overrideRole = overrideRole;
	}

	public boolean isSystemUser() {
		return systemUser;
	}

	public void setSystemUser(boolean systemUser) {
		this.systemUser = systemUser;
	}

	public NamedUserType getUserType() {
		return userType;
	}

	public void setUserType(NamedUserType userType) {
		this.userType = userType;
	}

	public boolean isApiAccessEnabled() {
		return Boolean.TRUE.equals(apiAccessEnabled);
	}

	public Boolean valueApiAccessEnabled() {
		return apiAccessEnabled;
	}

	public void setApiAccessEnabled(boolean apiAccessEnabled) {
		this.apiAccessEnabled = apiAccessEnabled;
	}

	/** Whether the user has an OTP secret; null when not to be shown. */
	public void setTwoPhaseAuthEnabled(Boolean twoPhaseAuthEnabled) {
		this.twoPhaseAuthEnabled = twoPhaseAuthEnabled;
	}

	public boolean isTwoPhaseAuthEnabledForUser() {
		return Boolean.TRUE.equals(twoPhaseAuthEnabled);
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	/** Whether a password reset token is stored for the user. */
	public boolean isResetTokenFilled() {
		return resetTokenFilled;
	}

	public void setResetTokenFilled(boolean resetTokenFilled) {
		this.resetTokenFilled = resetTokenFilled;
	}

	public Permissions getPermissions() {
		return permissions;
	}

	public boolean isCreateCompany() {
		return Boolean.TRUE.equals(permissions.createCompany);
	}

	public void setCreateCompany(boolean createCompany) {
		permissions.createCompany = createCompany;
	}

	public boolean isManageAll() {
		return Boolean.TRUE.equals(permissions.manageAll);
	}

	public void setManageAll(boolean manageAll) {
		permissions.manageAll = manageAll;
	}

	/** Same as {@link #setManageAll(boolean)}. */
	public void setManage_all(boolean manageAll) {
		setManageAll(manageAll);
	}

	/** Administrator of companies: the old name of the manage-all right. */
	public boolean isAdmin_firem() {
		return isManageAll();
	}

	public boolean isCreateUser() {
		return Boolean.TRUE.equals(permissions.createUser);
	}

	public void setCreateUser(boolean createUser) {
		permissions.createUser = createUser;
	}

	public boolean isChangePassword() {
		return Boolean.TRUE.equals(permissions.changePassword);
	}

	public Boolean valueChangePassword() {
		return permissions.changePassword;
	}

	public void setChangePassword(boolean changePassword) {
		permissions.changePassword = changePassword;
	}

	public boolean isDeleteCompany() {
		return Boolean.TRUE.equals(permissions.deleteCompany);
	}

	public void setDeleteCompany(boolean deleteCompany) {
		permissions.deleteCompany = deleteCompany;
	}

	public boolean isGrantPermission() {
		return Boolean.TRUE.equals(permissions.grantPermission);
	}

	public void setGrantPermission(boolean grantPermission) {
		permissions.grantPermission = grantPermission;
	}

	public boolean isLicenseMgmt() {
		return Boolean.TRUE.equals(permissions.licenseMgmt);
	}

	public void setLicenseMgmt(boolean licenseMgmt) {
		permissions.licenseMgmt = licenseMgmt;
	}

	/** Same as {@link #setLicenseMgmt(boolean)}. */
	public void setLicense_mgmt(boolean licenseMgmt) {
		setLicenseMgmt(licenseMgmt);
	}

	public void setAccessList(UserCompanyAccessList accessList) {
		this.accessList = accessList;
	}

	public void setLicenseGroupInfo(LicenseGroupInfo licenseGroupInfo) {
		this.licenseGroupInfo = licenseGroupInfo;
	}

	/**
	 * Takes over every value that changes gives (non-null): names, contacts, block state, user
	 * type, API access, licence group, role settings and rights. Identity (id, login name) and
	 * internal values (database role, uuid) stay.
	 */
	public void updateIfNotNull(UserInfo changes) {
		if (changes.givenName != null) {
			givenName = changes.givenName;
		}
		if (changes.familyName != null) {
			familyName = changes.familyName;
		}
		if (changes.email != null) {
			email = changes.email;
		}
		if (changes.mobile != null) {
			mobile = changes.mobile;
		}
		if (changes.blocked != null) {
			blocked = changes.blocked;
			if (!blocked) {
				blockedText = null;
			}
		}
		if (changes.blockedText != null) {
			blockedText = changes.blockedText;
		}
		if (changes.userType != null) {
			userType = changes.userType;
		}
		if (changes.apiAccessEnabled != null) {
			apiAccessEnabled = changes.apiAccessEnabled;
		}
		if (changes.licenseGroup != null) {
			licenseGroup = changes.licenseGroup;
		}
		if (changes.ssoIdentifier != null) {
			ssoIdentifier = changes.ssoIdentifier;
		}
		if (changes.defaultRole != null) {
			defaultRole = changes.defaultRole;
		}
		if (changes.overrideRole != null) {
			overrideRole = changes.overrideRole;
		}
		permissions.updateIfNotNull(changes.permissions);
	}

	@Override
	public String toString() {
		return username;
	}
}
