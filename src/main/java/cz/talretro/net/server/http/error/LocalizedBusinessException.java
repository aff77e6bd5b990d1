/*
 * Carries a message key, a fallback text and format arguments for a business-rule failure, and
 * turns them into text only when getLocalizedMessage is given a BundleAccessor. The HTTP status
 * defaults to 400 and can be set through the four-argument constructor, while the response
 * template name is "400" in every case.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.api.BundleAccessor;

import javax.ws.rs.core.Response;

public class LocalizedBusinessException extends AbstractLocalizedException {

	private static final long serialVersionUID = 7078979967381365094L;

	private final String messageKey;
	private final String defaultMessage;
	private final Object[] params;
	/**
	 * Starts as BAD_REQUEST; only the constructor that takes a status replaces it.
	 */
	Response.Status status = Response.Status.BAD_REQUEST;

	public LocalizedBusinessException(final String messageKey, final String defaultMessage,
	                                  final Object... params) {
		this.messageKey = messageKey;
		this.defaultMessage = defaultMessage;
		this.params = params;
	}

	public LocalizedBusinessException(final Response.Status status, final String messageKey,
	                                  final String defaultMessage, final Object... params) {
		this.messageKey = messageKey;
		this.defaultMessage = defaultMessage;
		this.params = params;
		this.status = status;
	}

	@Override
	public String getLocalizedMessage(final BundleAccessor accessor) {
		return accessor.getMessage(messageKey, defaultMessage, params);
	}

	@Override
	public Response.Status getResponseStatus() {
		return status;
	}

	@Override
	public String getResponseTemplate() {
		return "400"; //$NON-NLS-1$
	}
}
