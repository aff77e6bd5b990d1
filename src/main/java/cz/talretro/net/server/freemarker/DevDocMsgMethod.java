/*
 * Looks up tooltip text for an evidence attribute in the labels bundle. It tries the key
 * devdoc.evidence.property first, falls back to devdoc.property, and returns null when neither key
 * gives non-empty text.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.UserContext;

import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;

/**
 * 
 * Nadstavba nad {@link LangMethod} kvuli metode translate. Takhle
 * implementujeme tooltipy pro evidencni atributy.
 * 
 * 1) kluc "devdoc.evidence.atribut" 2) kluc "devdoc.atribut"
 * 
 */
public class DevDocMsgMethod extends LangMethod {

    public DevDocMsgMethod(UserContext uc, Locale locale) {
        super(uc, locale);
    }

    @Override
    public Object exec(final List arguments) throws TemplateModelException {
        // Two arguments are required, the evidence and then the property, and both are turned into
        // strings with toString.
        if (arguments.size() < 2) {
            throw new TemplateModelException("DevDocLangMethod requires at least one argument");
        }
        final String evidence = arguments.get(0).toString();
        final String property = arguments.get(1).toString();
        String key, msg;
        key = "devdoc." + evidence + "." + property;
        msg = translate("labels", key, null);
        // An empty translation is treated like a missing one, so the fallback key is tried; for
        // evidence faktura and property kod the keys are devdoc.faktura.kod and then devdoc.kod.
        if (msg != null && !msg.isEmpty()) {
            return msg;
        }

        key = "devdoc." + property;
        msg = translate("labels", key, null);
        if (msg != null && !msg.isEmpty()) {
            return msg;
        }

        return null;
    }
}
