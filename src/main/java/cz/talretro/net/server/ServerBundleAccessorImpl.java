/*
 * Message accessor backed by the server properties bundle for one language, loaded through
 * MyResourceBundle without default-locale fallback. Dialog and label titles use fixed key
 * prefixes, and message lookups return the caller's default when the key is missing.
 */
package cz.talretro.net.server;

import cz.talretro.api.BundleAccessor;
import cz.talretro.util.WSUtils;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public final class ServerBundleAccessorImpl implements BundleAccessor {
    private final ResourceBundle messages;

    /**
     * implementace přístupu k {@link ResourceBundle}
     *
     * @param langCode kód jazyka
     */
    public ServerBundleAccessorImpl(String langCode) {
        messages = MyResourceBundle.get("talretro_server", new Locale(langCode));
    }

    /**
     * Always throws UnsupportedOperationException.
     */
    @Override
    public String getActionTitle(final String key) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getDialogTitle(final String key) {
        // A missing key throws MissingResourceException from ResourceBundle.getString.
        return messages.getString("duplicate.dialog." + key);
    }

    public String getLabelDescription(final String key) {
        return null;
    }

    @Override
    public String getLabelTitle(final String key) {
        return WSUtils.getString(messages, "duplicate.label." + key);
    }

    @Override
    public String getMessage(String itemName, String defaultMessage) {
        String msg;
        try {
            msg = messages.getString(itemName);
        } catch (MissingResourceException e) {
            msg = defaultMessage;
        }
        return msg;
    }

    @Override
    public String getMessage(String itemName, String defaultMessage, Object... params) {
        String msg;
        try {
            msg = messages.getString(itemName);
        } catch (MissingResourceException e) {
            msg = defaultMessage;
        }
        // String.format also runs on the default, so both texts use format specifiers: a default
        // of "%d rows" with 3 gives "3 rows".
        return String.format(msg, params);
    }
}
