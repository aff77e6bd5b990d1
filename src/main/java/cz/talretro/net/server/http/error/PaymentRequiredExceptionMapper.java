/*
 * Maps PaymentRequiredException to HTTP 402 with the "402" template. It also has a static helper
 * that sends the same status straight through the servlet request and response objects.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.net.server.ResponseWithTypedError;
import cz.talretro.util.PaymentRequiredException;

import java.io.IOException;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.ext.Provider;

@Provider
public class PaymentRequiredExceptionMapper extends AbstractErrorMapper<PaymentRequiredException> {

	@Override
	public int getStatusCode(final PaymentRequiredException exception, final Throwable realException, final boolean use4xxError) {
		// 402 is returned whatever use4xxError is.
		return HttpServletResponse.SC_PAYMENT_REQUIRED;
	}

	@Override
	public String getTemplate(final PaymentRequiredException exception, final Throwable realException) {
		return "402";
	}

	@Override
	public String getMessage(final PaymentRequiredException exception, final Throwable realException, final Locale locale) {
		// The inherited message comes first. Only a null result falls back to the
		// "notEnabledByLicense" bundle entry, so an empty string is kept as it is.
		String message = super.getMessage(exception, realException, locale);
		if (message == null) {
			message = this.getBundle(locale).getMessage("notEnabledByLicense", "Funkce není povolena v licenci.");
		}
		return message;
	}
	
	
	/**
	 * Odešle chybovou odpověď 402 se zadanou zprávou přímo v jetty.
	 * 
	 * @param request
	 *            požadavek, na který se odpovídá
	 * @param response
	 *            odpověď v jetty
	 * @param message
	 *            text chyby
	 * @throws IOException
	 */
	public static void sendErrorInJetty(final HttpServletRequest request, final HttpServletResponse response, final String message) throws IOException {
		// The message goes into the wrapper, and sendError is called on the wrapper instead of on
		// the raw response.
		final ResponseWithTypedError myResponse = new ResponseWithTypedError(request, response, message);
		myResponse.sendError(HttpServletResponse.SC_PAYMENT_REQUIRED);
	}
}
