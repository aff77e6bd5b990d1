/*
 * Rejects an attempt to update a data source to a newer system version than its paid annual
 * support covers, answering HTTP 403 with the "403-warranty" template and a localized explanation.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.AppConstants;
import cz.talretro.api.BundleAccessor;

import javax.ws.rs.core.Response;

public class WarrantyExpiredException extends AbstractLocalizedException {

	@Override
	public Response.Status getResponseStatus() {
		return Response.Status.FORBIDDEN;
	}

	@Override
	public String getResponseTemplate() {
		return "403-warranty";
	}

	@Override
	public String getLocalizedMessage(BundleAccessor bundleAccessor) {
		// Looks the text up by key, with the Czech sentence as fallback, and turns each newline
		// into a space so the message stays on one line.
		return bundleAccessor
				.getMessage(
						"licenseHasExpiredWarranty",
						"Na datovém zdroji se pokoušíte aktualizovat na novější verzi systému "
								+ AppConstants.getApplicationTitle() + ","
								+ " než vás opravňuje zaplacená služba Roční podpora. Vraťte původní verzi,"
								+ " nainstalujte si licenci s prodlouženou službou Roční podpora a poté nainstalujte novější verzi.")
				.replace("\n", " ");
	}

}
