package cz.talretro.service;

import cz.talretro.vo.UserInfo;

import java.util.Calendar;

import javax.ws.rs.core.SecurityContext;

/**
 * Checks of the license validity (dates) for logins, requests and application sessions. The
 * implementation is loaded by name ("cz.talretro.service.LicenseCheckerServiceImpl").
 */
public interface LicenseCheckerService {

	/**
	 * Check at login of the user; the listener tells whether the login is refused, allowed with a
	 * warning, or OK.
	 */
	LicenseListener doLicenseCheck(SecurityContext securityContext, String lang, UserInfo userInfo) throws WSBusinessException;

	/**
	 * Check of one request without any remote call; refuses the request when the license does not
	 * allow it.
	 */
	void doLicenseCheckOffline(SecurityContext securityContext, String lang, boolean writeRequest, boolean apiRequest)
			throws WSBusinessException;

	/**
	 * Whether an application session may only read because of the license.
	 */
	boolean isLicenseReadOnly(CsLicenseHelper licenseHelper, Calendar clientDate) throws WSBusinessException;
}
