/*
 * Base runtime exception whose final getLocalizedMessage uses the CompanyManager bundle for the
 * JVM default locale when that component exists, and falls back to plain getMessage otherwise.
 */
package cz.talretro.net.server.http.error;

import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.util.FlexiContainer;

import java.util.Locale;

public abstract class AbstractLocalizedException extends RuntimeException implements LocalizedException {

	private static final long serialVersionUID = -2834095853285265602L;

	@Override
	public final String getLocalizedMessage() {
		CompanyManager cm = FlexiContainer.getMainComponentIfExists(CompanyManager.class);
		return cm != null ? getLocalizedMessage(cm.getBundleAccessorUcto(Locale.getDefault())) : getMessage();
	}	

}
