/*
 * Signals that the user is blocked from a company's accounting. It maps to 403 Forbidden with the
 * 403-access_denied template and a localized message from the key vyberFirmyNeplatnyVstup.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import javax.ws.rs.core.Response;

public class CompanyAccessForbiddenException extends AbstractLocalizedException {

	private static final long serialVersionUID = 1L;

	@Override
	public Response.Status getResponseStatus() {
		return Response.Status.FORBIDDEN;
	}

	@Override
	public String getResponseTemplate() {
		return "403-access_denied";
	}

	@Override
	public String getLocalizedMessage(BundleAccessor bundleAccessor) {
		return bundleAccessor.getMessage("vyberFirmyNeplatnyVstup", "Do účetnictví firmy máte zablokovaný vstup.");
	}

}
