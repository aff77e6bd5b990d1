package cz.talretro.net.rmi.internal;

import java.io.Serializable;

/**
 * A method invocation sent over mini-RMI: the method name, the names of its parameter classes
 * (to find the overload) and the arguments.
 */
public class MethodCall implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String methodName;

	public final String[] paramClassNames;

	public final Object[] parameters;

	public MethodCall(String methodName, String[] paramClassNames, Object[] parameters) {
		this.methodName = methodName;
		this.paramClassNames = paramClassNames;
		this.parameters = parameters;
	}
}
