/*
 * Template method that gets a map of property descriptors, the object being rendered, a list of
 * property names and an optional RestActionHelper, and returns true once any listed property
 * passes test. The base test needs the descriptor to be shown to the user, the property to have a
 * value on the rendered bean, and the edit info to mark it visible. exec and the helpers are
 * final, so subclasses change only test. hasValue and isPersistent read properties from a
 * BeanModel wrapper and give fixed answers for any other object.
 */
package cz.talretro.net.server.freemarker;

import cz.talretro.api.EditInfo;
import cz.talretro.api.PropertyDescriptorDeveloper;
import cz.talretro.net.server.action.RestActionHelper;
import cz.talretro.service.WSBusinessException;

import freemarker.ext.beans.BeanModel;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.utility.DeepUnwrap;

import java.util.List;
import java.util.Map;

public class CanShowAtLeastOneMethod implements TemplateMethodModelEx {

	public final Object exec(List arguments) throws TemplateModelException {
		// Exactly three or four arguments are allowed; without the fourth the helper stays null,
		// and getEditInfo then returns EditInfo.EMPTY.
		if (arguments.size() != 3 && arguments.size() != 4) {
			throw new TemplateModelException(getClass().getSimpleName()
					+ " requires 3 or 4 arguments");
		}

		final Map<String, PropertyDescriptorDeveloper> descriptorsMap = (Map<String, PropertyDescriptorDeveloper>) DeepUnwrap
				.permissiveUnwrap((TemplateModel) arguments.get(0));
		// Kept wrapped on purpose: hasValue, isPersistent and getEditInfo all look for a BeanModel
		// to read properties from.
		final Object objectToRender = arguments.get(1);

		final List<String> testedProps = (List<String>) DeepUnwrap
				.permissiveUnwrap((TemplateModel) arguments.get(2));

		RestActionHelper helper = null;
		if (arguments.size() >= 4) {
			helper = (RestActionHelper) DeepUnwrap
					.permissiveUnwrap((TemplateModel) arguments.get(3));
		}

		boolean result = false;

		// Names missing from the descriptor map are skipped and an empty list yields false; the
		// loop stops at the first property that passes test.
		for (final String prop : testedProps) {
			final PropertyDescriptorDeveloper pd = descriptorsMap.get(prop);
			if (pd != null && test(pd, helper, objectToRender)) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Vrati true, jestlize object neni instanci BeanModel
	 */
	protected final boolean hasValue(Object o, String propertyName) {
		try {
			if (!(o instanceof BeanModel)) {
				return true;
			}

			final Object value = DeepUnwrap
					.permissiveUnwrap(((BeanModel) o).get(propertyName));
			// An empty string counts as not filled.
			if (value instanceof String) {
				final String s = (String) value;
				return !s.isEmpty();
			} else if (value instanceof Number) {
				// Pokud se atribut jmenuje platiOd, vzdy ho chci pokladat
				// za vyplneny ...
				// Za vyplnené pokladáme aj sumCelkem, a sumCelkemMen
				if ("platiOd".equals(propertyName)
						|| "sumCelkem".equals(propertyName)
						|| "sumCelkemMen".equals(propertyName)) {
					return true;
				}
				// Zero counts as empty; fractional values such as 0.5 count as filled.
				double doubleValue = ((Number) value).doubleValue();
				return doubleValue != 0;
			} else {
				// Any other type counts as filled whenever it is non-null, so a Boolean false
				// still counts as filled.
				return value != null;
			}
		} catch (TemplateModelException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * An object counts as persistent only when its bean has an Integer id other than -1; a
	 * non-bean object, a missing id or an id of another type counts as not persistent.
	 */
	protected final boolean isPersistent(Object o) {
		try {
			if (!(o instanceof BeanModel)) {
				return false;
			}
			Object id = DeepUnwrap.permissiveUnwrap(((BeanModel) o).get("id"));
			if (!(id instanceof Integer)) {
				return false;
			} else {
				// For example, id 42 gives true and id -1 gives false.
				return ((Integer) id).intValue() != -1;
			}
		} catch (TemplateModelException e) {
			throw new RuntimeException(e);
		}
	}

	protected final EditInfo getEditInfo(PropertyDescriptorDeveloper pd,
			RestActionHelper helper, Object o) throws TemplateModelException {
		// Without a helper or a bean there is no per-object edit info, so the visibility check
		// falls back to EditInfo.EMPTY.
		if (helper != null && o instanceof BeanModel) {
			try {
				final Object valueObject = DeepUnwrap
						.permissiveUnwrap((BeanModel) o);
				return helper
						.getEditInfo(valueObject, pd.getPropertyName());
			} catch (WSBusinessException ex) {
				throw new TemplateModelException(ex);
			}
		}
		return EditInfo.EMPTY;
	}

	protected boolean test(PropertyDescriptorDeveloper pd,
			RestActionHelper helper, Object objectToRender)
			throws TemplateModelException {
		// The original property name, when it is set, is the one read on the bean; otherwise the
		// descriptor's own name is used.
		final String propertyName = pd.getOriginalPropertyName() != null ? pd
				.getOriginalPropertyName() : pd.getPropertyName();

		// The && chain short-circuits, so the helper is asked for edit info only for properties
		// that are shown and filled.
		return pd.getShowToUser()
				&& hasValue(objectToRender, propertyName)
				&& getEditInfo(pd, helper, objectToRender).getVisible();
	}

}
