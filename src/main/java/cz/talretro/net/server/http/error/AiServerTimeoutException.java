/*
 * Signals that the AI server did not answer in time. It reports the status from GatewayTimeout and
 * renders with the generic "500" template, and it implements FixopiaIgnoredException, so the error
 * mapper does not forward it to Fixopia.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;
import cz.talretro.net.server.http.status.GatewayTimeout;
import cz.talretro.net.server.http.error.FixopiaIgnoredException;

import javax.ws.rs.core.Response;

public class AiServerTimeoutException extends AbstractLocalizedException implements FixopiaIgnoredException {

	private static final long serialVersionUID = 1L;

	@Override
	public Response.StatusType getResponseStatus() {
		return new GatewayTimeout();
	}

	@Override
	public String getResponseTemplate() {
		return "500";
	}

	@Override
	public String getLocalizedMessage(BundleAccessor bundleAccessor) {
		return bundleAccessor.getMessage("aiServerTimeout", "AI server neodpověděl v časovém limitu, zkuste to prosím později.");
	}

}
