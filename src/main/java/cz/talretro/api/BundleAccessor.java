package cz.talretro.api;


/**
 * Localized texts of one language.
 */
public interface BundleAccessor {

	String getActionTitle(String key);

	String getDialogTitle(String key);

	String getLabelTitle(String key);

	/**
	 * @return the message for the key, or the default message when the key is unknown
	 */
	String getMessage(String itemName, String defaultMessage);

	/**
	 * Like {@link #getMessage(String, String)}; each "%p" in the message is replaced by the next parameter.
	 */
	String getMessage(String itemName, String defaultMessage, Object... params);
}
