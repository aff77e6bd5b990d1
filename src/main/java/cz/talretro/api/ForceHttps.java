package cz.talretro.api;


/**
 * Setting "forceHttps": plain HTTP requests are redirected to HTTPS. With YES other methods than
 * GET/HEAD are refused over HTTP, with REDIRECT they are let through.
 */
public enum ForceHttps {
	NO(false),
	REDIRECT(true),
	YES(true);

	private final boolean enabled;

	private ForceHttps(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * "true"/"yes" give YES, "redirect" gives REDIRECT, anything else (also null) NO.
	 */
	public static ForceHttps from(String value) {
		if (value == null) {
			return NO;
		}
		String v = value.trim();
		if ("true".equalsIgnoreCase(v) || "yes".equalsIgnoreCase(v)) {
			return YES;
		}
		if ("redirect".equalsIgnoreCase(v)) {
			return REDIRECT;
		}
		return NO;
	}
}
