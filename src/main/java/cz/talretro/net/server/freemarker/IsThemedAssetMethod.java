package cz.talretro.net.server.freemarker;

import cz.talretro.net.server.DatabaseManagerFactory;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.net.URL;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

public class IsThemedAssetMethod implements TemplateMethodModel {

    private static final ConcurrentMap<String, Boolean> CACHE = new ConcurrentHashMap<>();

    @Override
    @SuppressWarnings("rawtypes")
    public Object exec(List arguments) throws TemplateModelException {
        if (arguments.size() != 1) {
            throw new TemplateModelException("IsThemedAssetMethod requires one argument");
        }

        final String theme;
        // Multi-instance servers take the theme from the instance variables. Others take it from
        // the web configuration.
        if (DatabaseManagerFactory.instance().getServerConfiguration().isMultiInstance()) {
            theme = DatabaseManagerFactory.instance().getVariables().getWebTheme();
        } else {
            theme = DatabaseManagerFactory.instance().getServerConfiguration().getWebConf().getTheme();
        }
        // Without a theme there is no themed variant, so this returns before reading or filling
        // the cache.
        if (theme == null || theme.isEmpty()) {
            return false;
        }

        String path = arguments.get(0).toString();
        // Results are keyed by the theme together with the raw argument.
        String key = theme + '\u0000' + path;
        if (CACHE.containsKey(key)) {
            return CACHE.get(key);
        }

        // The theme is inserted before the last dot. For example, "css/app.css" with theme "dark"
        // is looked up as "/static-html/css/app-dark.css". A path without a dot is looked up
        // unchanged.
        String realPath = "/static-html/" + (path.startsWith("/") ? path.substring(1): path);
        int lastDot = realPath.lastIndexOf(".");
        if (lastDot >= 0) {
            realPath = realPath.substring(0, lastDot) + "-" + theme + realPath.substring(lastDot);
        }

        URL resourceUrl = IsThemedAssetMethod.class.getResource(realPath);
        boolean result = resourceUrl != null;

        CACHE.put(key, result);
        return result;
    }

}
