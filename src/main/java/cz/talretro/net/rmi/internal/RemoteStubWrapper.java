package cz.talretro.net.rmi.internal;

import java.io.Serializable;

/**
 * Stands in a mini-RMI response for a remote object: the client makes a stub of the interface
 * stubClassName that calls the facade facadeName on the same server.
 */
public class RemoteStubWrapper implements Serializable {
	private static final long serialVersionUID = 1L;

	public final String facadeName;

	public final String stubClassName;

	public RemoteStubWrapper(String facadeName, String stubClassName) {
		this.facadeName = facadeName;
		this.stubClassName = stubClassName;
	}
}
