/*
 * Template method that unwraps its first argument to a Calendar and returns the Date of that
 * calendar, passing a null value through as null.
 */
package cz.talretro.net.server.freemarker;

import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.Calendar;
import java.util.List;

/**
 * Should use DeepUnwrap to get object from TemplateModel to manage calendar ->
 * date transformation
 * 
 *
 */
public class AsDateMethod implements TemplateMethodModelEx {
	public Object exec(final List arguments) throws TemplateModelException {
		if (arguments.size() < 1) {
			throw new TemplateModelException(
					"AsDateMethod requires at least one argument");
		}

		// Only the first argument is read and any further arguments are ignored; the unwrapped
		// value is cast straight to Calendar.
		final Calendar cal = (Calendar) DeepUnwrap.permissiveUnwrap((TemplateModel) arguments
				.get(0));
		// A null unwrapped value yields null, so the template gets no date rather than an error.
		if (null == cal) {
			return null;
		}
		return cal.getTime();
	}

}
