/*
 * Turns WSApplicationException into an HTTP status, template name, message and detail text.
 * realException decides the not-found case by exact class name, and the top exception decides the
 * foreign-key and unknown-property templates. The message comes first from the two inherited
 * checks, then from a LangBundleableException itself, and otherwise from a walk over the cause
 * chain.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.WSApplicationException;
import cz.talretro.service.LangBundleableException;
import cz.talretro.vo.UnknownPropertyException;

import java.sql.SQLException;
import java.util.Locale;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class WSApplicationExceptionMapper extends AbstractErrorMapper<WSApplicationException> {

	/**
	 * Matches by exact class name, so subclasses do not count; realException must not be null.
	 */
	public boolean isNotFound(final Throwable realException) {
		return "cz.talretro.dao.WSObjectNotFoundException".equals(realException.getClass().getName()); //$NON-NLS-1$
	}

	public boolean isFkError(final Throwable topException) {
		return "cz.talretro.dao.WSForeignKeyException".equals(topException.getClass().getName()); //$NON-NLS-1$
	}

	public boolean isUnknownProperty(final Throwable topException) {
		return (Object) topException instanceof UnknownPropertyException;
	}

	@Override
	public String getMessage(final WSApplicationException topException, final Throwable realException, final Locale locale) {
		final String userTypeMessage = getInvalidUserTypeExceptionMessage(topException, locale);
		if (userTypeMessage != null) {
			return userTypeMessage;
		}
		final String rootElementMessage = getInvalidRootElementExceptionMessage(topException, locale);
		if (rootElementMessage != null) {
			return rootElementMessage;
		}
		if (topException instanceof LangBundleableException) {
			return topException.getLocalizedMessage();
		} else {
			return combineErrors(topException);
		}
	}

	/**
	 * Walks from the start along getCause, or along getNextException for an SQLException, adding
	 * one line per message. A message is skipped when the previous one ends with it: a top "Save
	 * failed: duplicate key" followed by a cause "duplicate key" gives only the first line. A null
	 * start gives "".
	 */
	private String combineErrors(final Throwable topException) {
		Throwable e = topException;
		String lastExceptionMessage = null;
		StringBuilder result = new StringBuilder();
		while (e != null) {
			final String nextMessage = e.getLocalizedMessage();
			if (nextMessage != null && (lastExceptionMessage == null || !lastExceptionMessage.endsWith(nextMessage))) {
				result.append(nextMessage).append("\n");
			}
			if (e instanceof LangBundleableException && ((LangBundleableException) e).getDetailMessage() != null) {
				result.append(((LangBundleableException) e).getDetailMessage()).append("\n");
			}
			// Stored even when null, so the message after a null one is never treated as a repeat.
			lastExceptionMessage = nextMessage;
			if (e instanceof SQLException) {
				e = ((SQLException) e).getNextException();
			} else {
				e = e.getCause();
			}
		}
		return result.toString().trim();
	}

	@Override
	public String getDetail(final WSApplicationException topException) {
		// Only a LangBundleableException gets a detail: its own detail message, then the cause
		// chain's combined text, with one newline between them when both exist. Every other type
		// returns null.
		if (topException instanceof LangBundleableException) {
			final StringBuilder exceptions = new StringBuilder();
			if (((LangBundleableException) topException).getDetailMessage() != null) {
				exceptions.append(((LangBundleableException) topException).getDetailMessage());
			}
			final String combinedErrors = combineErrors(topException.getCause());
			if (!combinedErrors.isEmpty()) {
				if (exceptions.length() != 0) {
					exceptions.append("\n");
				}
				exceptions.append(combinedErrors);
			}
			return exceptions.toString();
		}
		return null;
	}

	@Override
	public int getStatusCode(final WSApplicationException topException, final Throwable realException, final boolean use4xxError) {
		// With use4xxError off, every case returns 200; otherwise not-found gives 404 and
		// everything else gives 400.
		if (use4xxError) {
			if (isNotFound(realException)) {
				return Response.Status.NOT_FOUND.getStatusCode();
			} else {
				return Response.Status.BAD_REQUEST.getStatusCode();
			}
		} else {
			return Response.Status.OK.getStatusCode();
		}
	}


	@Override
	public String getTemplate(final WSApplicationException topException, final Throwable realException) {
		// Order matters: a not-found realException gives "404" even if the top exception would
		// also match the foreign-key or unknown-property checks.
		if (isNotFound(realException)) {
			return "404"; //$NON-NLS-1$
		} else if (isFkError(topException)) {
			return "400-fk"; //$NON-NLS-1$
		} else if (isUnknownProperty(topException)) {
			return "400-unknown-property"; //$NON-NLS-1$
		} else {
			return "400"; //$NON-NLS-1$
		}
	}
}
