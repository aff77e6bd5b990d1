/*
 * Static lookup through one shared properties-only Control: a missing locale can still resolve to
 * the base bundle, but never to the JVM default locale.
 */
package cz.talretro.net.server;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

// Načítá jen properties soubory, bez fallbacku na výchozí locale.
public final class MyResourceBundle {

    private MyResourceBundle() {
    }

    private static final ResourceBundle.Control CONTROL = ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    public static ResourceBundle get(String baseName, Locale locale) {
        return PropertyResourceBundle.getBundle(baseName, locale, CONTROL);
    }
}
