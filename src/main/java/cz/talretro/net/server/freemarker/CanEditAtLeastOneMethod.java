package cz.talretro.net.server.freemarker;

import cz.talretro.api.PropertyDescriptorDeveloper;
import cz.talretro.net.server.action.RestActionHelper;

import freemarker.template.TemplateModelException;

/**
 * Flag říká, zda uživatel může editovat alespoň jeden údaj ve skupině atributů.
 * 
 *
 */

public class CanEditAtLeastOneMethod extends CanShowAtLeastOneMethod {
	@Override
	protected boolean test(PropertyDescriptorDeveloper pd,
			RestActionHelper helper, Object objectToRender)
			throws TemplateModelException {
		// A stored record needs overwrite rights; a new one (id missing or -1) only needs write
		// rights.
		if (isPersistent(objectToRender)) {
			return pd.getIsOverWritable();
		} else {
			return pd.getIsWritable();
		}
	}
}
