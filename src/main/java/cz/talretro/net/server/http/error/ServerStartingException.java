/*
 * Keeps the inherited 503 status and "503-service_unavailable" template, and swaps in its own
 * bundle key and default message.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

public class ServerStartingException extends ServiceUnavailableException {

	private static final long serialVersionUID = -7406611993958952826L;

	@Override
	public String getLocalizedMessage(final BundleAccessor bundleAccessor) {
		return bundleAccessor.getMessage("centServerStartingException", "Server startuje, prosím vyčkejte.");
	}
}
