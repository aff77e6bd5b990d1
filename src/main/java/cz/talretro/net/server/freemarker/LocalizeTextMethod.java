/*
 * Gives templates a translator bound to one text group. exec takes a text key and an optional
 * default text and passes both, with the fixed group, to the wrapped LangMethod's translate.
 */
package cz.talretro.net.server.freemarker;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class LocalizeTextMethod implements TemplateMethodModel {

    private final String groupId;

    private final LangMethod langMethod;

    public LocalizeTextMethod(String groupId, LangMethod langMethod) {
        // Every lookup uses the group, so it is required. StringUtils.isEmpty rejects both null
        // and an empty string.
        if (StringUtils.isEmpty(groupId)) {
            throw new IllegalArgumentException("groupId is empty");
        }
        if (langMethod == null) {
            throw new NullPointerException("langMethod is null");
        }

        this.groupId = groupId;
        this.langMethod = langMethod;
    }

    @SuppressWarnings({ "rawtypes" })
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        if (arguments.size() < 1) {
            throw new TemplateModelException(LocalizeTextMethod.class.getSimpleName() + " requires at least one argument (text key) and optionally second (default text)");
        }

        String textKey = arguments.get(0).toString();
        // With only the key given, the key is also the fallback text.
        String defaultText = arguments.size() < 2 ? textKey : arguments.get(1).toString();

        return langMethod.translate(groupId, textKey, defaultText);
    }

}
