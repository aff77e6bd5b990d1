package cz.talretro.net.server.services.authn.saml;

/**
 * SAML 2.0 name identifier formats.
 */
public enum SamlNameIdFormat {
	EMAIL_ADDRESS("urn:oasis:names:tc:SAML:1.1:nameid-format:emailAddress");

	private final String nsConstant;

	SamlNameIdFormat(String nsConstant) {
		this.nsConstant = nsConstant;
	}

	/**
	 * The URN of the format as it appears in SAML messages.
	 */
	public String getNSConstant() {
		return nsConstant;
	}
}
