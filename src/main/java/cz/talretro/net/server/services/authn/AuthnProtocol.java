package cz.talretro.net.server.services.authn;

/**
 * Single sign-on protocols. UNKNOWN stands for a missing or unrecognised protocol name.
 */
public enum AuthnProtocol {
	SAML,
	OPENID,
	UNKNOWN;

	/**
	 * Like valueOf, but a null or unknown name gives UNKNOWN instead of an exception.
	 */
	public static AuthnProtocol safeValueOf(String name) {
		if (name == null) {
			return UNKNOWN;
		}
		try {
			return valueOf(name);
		} catch (IllegalArgumentException e) {
			return UNKNOWN;
		}
	}
}
