/*
 * Answers each setting by reading its key from the central server database on every call, with no
 * caching. Boolean options are false unless the stored text parses as true. String options are
 * returned raw or, for the single-sign-on entries, trimmed to null. The authentication type falls
 * back to a default and logs why. Visibility depends on cloud mode and licence features, and
 * editability currently equals visibility.
 */
package cz.talretro.net.server;

import cz.talretro.api.RemoteLogoutMode;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.AuthnType;
import cz.talretro.service.CsLicenseHelper;

import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VariableProviderImpl implements VariableProvider {

	final CentralServerDatabase centralServerDatabase;

	private static final Logger LOG = LoggerFactory.getLogger(VariableProviderImpl.class);

	public VariableProviderImpl(CentralServerDatabase cSDB) {
		super();
		this.centralServerDatabase = cSDB;
	}

	public CentralServerDatabase getCentralServerDatabase() {
		return centralServerDatabase;
	}

	@Override
	public boolean getOTPRequire() {
		String value = getCentralServerDatabase().readDbSetting(ServerVariables.OTP_REQUIRE);
		// Boolean.parseBoolean ignores case and returns true only for "true", so a missing value,
		// "yes" or "1" all read as false; the same rule holds for the other boolean getters.
		return (value != null ? Boolean.parseBoolean(value) : false);
	}

	@Override
	public boolean getWebDisableHtmlLogin() {
		String value = getCentralServerDatabase().readDbSetting(ServerVariables.WEB_DISABLE_HTML_LOGIN);
		return (value != null ? Boolean.parseBoolean(value) : false);
	}

	@Override
	public String getAccessControlAllowOrigin() {
		// Returned exactly as stored, including null when unset and any surrounding whitespace,
		// unlike the single-sign-on getters.
		return getCentralServerDatabase().readDbSetting(ServerVariables.ACCESS_CONTROL_ALLOW_ORIGIN);
	}

	@Override
	public String getWebTheme() {
		return getCentralServerDatabase().readDbSetting(ServerVariables.WEB_THEME);
	}

	@Override
	public String getCloudOverrideDir() {
		return getCentralServerDatabase().readDbSetting(ServerVariables.CLOUD_OVERRIDE_DIR);
	}
	
	@Override
	public boolean getAllowJDBC() {
		final String value = getCentralServerDatabase().readDbSetting(ServerVariables.SUPPORT_JDBC);
		return (value != null ? Boolean.parseBoolean(value) : false);
	}

	@Override
	public boolean getShowRegistrationEmailPrompt() {
		final String value = getCentralServerDatabase().readDbSetting(ServerVariables.SHOW_REGISTRATION_EMAIL_PROMPT);
		return (value != null ? Boolean.parseBoolean(value) : false);
	}

	@Override
	public RemoteLogoutMode getRemoteLogoutMode() {
		return RemoteLogoutMode.from(getCentralServerDatabase().readDbSetting(ServerVariables.REMOTE_LOGOUT_MODE));
	}

	@Override
	public AuthnType getAuthnType() {
		String value = getCentralServerDatabase().readDbSetting(ServerVariables.AUTHN_TYPE);

		// A null result, whether the setting is missing or not recognised, leads to the default
		// type below.
		AuthnType type = AuthnType.safeValueOf(value);

		if (type != null) {
			return type;
		} else {
			// A stored but unusable value is logged as a warning, a missing one only at debug
			// level, and both cases return the default.
			if (value != null) {
				LOG.warn(String.format("Configuration option '%s' contains invalid value '%s' (default value '%s' will be used instead)",
						ServerVariables.AUTHN_TYPE.getKey(), value, AuthnType.getDefault()));
			} else {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("Configuration options '%s' is not defined, default value '%s' will be used",
							ServerVariables.AUTHN_TYPE.getKey(), AuthnType.getDefault()));
				}
			}

			return AuthnType.getDefault();
		}
	}

	@Override
	public String getSSOLoginURL() {
		return nullIfBlank(getCentralServerDatabase().readDbSetting(ServerVariables.SSO_LOGIN_URL));
	}

	@Override
	public String getSSOLogoutURL() {
		return nullIfBlank(getCentralServerDatabase().readDbSetting(ServerVariables.SSO_LOGOUT_URL));
	}

	@Override
	public String getSSOChangePasswordURL() {
		return nullIfBlank(getCentralServerDatabase().readDbSetting(ServerVariables.SSO_CHNG_PASSWD_URL));
	}

	@Override
	public String getServiceProviderID() {
		return nullIfBlank(getCentralServerDatabase().readDbSetting(ServerVariables.SSO_SERVICE_PROVIDER_ID));
	}

	@Override
	public String getSsoCertFingerprint() {
		return nullIfBlank(getCentralServerDatabase().readDbSetting(ServerVariables.SSO_CERT_FINGERPRINT));
	}

	/**
	 * Trims surrounding whitespace and maps null, empty or all-whitespace text to null, e.g. "  "
	 * becomes null and " a " becomes "a".
	 */
	private String nullIfBlank(final String str) {
		return StringUtils.trimToNull(str);
	}

	@Override
	public boolean getVariableVisible(SecurityContext ctx,ServerVariables var) {
		// Variables not marked for the cloud are hidden in a multi-instance cloud before any
		// licence check runs.
		if(!var.getInCloud() && Cloud.isMultiInstanceCloud()) {
			return false;
		}
		if (var.isPropertyForLicensedFeature()) {
			// A licence-bound variable is visible when the context's licence has at least one of
			// the required keys.
			return CsLicenseHelper.instance(ctx).hasAnyFeature(var.getRequiredLicenseKeys());
		} else {
			return true;
		}
	}

	@Override
	public boolean getVariableEditable(SecurityContext ctx,ServerVariables var) {
		// for now only visibility
		if (!getVariableVisible(ctx,var)) {
			return false;
		}
		return true;
	}

}
