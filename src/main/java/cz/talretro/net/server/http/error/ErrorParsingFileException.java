/*
 * Signals that a file could not be read. It maps to 400 Bad Request with the "400" template.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import javax.ws.rs.core.Response;

public class ErrorParsingFileException extends AbstractLocalizedException {
	/**
	 * The stored reason is placed, quoted, into the text of the key error_parsing_file_exception.
	 */
	private final String reasonOfFailure;

	public ErrorParsingFileException(String reasonOfFailure) {
		this.reasonOfFailure = reasonOfFailure;
	}

	public String getReasonOfFailure() {
		return reasonOfFailure;
	}

	@Override
	public String getLocalizedMessage(BundleAccessor accessor) {
		return accessor.getMessage("error_parsing_file_exception",
				"Soubor se nepodařilo přečíst, protože: '%p'.",
				new Object[] { getReasonOfFailure() });
	}

	@Override
	public Response.Status getResponseStatus() {
		return Response.Status.BAD_REQUEST;
	}

	@Override
	public String getResponseTemplate() {
		return "400";
	}

}
