/*
 * Reports an unavailable service as 503 with the "503-service_unavailable" template and a generic
 * localized message. A subclass can override just getLocalizedMessage to reuse this status and
 * template, as ServerStartingException does.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;
import cz.talretro.net.server.http.error.FixopiaIgnoredException;

import javax.ws.rs.core.Response;

public class ServiceUnavailableException extends AbstractLocalizedException implements FixopiaIgnoredException {

	private static final long serialVersionUID = -1228598566468740390L;

	@Override
	public Response.Status getResponseStatus() {
		return Response.Status.SERVICE_UNAVAILABLE;
	}

	@Override
	public String getResponseTemplate() {
		return "503-service_unavailable";
	}

	@Override
	public String getLocalizedMessage(final BundleAccessor bundleAccessor) {
		return bundleAccessor.getMessage("error.service_unavailable", "Služba momentálně není dostupná, zkuste to prosím později.");
	}
}
