package cz.talretro.service;

import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.util.FlexiContainer;

import java.util.Locale;

/**
 * Business error whose text comes from the language bundle (key, Czech fallback, parameters for
 * '%p'), with an optional detail that the error mapper prints below the message.
 */
public class LangBundleableException extends WSBusinessException {

	private static final long serialVersionUID = -3021954735911428315L;

	private final String messageKey;
	private final String detailMessage;
	private final Object[] params;

	public LangBundleableException(String messageKey, String defaultMessage, String detailMessage, Object... params) {
		super(defaultMessage);
		this.messageKey = messageKey;
		this.detailMessage = detailMessage;
		this.params = params;
	}

	public String getDetailMessage() {
		return detailMessage;
	}

	/**
	 * The bundle text for the key in the JVM default locale; the fallback text when no
	 * CompanyManager (and so no bundle) is registered.
	 */
	@Override
	public String getLocalizedMessage() {
		CompanyManager cm = FlexiContainer.getMainComponentIfExists(CompanyManager.class);
		if (cm == null) {
			return getMessage();
		}
		return cm.getBundleAccessorUcto(Locale.getDefault()).getMessage(messageKey, getMessage(), params);
	}
}
