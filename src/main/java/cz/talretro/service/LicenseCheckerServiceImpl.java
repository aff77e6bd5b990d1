/*
 * Turns the status from LicenseHelper.getLicenceStatusPair into decisions. The login check reports
 * any non-OK status to a LicenseListener. The request check throws when the status is blocking and
 * the request writes or uses the API. The read-only check tests the server date first, then the
 * client date. Each entry point reads the license through readLicense, toCheckStatus maps helper
 * statuses onto listener statuses, and message builds the localized text with the status date.
 */
package cz.talretro.service;

import cz.talretro.net.server.http.error.LicenseExpiredException;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.util.FlexiContainer;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.License;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * License validity checks: a license that is not yet valid, or whose validity or rent has ended,
 * refuses logins, writes and API requests and makes application sessions read-only; an ended
 * warranty only warns at login (the warranty itself is checked by LicenseWarranty).
 */
public class LicenseCheckerServiceImpl implements LicenseCheckerService {

	private static final Logger LOG = LoggerFactory.getLogger(LicenseCheckerServiceImpl.class);

	@Override
	public LicenseListener doLicenseCheck(SecurityContext securityContext, String lang, UserInfo userInfo)
			throws WSBusinessException {
		// The user's own license group is used when known. Otherwise the helper comes from the
		// security context, as in the request check.
		final CsLicenseHelper licenseHelper = userInfo != null && userInfo.getLicenseGroup() != null
				? CsLicenseHelper.instance(userInfo.getLicenseGroup())
				: CsLicenseHelper.instance(securityContext);
		final LicenseListener listener = new LicenseListener();
		final License license = readLicense(licenseHelper);
		// A null date means the server's current date.
		final LicenseHelper.LicenseStatusPair status = licenseHelper.getLicenceStatusPair(license, null);
		final LicenseListener.CheckStatus checkStatus = toCheckStatus(status.getLicenseStatus());
		// An OK status reports nothing and the listener is returned empty. Any other status,
		// blocking or only a warning, is reported with its text, and the listener decides its
		// effect.
		if (!checkStatus.isOk()) {
			listener.report(checkStatus, message(lang, status));
		}
		return listener;
	}

	@Override
	public void doLicenseCheckOffline(SecurityContext securityContext, String lang, boolean writeRequest,
			boolean apiRequest) throws WSBusinessException {
		final CsLicenseHelper licenseHelper = CsLicenseHelper.instance(securityContext);
		final License license = readLicense(licenseHelper);
		final LicenseHelper.LicenseStatusPair status = licenseHelper.getLicenceStatusPair(license, null);
		// Reading through the web stays possible, so that the data can be seen and a new license
		// uploaded.
		if (toCheckStatus(status.getLicenseStatus()).isBlocked() && (writeRequest || apiRequest)) {
			// The text is built once and used both for the log line and for the exception, so the
			// refused client sees what the log records.
			final String message = message(lang, status);
			LOG.info("Request refused by license {}: {}", license.getId(), message);
			throw new LicenseExpiredException(message);
		}
	}

	@Override
	public boolean isLicenseReadOnly(CsLicenseHelper licenseHelper, Calendar clientDate) throws WSBusinessException {
		final License license = readLicense(licenseHelper);
		// The server's date decides; the client's date can only make the session stricter.
		if (toCheckStatus(licenseHelper.getLicenceStatusPair(license, null).getLicenseStatus()).isBlocked()) {
			// A blocking status at the server date makes the session read-only whatever date the
			// client sends.
			return true;
		}
		// Example: a license valid to the 31st, checked on the 30th by the server and the 2nd of
		// the next month by the client, is EXPIRED by the client date. The session is then
		// read-only if that status is blocking.
		return clientDate != null
				&& toCheckStatus(licenseHelper.getLicenceStatusPair(license, clientDate).getLicenseStatus()).isBlocked();
	}

	private static License readLicense(CsLicenseHelper licenseHelper) throws WSBusinessException {
		try {
			return licenseHelper.getApplicationLicense();
		} catch (VerificatorException e) {
			// The verification message is kept in the text, and the original exception is kept as
			// the cause.
			throw new WSBusinessException("License cannot be read: " + e.getMessage(), e);
		}
	}

	/**
	 * VALID, and any LicenseStatus without its own case, falls to the default and maps to OK.
	 */
	private static LicenseListener.CheckStatus toCheckStatus(LicenseHelper.LicenseStatus status) {
		switch (status) {
			case NOT_YET_VALID:
				return LicenseListener.CheckStatus.NOT_YET_VALID;
			case RENT_EXPIRED:
				return LicenseListener.CheckStatus.RENT_EXPIRED;
			case EXPIRED:
				return LicenseListener.CheckStatus.EXPIRED;
			case WARRANTY_EXPIRED:
				return LicenseListener.CheckStatus.WARRANTY_EXPIRED;
			default:
				return LicenseListener.CheckStatus.OK;
		}
	}

	private static String message(String lang, LicenseHelper.LicenseStatusPair status) {
		// A null lang falls back to the JVM default locale, which then also picks the bundle.
		final Locale locale = lang != null ? new Locale(lang) : Locale.getDefault();
		// The date is formatted in MEDIUM style for the chosen locale. A status without a date
		// leaves the placeholder empty.
		final String date = status.getDate() != null
				? DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(status.getDate().getTime())
				: "";
		final String key;
		final String fallback;
		switch (status.getLicenseStatus()) {
			case NOT_YET_VALID:
				key = "licenseNotYetValid";
				fallback = "Licence je platná až od %p.";
				break;
			case RENT_EXPIRED:
				key = "licenseRentExpired";
				fallback = "Pronájem licence skončil %p.";
				break;
			case EXPIRED:
				key = "licenseExpired";
				fallback = "Platnost licence skončila %p.";
				break;
			case WARRANTY_EXPIRED:
				key = "licenseWarrantyExpired";
				fallback = "Záruka licence skončila %p.";
				break;
			default:
				// VALID has no text and yields null.
				return null;
		}
		final CompanyManager companyManager = FlexiContainer.getMainComponentIfExists(CompanyManager.class);
		if (companyManager == null) {
			// Without a registered CompanyManager there is no bundle, so '%p' in the Czech
			// fallback is replaced with the formatted date directly.
			return fallback.replace("%p", date);
		}
		// Takes the bundle text for the key in the requested locale, with the date as its
		// parameter and the Czech text as the fallback.
		return companyManager.getBundleAccessorUcto(locale).getMessage(key, fallback, date);
	}
}
