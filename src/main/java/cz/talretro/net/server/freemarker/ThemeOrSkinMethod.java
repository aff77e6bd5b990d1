/*
 * Resolves a static asset path that depends on the site's look. The "%%%" placeholder in the path
 * is filled first with the configured theme and then with the given skin, and the first variant
 * found as a resource under /static-html wins. Existence checks are cached.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.net.server.DatabaseManagerFactory;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class ThemeOrSkinMethod implements TemplateMethodModel {

    /**
     * Keyed by the full resource path, shared by all instances and never cleared, so a path's
     * answer is fixed after its first check.
     */
    private static final ConcurrentMap<String, Boolean> CACHE = new ConcurrentHashMap<>();

    private static String tryPath(String path, String themeOrSkin) {
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        path = path.replace("%%%", themeOrSkin);
        String realPath = "/static-html" + path;

        Boolean existsFromCache = CACHE.get(realPath);
        if (existsFromCache != null) {
            // The returned path keeps its added leading slash but not the /static-html prefix;
            // null means no such resource exists.
            return existsFromCache.booleanValue() ? path: null;
        }

        URL resourceUrl = ThemeOrSkinMethod.class.getResource(realPath);
        boolean exists = resourceUrl != null;

        CACHE.put(realPath, exists ? Boolean.TRUE : Boolean.FALSE);
        return exists ? path : null;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Object exec(List arguments) throws TemplateModelException {
        if (arguments.size() != 2) {
            throw new TemplateModelException("ThemeOrSkinMethod requires 2 arguments");
        }

        String path = arguments.get(0).toString();
        String skin = arguments.get(1).toString();

        String theme;
        if (DatabaseManagerFactory.instance().getServerConfiguration().isMultiInstance()) {
            theme = DatabaseManagerFactory.instance().getVariables().getWebTheme();
        } else {
            theme = DatabaseManagerFactory.instance().getServerConfiguration().getWebConf().getTheme();
        }
        // For example, "css/%%%/main.css" with theme "dark" and skin "blue" gives
        // "/css/dark/main.css" if that exists, else "/css/blue/main.css", else null.
        if (theme != null && !theme.isEmpty()) {
            String result = tryPath(path, theme);
            if (result != null) {
                return result;
            }
        }
        return tryPath(path, skin);
    }

}
