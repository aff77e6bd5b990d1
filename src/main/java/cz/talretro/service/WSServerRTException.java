package cz.talretro.service;

import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.util.FlexiContainer;

import java.util.Locale;

/**
 * Unchecked server failure. The message is often a bundle key (e.g. "zalohovatDBNenalezenPgDump"),
 * which getLocalizedMessage() translates when a bundle is available.
 */
public class WSServerRTException extends RuntimeException {

	private static final long serialVersionUID = 3640153815187296315L;

	public WSServerRTException(String message) {
		super(message);
	}

	public WSServerRTException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * The bundle text for the message used as a key, the message itself when the bundle has no
	 * such key or no CompanyManager is registered.
	 */
	@Override
	public String getLocalizedMessage() {
		final String message = getMessage();
		if (message == null) {
			return null;
		}
		CompanyManager cm = FlexiContainer.getMainComponentIfExists(CompanyManager.class);
		if (cm == null) {
			return message;
		}
		return cm.getBundleAccessorUcto(Locale.getDefault()).getMessage(message, message);
	}
}
