package cz.talretro.api;

import cz.talretro.vo.UserInfo;

import java.util.Date;

/**
 * A user logged into a company; created by {@link CompanyContext#login}.
 */
public interface UserContext {

	CompanyContext getCompanyContext();

	UserInfo getUser();

	String getLangCode();

	/** @return whether the company project (metadata) is loaded for the user */
	boolean hasProject();

	boolean isCompanyAccessBlocked();

	String getCustomerNumber();

	String getLicenseKey();

	String getLicenseUserName();

	Date getLastUsed();

	void setLastUsed(Date lastUsed);

	/** Releases the resources of the user in the company. */
	void dispose();
}
