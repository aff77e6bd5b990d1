package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import javax.ws.rs.core.Response;

/**
 * The licence does not cover the legislation (country) of the company. Answered as 403 with an
 * already localized message.
 */
public class LegislationNotAllowedByLicenseException extends AbstractLocalizedException {

	private static final long serialVersionUID = -4312862090512367841L;

	private final String localizedMessage;

	public LegislationNotAllowedByLicenseException(String localizedMessage) {
		this.localizedMessage = localizedMessage;
	}

	@Override
	public String getMessage() {
		return localizedMessage;
	}

	@Override
	public Response.Status getResponseStatus() {
		return Response.Status.FORBIDDEN;
	}

	@Override
	public String getResponseTemplate() {
		return "403";
	}

	@Override
	public String getLocalizedMessage(BundleAccessor bundleAccessor) {
		return localizedMessage;
	}
}
