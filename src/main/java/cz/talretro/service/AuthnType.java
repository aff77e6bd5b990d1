/*
 * Enumerates authentication types, each with the Auth class to instantiate, an optional license
 * feature key and an optional SSO protocol. A non-null feature key makes a type licensable and a
 * non-null protocol makes it SSO; INTERNAL and CUSTOM have neither. safeValueOf turns stored names
 * into constants, falling back to INTERNAL for null or unknown names instead of throwing.
 */
package cz.talretro.service;

import cz.talretro.auth.Auth;
import cz.talretro.auth.AuthDefault;
import cz.talretro.net.server.services.authn.AuthnProtocol;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum AuthnType implements LicensableFeature {
    INTERNAL(AuthDefault.class),
    OPENID(AuthDefault.class, "auth-sso-openid", AuthnProtocol.OPENID),
    IT_HIGHWAY(AuthDefault.class, "auth-it-highway", AuthnProtocol.SAML),
    SAML(AuthDefault.class, "auth-sso-saml", AuthnProtocol.SAML),
    GOOGLE(AuthDefault.class, "auth-google", AuthnProtocol.OPENID),
    /**
     * CUSTOM has no Auth class, so getAuthClass returns null for it.
     */
    CUSTOM(null);

    private static final Logger LOG = LoggerFactory.getLogger(AuthnType.class);

    private final String featureKey;

    private final AuthnProtocol ssoProtocol;

    private final Class<? extends Auth> authClass;

    /**
     * Shorthand for types that are neither licensable nor SSO.
     */
    AuthnType(Class<? extends Auth> authClass) {
        this(authClass, null, null);
    }

    AuthnType(Class<? extends Auth> authClass, String featureKey, AuthnProtocol ssoProtocol) {
        this.featureKey = featureKey;
        this.ssoProtocol = ssoProtocol;
        this.authClass = authClass;
    }

    /** Je to licencovatelna vlastnost? */
    @Override
    public boolean isLicensableFeature() {
        return featureKey != null;
    }

    public boolean isSsoAuthn() {
        return ssoProtocol != null;
    }

    @Override
    public String getFeatureKey() {
        return featureKey;
    }

    public AuthnProtocol getSsoProtocol() {
        return ssoProtocol;
    }

    public Class<? extends Auth> getAuthClass() {
        return this.authClass;
    }

    /**
     * Matching goes through valueOf and is exact and case-sensitive: "SAML" gives SAML, while
     * "saml" logs a warning and gives INTERNAL.
     */
    public static AuthnType safeValueOf(String value) {
        if (value == null) {
            if (LOG.isDebugEnabled())
                LOG.debug(String.format("safeValueOf(null) returns default value '%s' for that input", getDefault()));
            return getDefault();
        }

        try {
            return valueOf(value);
        } catch (Exception e) {
            LOG.warn(String.format("safeValueOf('%s') failed with: '%s', returning default value '%s'", value, e,
                    getDefault()));
            return getDefault();
        }
    }

    public static AuthnType getDefault() {
        return INTERNAL;
    }
}
