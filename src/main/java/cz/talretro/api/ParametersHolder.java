package cz.talretro.api;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Parameters of an evidence call, one instance per parameters class. A class that was not added
 * is created with its defaults on first access.
 */
public class ParametersHolder implements Serializable {

	private static final long serialVersionUID = 1L;

	private final Map<Class<? extends Parameters>, Parameters> parameters = new LinkedHashMap<Class<? extends Parameters>, Parameters>();

	public ParametersHolder() {
	}

	public ParametersHolder(Parameters... parameters) {
		if (parameters != null) {
			for (Parameters p : parameters) {
				addParameter(p);
			}
		}
	}

	/**
	 * Adds the parameters, replacing those of the same class.
	 */
	public void addParameter(Parameters parameter) {
		if (parameter != null) {
			parameters.put(parameter.getClass(), parameter);
		}
	}

	/**
	 * @return the parameters of the class; created with defaults and kept when missing
	 */
	public <T extends Parameters> T getParameter(Class<T> clazz) {
		Parameters p = parameters.get(clazz);
		if (p == null) {
			try {
				p = clazz.getDeclaredConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create parameters " + clazz.getName(), e);
			}
			parameters.put(clazz, p);
		}
		return clazz.cast(p);
	}

	/**
	 * @return true when parameters of the class were added or already asked for
	 */
	public boolean hasParameter(Class<? extends Parameters> clazz) {
		return parameters.containsKey(clazz);
	}

	@Override
	public String toString() {
		return "ParametersHolder" + parameters.values();
	}
}
