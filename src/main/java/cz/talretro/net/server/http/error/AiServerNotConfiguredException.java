/*
 * Signals that no AI server is configured. It maps to 503 Service Unavailable with the
 * 503-service_unavailable template, and its FixopiaIgnoredException marker keeps it out of Fixopia
 * despite the 5xx code.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;
import cz.talretro.net.server.http.error.FixopiaIgnoredException;

import javax.ws.rs.core.Response;

public class AiServerNotConfiguredException extends AbstractLocalizedException implements FixopiaIgnoredException {

	private static final long serialVersionUID = 1L;

	@Override
	public Response.StatusType getResponseStatus() {
		return Response.Status.SERVICE_UNAVAILABLE;
	}

	@Override
	public String getResponseTemplate() {
		return "503-service_unavailable";
	}

	@Override
	public String getLocalizedMessage(BundleAccessor bundleAccessor) {
		return bundleAccessor.getMessage("aiServerNotConfigured", "AI server není v tomto prostředí nakonfigurován.");
	}

}
