/*
 * Lets FreeMarker templates look up localized text: the first template argument is a message key,
 * which is resolved in the talretro_server bundle for the locale given to the constructor.
 */
package cz.talretro.net.server.freemarker;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class MsgMethod implements TemplateMethodModel {

    private ResourceBundle messages;

	public MsgMethod(Locale locale) {
		messages = PropertyResourceBundle.getBundle("talretro_server", locale);
	}

	public Object exec(List arguments) throws TemplateModelException {
		if (arguments.size() < 1) throw new TemplateModelException("LangMethod requires at least one argument");
		String msg = arguments.get(0).toString();
		// Extra arguments are ignored, and a key absent from the bundle makes getString throw
		// MissingResourceException.
		return messages.getString(msg);
	}

}
