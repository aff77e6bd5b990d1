/*
 * Maps InsufficientStorageException to HTTP 507 with the "507" template. The message key, fallback
 * text and parameters all come from the exception and are resolved in the request locale.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.service.exception.InsufficientStorageException;

import java.util.Locale;

import javax.ws.rs.ext.Provider;

@Provider
public class InsufficientStorageExceptionMapper extends AbstractErrorMapper<InsufficientStorageException> {

	/**
	 * 507 Insufficient Storage, kept as a plain int.
	 */
	private static final int INSUFFICIENT_STORAGE = 507;

	@Override
	public String getMessage(InsufficientStorageException ex, Throwable cause, Locale locale) {
		return getBundle(locale).getMessage(
			ex.getMessageKey(),
			ex.getMessageFallback(),
			ex.getMessageParams());
	}

	@Override
	public int getStatusCode(InsufficientStorageException ex, Throwable cause, boolean propazeniChyby) {
		return INSUFFICIENT_STORAGE;
	}

	@Override
	public String getTemplate(InsufficientStorageException ex, Throwable cause) {
		return "507";
	}
}
