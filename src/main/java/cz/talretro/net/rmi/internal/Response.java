package cz.talretro.net.rmi.internal;

import java.io.Serializable;
import java.rmi.RemoteException;

/**
 * Answer to a mini-RMI request: the returned value, or the exception the call ended with.
 */
public class Response implements Serializable {
	private static final long serialVersionUID = 1L;

	public final Object returnValue;

	public final RemoteException exception;

	public Response(Object returnValue, RemoteException exception) {
		this.returnValue = returnValue;
		this.exception = exception;
	}
}
