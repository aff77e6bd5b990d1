package cz.talretro.net.server.freemarker;

import cz.talretro.net.server.services.writers.DeviceType;
import cz.talretro.net.server.services.writers.FreemarkerTemplateProvider;

import java.util.List;

import freemarker.template.TemplateMethodModel;
import freemarker.template.TemplateModelException;

/**
 * resolveTemplate(path[, deviceType]): the template file for the path (e.g. "x" gives "x.ftl",
 * with device type mobile "x-mobile.ftl" if it exists), or nothing when there is no such template.
 */
public class ResolveTemplateMethod implements TemplateMethodModel {

	@Override
	@SuppressWarnings("rawtypes")
	public Object exec(List arguments) throws TemplateModelException {
		if (arguments.size() < 1 || arguments.size() > 2) {
			throw new TemplateModelException("ResolveTemplateMethod requires one or two arguments");
		}
		String path = arguments.get(0).toString();
		DeviceType type = null;
		if (arguments.size() == 2 && arguments.get(1) != null && !arguments.get(1).toString().isEmpty()) {
			try {
				type = DeviceType.valueOf(arguments.get(1).toString());
			} catch (IllegalArgumentException e) {
				throw new TemplateModelException("Unknown device type: " + arguments.get(1));
			}
		}
		return FreemarkerTemplateProvider.resolveTemplate(path, type);
	}
}
