/*
 * Translates menu item names for templates. A name found in the static table is replaced by its
 * localization key and looked up in the group the caller gave, which is "formsInfo" when called
 * from a template. Any other name is looked up in "labels", whatever group was given. LangMethod
 * does the lookup itself, including the "!!!" prefix and the fallback to a default.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.UserContext;

import freemarker.template.TemplateModelException;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class LangMenuMethod extends LangMethod {

    /**
     * Filled once by the static block and only read afterwards. Keys are menu item names and
     * values are the localization keys used in their place.
     */
    private static final Map<String, String> L10N_STR_BY_MENU_ITEM = new HashMap<>();

    static {
        L10N_STR_BY_MENU_ITEM.put("majetek", "majetek000");
        L10N_STR_BY_MENU_ITEM.put("nakup", "nakup000");
        L10N_STR_BY_MENU_ITEM.put("nakup_typ", "nakupTypy");
        L10N_STR_BY_MENU_ITEM.put("nakup_rada", "nakupRady");
        L10N_STR_BY_MENU_ITEM.put("nastroje", "nastav000");
        L10N_STR_BY_MENU_ITEM.put("ciselniky", "nCiselniky");
        L10N_STR_BY_MENU_ITEM.put("penize", "penize000");
        L10N_STR_BY_MENU_ITEM.put("penize_rada", "penizeRady");
        L10N_STR_BY_MENU_ITEM.put("penize_typ", "penizeTypy");
        L10N_STR_BY_MENU_ITEM.put("prodej", "prodej000");
        L10N_STR_BY_MENU_ITEM.put("prodej_rada", "prodejRady");
        L10N_STR_BY_MENU_ITEM.put("prodej_typ", "prodejTypy");
        L10N_STR_BY_MENU_ITEM.put("ucetnictvi", "ucetnictvi000");
        L10N_STR_BY_MENU_ITEM.put("ucetnictvi_typ", "ucetnictviTypy");
        L10N_STR_BY_MENU_ITEM.put("ucetnictvi_rada", "ucetnictviRady");
        L10N_STR_BY_MENU_ITEM.put("intrastat", "servIntr");
        L10N_STR_BY_MENU_ITEM.put("zbozi", "zbozi000");
        L10N_STR_BY_MENU_ITEM.put("obchPartneri", "partneri000");
        L10N_STR_BY_MENU_ITEM.put("dashboard", "dashboard000");
    }

    public LangMenuMethod(UserContext userContext, Locale locale) {
        super(userContext, locale);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public Object exec(List arguments) throws TemplateModelException {
        if (arguments.size() < 1) {
            throw new TemplateModelException("LangMenuMethod requires one argument");
        }

        String name = arguments.get(0).toString();
        // The name doubles as the default, so an untranslated item shows its own name. Extra
        // arguments are ignored.
        return translate("formsInfo", name, name);
    }

    @Override
    public String translate(String group, String name, String defaultValue) {
        // This overrides LangMethod.translate, so every caller holding this object gets the same
        // remapping, including a LocalizeTextMethod given one: "nakup" becomes key "nakup000" in
        // the given group, while "foo" is read from "labels".
        if (L10N_STR_BY_MENU_ITEM.containsKey(name)) {
            return super.translate(group, L10N_STR_BY_MENU_ITEM.get(name), defaultValue);
        } else {
            return super.translate("labels", name, defaultValue);
        }
    }

}
