/*
 * Maps every AbstractLocalizedException through the shared error flow: the message comes from the
 * exception's own bundle lookup in the request locale, and the status and template come from the
 * exception itself.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.net.server.services.CompanyManager;

import java.util.Locale;

import javax.ws.rs.ext.Provider;

@Provider
public class AbstractLocalizedExceptionMapper extends AbstractErrorMapper<AbstractLocalizedException> {

	@Override
	public String getMessage(AbstractLocalizedException ex, Throwable cause, Locale locale) {
		return ex.getLocalizedMessage(CompanyManager.instance().getBundleAccessorUcto(locale));
	}

	@Override
	public int getStatusCode(AbstractLocalizedException ex, Throwable cause, boolean propazeniChyby) {
		// propazeniChyby is ignored here, so no-http-errors does not change the code.
		return ex.getResponseStatus().getStatusCode();
	}

	@Override
	public String getTemplate(AbstractLocalizedException ex, Throwable cause) {
		return ex.getResponseTemplate();
	}

}
