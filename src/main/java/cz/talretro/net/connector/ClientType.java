package cz.talretro.net.connector;

/**
 * Kind of client that opened an authentication session.
 */
public enum ClientType {
	/** Desktop application (mini-RMI and the JDBC tunnel). */
	DESKTOP,
	/** Classic HTML user interface in a browser. */
	WEB,
	/** Classic HTML user interface on a phone. */
	MOBILE,
	/** Classic HTML user interface on a tablet. */
	TABLET,
	/** Web application (v2 API with cookies). */
	FLEXI,
	/** REST API client. */
	API;

	/**
	 * The classic server-rendered web interface, in any of its device variants.
	 */
	public boolean isLegacyWebUI() {
		return this == WEB || this == MOBILE || this == TABLET;
	}

	/**
	 * Any interface used through a browser.
	 */
	public boolean isWebUI() {
		return isLegacyWebUI() || this == FLEXI;
	}
}
