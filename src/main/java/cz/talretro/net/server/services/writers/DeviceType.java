package cz.talretro.net.server.services.writers;

/**
 * Endpoint device type from which the REST request can come.
 */
public enum DeviceType {
	/**
	 * The constant names are lowercase, so name() and valueOf() use exactly this spelling.
	 */
	mobile, tablet, web;
}
