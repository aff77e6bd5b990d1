/*
 * Resolves server variables by name for one security context. Each public method turns the name
 * into a ServerVariables constant and hands visibility and editability checks to the
 * VariableProvider. A value is read from the central server database, fetched through
 * DatabaseManagerFactory, only after the visibility check passes.
 */
package cz.talretro.net.server;

import cz.talretro.net.connector.ServerVariables;

import java.lang.reflect.Constructor;

import javax.ws.rs.core.SecurityContext;

public class ServerVariableAccessorImpl implements ServerVariableAccessor{

	private VariableProvider variableProvider;
	private final SecurityContext securityContext;


	public ServerVariableAccessorImpl(VariableProvider variableProvider,SecurityContext securityContext) {
		super();
		this.variableProvider = variableProvider;
		this.securityContext = securityContext;
	}

	@Override
	public boolean getVariableVisible(String name) {
		// Enum.valueOf throws IllegalArgumentException for an unknown name and
		// NullPointerException for null, in all three public methods.
		return getVariableVisible(ServerVariables.valueOf(name));
	}

	private boolean getVariableVisible(ServerVariables var) {
		return variableProvider.getVariableVisible(securityContext,var);
	}

	@Override
	public boolean getVariableEditable(String name) {
		return getVariableEditable(ServerVariables.valueOf(name));
	}

	private boolean getVariableEditable(ServerVariables var) {
		return variableProvider.getVariableEditable(securityContext,var);
	}

	@Override
	public Object getVariableValue(String name) {
		return getVariableValue(ServerVariables.valueOf(name));
	}

	private Object getVariableValue(ServerVariables var) {
		try {
			// A hidden variable yields null rather than its default value.
			if (!getVariableVisible(var)) {
				return null;
			}
			String value = DatabaseManagerFactory.instance().getCentralServerDatabase().readDbSetting(var);
			if (value == null || value.isEmpty()) {
				return var.getDefaultValue();
			} else {
				// The variable's type must have a public constructor taking one String; for
				// example, an Integer-typed variable stored as "30" yields Integer 30.
				Constructor c = var.getType().getConstructor(String.class);
				return c.newInstance(value);
			}

		} catch (Exception ex) {
			// Any failure, such as a missing constructor or unparsable text, reaches the caller as
			// an unchecked RuntimeException wrapping the cause.
			throw new RuntimeException(ex);
		}
	}

}
