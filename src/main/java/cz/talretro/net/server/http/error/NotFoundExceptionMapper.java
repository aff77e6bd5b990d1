/*
 * Maps the Jersey NotFoundException to a response with the "404" template and a localized message
 * that names the unmatched address when one is known.
 */
package cz.talretro.net.server.http.error;

import com.sun.jersey.api.NotFoundException;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class NotFoundExceptionMapper extends AbstractErrorMapper<NotFoundException> {
	@Override
	public int getStatusCode(final NotFoundException exception, final Throwable realException, final boolean use4xxError) {
		// With use4xxError off, the error is still reported but with status 200; only when the
		// flag is set does the client get 404.
		if (use4xxError) {
			return Response.Status.NOT_FOUND.getStatusCode();
		} else {
			return Response.Status.OK.getStatusCode();
		}
	}

	@Override
	public String getMessage(final NotFoundException exception, final Throwable realException, final Locale locale) {
		if (exception.getNotFoundUri() == null) {
			return getBundle(locale).getMessage("adresaNeplatna", "Adresa není platná.");
		} else {
			String url;
			try {
				// Percent-escapes are decoded for display, so /api/a%20b becomes /api/a b; if the
				// encoding lookup fails, the raw URI text is used.
				url = URLDecoder.decode(exception.getNotFoundUri().toString(), "utf-8");
			} catch (final UnsupportedEncodingException e) {
				url = exception.getNotFoundUri().toString();
			}
			return getBundle(locale).getMessage("adresaNeplatnaUrl", "Adresa %p není platná.", new Object[]{url});
		}
	}

	@Override
	public String getTemplate(final NotFoundException exception, final Throwable realException) {
		return "404";
	}
}
