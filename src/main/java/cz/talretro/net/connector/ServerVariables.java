package cz.talretro.net.connector;

import java.lang.reflect.InvocationTargetException;

/**
 * Catalogue of the server settings kept in the central database (table cssetting, column klic =
 * {@link #getKey()}). Each setting has a value type with a String constructor, a default used when
 * the setting is not stored, whether it is offered in a multi-instance cloud, and the licence
 * features of which at least one must be present to see it (none: always visible).
 */
public enum ServerVariables {
	PORT("PORT", Integer.class, null, false),
	LISTEN_PUBLIC("LISTEN_PUBLIC", Boolean.class, null, false),
	SUPPORT_MZDY("SUPPORT_MZDY", Boolean.class, Boolean.FALSE, false),
	SUPPORT_JDBC("SUPPORT_JDBC", Boolean.class, Boolean.FALSE, false),
	AUTHN_TYPE("AUTHN_TYPE", String.class, null, true),
	OTP_REQUIRE("OTP_REQUIRE", Boolean.class, Boolean.FALSE, true),
	WEB_DISABLE_HTML_LOGIN("WEB_DISABLE_HTML_LOGIN", Boolean.class, Boolean.FALSE, true),
	ACCESS_CONTROL_ALLOW_ORIGIN("ACCESS_CONTROL_ALLOW_ORIGIN", String.class, null, true),
	WEB_THEME("WEB_THEME", String.class, null, true),
	CLOUD_OVERRIDE_DIR("CLOUD_OVERRIDE_DIR", String.class, null, true),
	SHOW_REGISTRATION_EMAIL_PROMPT("SHOW_REGISTRATION_EMAIL_PROMPT", Boolean.class, Boolean.FALSE, true),
	REMOTE_LOGOUT_MODE("REMOTE_LOGOUT_MODE", String.class, null, true),
	SSO_LOGIN_URL("SSO_LOGIN_URL", String.class, null, true,
			Features.SSO_SAML, Features.SSO_OPENID, Features.IT_HIGHWAY),
	SSO_LOGOUT_URL("SSO_LOGOUT_URL", String.class, null, true,
			Features.SSO_SAML, Features.SSO_OPENID, Features.IT_HIGHWAY),
	SSO_CHNG_PASSWD_URL("SSO_CHNG_PASSWD_URL", String.class, null, true,
			Features.SSO_SAML, Features.SSO_OPENID, Features.IT_HIGHWAY),
	SSO_SERVICE_PROVIDER_ID("SSO_SERVICE_PROVIDER_ID", String.class, null, true, Features.SSO_SAML),
	SSO_CERT_FINGERPRINT("SSO_CERT_FINGERPRINT", String.class, null, true, Features.SSO_SAML);

	/** Licence feature keys of the single sign-on methods. */
	private static final class Features {
		static final String SSO_SAML = "auth-sso-saml";
		static final String SSO_OPENID = "auth-sso-openid";
		static final String IT_HIGHWAY = "auth-it-highway";
	}

	private final String key;
	private final Class<?> type;
	private final Object defaultValue;
	private final boolean inCloud;
	private final String[] requiredLicenseKeys;

	ServerVariables(String key, Class<?> type, Object defaultValue, boolean inCloud, String... requiredLicenseKeys) {
		this.key = key;
		this.type = type;
		this.defaultValue = defaultValue;
		this.inCloud = inCloud;
		this.requiredLicenseKeys = requiredLicenseKeys;
	}

	/**
	 * The key under which the setting is stored.
	 */
	public String getKey() {
		return key;
	}

	public Class<?> getType() {
		return type;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	/**
	 * Whether the setting is offered in a multi-instance cloud.
	 */
	public boolean getInCloud() {
		return inCloud;
	}

	public boolean isPropertyForLicensedFeature() {
		return requiredLicenseKeys.length > 0;
	}

	public String[] getRequiredLicenseKeys() {
		return requiredLicenseKeys.clone();
	}

	/**
	 * Converts a stored or submitted text to the setting's type. Null or empty text gives the
	 * default value.
	 *
	 * @throws IllegalArgumentException when the text is not a value of the type
	 */
	public Object getVariableValue(String value) {
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		if (type == String.class) {
			return value;
		}
		try {
			return type.getConstructor(String.class).newInstance(value.trim());
		} catch (InvocationTargetException e) {
			throw new IllegalArgumentException(String.format("Invalid value '%s' of setting %s", value, key), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("Setting " + key + " has no String constructor for " + type, e);
		}
	}

	/**
	 * The setting stored under the key, or null for an unknown key.
	 */
	public static ServerVariables findByKey(String key) {
		for (ServerVariables var : values()) {
			if (var.key.equals(key)) {
				return var;
			}
		}
		return null;
	}

	/**
	 * Like valueOf, but null for an unknown name; a stored key is accepted too.
	 */
	public static ServerVariables safeValueOf(String name) {
		if (name == null) {
			return null;
		}
		try {
			return valueOf(name);
		} catch (IllegalArgumentException e) {
			return findByKey(name);
		}
	}
}
