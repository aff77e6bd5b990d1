/*
 * Looks up localized texts for templates by group and name. exec reads the group, the name and an
 * optional default, and translate resolves the text. Names with the "!!!" prefix are returned as
 * literal text. Otherwise the text comes from the company context captured at construction or,
 * without one, from CompanyManager by language, and a missing text yields the default.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.CompanyContext;
import cz.talretro.api.UserContext;
import cz.talretro.net.server.services.CompanyManager;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LangMethod implements TemplateMethodModel {

    private static final Logger LOG = LoggerFactory.getLogger(LangMethod.class);

    /**
     * For example, "!!!Total" is shown as "Total" without any lookup.
     */
    public static final String LOCALIZED_PREFIX = "!!!";

    private Locale locale;
    private UserContext userContext;
    /**
     * Taken from the user context once in the constructor. It stays null when no user context is
     * given, which sends lookups to CompanyManager.
     */
    private CompanyContext companyContext;

    public LangMethod(UserContext userContext, Locale locale) {
        this.userContext = userContext;
        this.locale = locale;
        if (userContext != null) {
            this.companyContext = userContext.getCompanyContext();
        }
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        if (arguments.size() < 2) {
            throw new TemplateModelException("LangMethod requires two arguments (and support 3)");
        }
        String group = arguments.get(0).toString();
        String name = arguments.get(1).toString();
        // Without a third argument the name itself is the default.
        String defaultValue = arguments.size() < 3 ? name : arguments.get(2).toString();

        return translate(group, name, defaultValue);
    }

    public String translate(String group, String name, String defaultValue) {
        if (LOG.isTraceEnabled()) {
            LOG.trace(String.format("translate(%s, %s, %s)", group, name, defaultValue));
        }
        // pomocna konvence k lokalizaci "natvrdo"
        if (name.startsWith(LOCALIZED_PREFIX)) {
            return name.substring(LOCALIZED_PREFIX.length());
        }

        String m = null;
        if (companyContext == null) {
            // The locale's language code picks the text set, or the JVM default locale's when no
            // locale was given.
            m = CompanyManager.instance().getText(locale != null ? locale.getLanguage() : Locale.getDefault().getLanguage(), group, name);
        } else {
            m = companyContext.getLang(userContext, group, name);
        }
        if (m == null) {
            return defaultValue;
        }
        return m;
    }

}
