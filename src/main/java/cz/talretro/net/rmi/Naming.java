package cz.talretro.net.rmi;

import cz.talretro.net.rmi.internal.Response;

import java.rmi.RemoteException;

/**
 * Finds remote objects served by a mini-RMI servlet ({@code /mini-rmi/<name>}) and returns stubs
 * of their interfaces. The name of an object is the simple name of its interface.
 */
public final class Naming {

	private static final String MINI_RMI_PATH = "/mini-rmi/";

	private Naming() {
	}

	/**
	 * Asks the server for the object and returns a stub that calls it.
	 *
	 * @param timeoutSeconds how long the lookup and each later call wait for the answer
	 * @throws RemoteException when the server cannot be reached or does not serve the object
	 */
	@SuppressWarnings("unchecked")
	public static <T> T lookup(Connector connector, String host, String port, Class<T> iface, int timeoutSeconds)
			throws RemoteException {
		String remoteUrl = "http://" + host + ":" + port + MINI_RMI_PATH;
		String name = iface.getSimpleName();
		String objectUrl = remoteUrl + name;
		try {
			Response response = RemoteStub.readResponse(objectUrl,
					RemoteStub.post(connector, objectUrl, RemoteStub.serialize(name)), timeoutSeconds);
			if (response.exception != null) {
				throw response.exception;
			}
		} catch (RemoteException e) {
			throw e;
		} catch (java.io.IOException e) {
			throw new RemoteException("Lookup of " + objectUrl + " failed", e);
		}
		return (T) RemoteStub.createProxy(iface, new RemoteStub(connector, remoteUrl, objectUrl, timeoutSeconds));
	}

	/**
	 * A stub whose every call goes to all servers that the filler lists at that moment.
	 *
	 * @param timeoutSeconds how long a call waits for the answers
	 */
	@SuppressWarnings("unchecked")
	public static <T> T lookupMultiple(Connector connector, RemoteStubMultiple.FillUrls filler, Class<T> iface,
			int timeoutSeconds) throws RemoteException {
		return (T) RemoteStub.createProxy(iface, new RemoteStubMultiple(connector, filler, timeoutSeconds));
	}
}
