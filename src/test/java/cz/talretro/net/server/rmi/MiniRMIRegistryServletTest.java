/*
 * Tests the mini-RMI endpoint of a running server in two ways: through the client's Naming lookup
 * and a TalreTroConnector proxy, and by POSTing a Java-serialized MethodCall to /mini-rmi/<object>
 * and deserializing the Response. Errors of a call arrive inside a 200 Response as its exception,
 * while a request without an object name gets 400. The tests cover login information, unbound
 * names, unknown methods, and classes the server refuses to deserialize.
 */
package cz.talretro.net.server.rmi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.client.KonektorAuthenticator;
import cz.talretro.net.connector.AuthInformation;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.connector.TalreTroConnector;
import cz.talretro.net.rmi.Naming;
import cz.talretro.net.rmi.internal.MethodCall;
import cz.talretro.net.rmi.internal.Response;
import cz.talretro.net.server.ServerProcess;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscovery;
import cz.talretro.net.server.brotherdiscovery.ConnectorImpl;
import cz.talretro.service.WSNotAuthorizedException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.rmi.RemoteException;

import org.junit.jupiter.api.Test;

/**
 * The desktop client's API over mini-RMI, through the project's own client (Naming, ConnectorImpl)
 * and as raw calls.
 */
class MiniRMIRegistryServletTest {

	/**
	 * One HttpClient is shared by all raw calls.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void theDesktopClientLooksUpTheConnectorAndAsksHowToLogIn() throws Exception {
		ServerProcess server = ServerProcess.get();
		// Naming.lookup returns a TalreTroConnector whose calls go to the server's own port.
		TalreTroConnector connector = Naming.lookup(new ConnectorImpl(), "127.0.0.1", Integer.toString(server.port), TalreTroConnector.class, 10);

		AuthInformation global = connector.getAuthGlobalInformation();
		// This server reports password login on and OTP off.
		assertTrue(global.usePassword);
		assertFalse(global.useOTP);
		// an unknown user gets no login information
		assertNull(connector.getAuthInformation("t4-nobody"));
		// without a user name (the client/server mode) the server-wide information is given
		assertTrue(connector.getAuthInformation(null).usePassword);
		// the exception of the remote method reaches the caller as itself
		assertThrows(WSNotAuthorizedException.class, () -> connector.authentificateUser(new KonektorAuthenticator("t4-nobody", "wrong")));
	}

	@Test
	void unboundObjectsUnknownMethodsAndServerAuthenticatorsAreRefused() throws Exception {
		ServerProcess server = ServerProcess.get();

		// BrotherDiscovery is bound only in the cloud (cluster membership is not licensed here)
		RemoteException unbound = assertThrows(RemoteException.class,
				() -> Naming.lookup(new ConnectorImpl(), "127.0.0.1", Integer.toString(server.port), BrotherDiscovery.class, 10));
		// The lookup fails with the registry's own message for an unbound name.
		assertEquals("Object of name 'BrotherDiscovery' not bound in registry", unbound.getMessage());

		// An unknown method is still answered with 200: the Response carries no return value and
		// an exception naming the method and its argument types.
		Response unknown = call(server, "TalreTroConnector", new MethodCall("t4NoSuchMethod", new String[] { "java.lang.String" }, new Object[] { "x" }));
		assertNull(unknown.returnValue);
		assertEquals("Remote object does not have a method 't4NoSuchMethod' or bad arguments types: [java.lang.String]", unknown.exception.getMessage());

		// a server-side authenticator (already authenticated) may not come from a client
		Response forged = call(server, "TalreTroConnector", new MethodCall("findUserInfos", new String[] { "cz.talretro.net.connector.Authenticator" },
				new Object[] { new ServerAuthenticator() }));
		// The server refuses to deserialize the argument's class and reports the
		// InvalidClassException in the Response's exception message.
		assertTrue(forged.exception.getMessage().startsWith("Invalid RMI call data class: java.io.InvalidClassException"), forged.exception.getMessage());
		// and a call carries only the API's own classes and plain Java values
		Response foreign = call(server, "TalreTroConnector", new MethodCall("findUserInfo", new String[] { "java.lang.String", "cz.talretro.net.connector.Authenticator" },
				new Object[] { "x", new java.awt.Point(1, 2) }));
		// The Point is refused by the same class check, not reported as a wrong argument type.
		assertTrue(foreign.exception.getMessage().startsWith("Invalid RMI call data class: java.io.InvalidClassException"), foreign.exception.getMessage());

		// a call must name the object
		assertEquals(400, post(server, "", new byte[0]).statusCode());
	}

	/**
	 * Serializes the call with Java serialization, POSTs it, requires 200 with Content-Type
	 * application/talretro-rmi, and reads one Response object back.
	 */
	private static Response call(ServerProcess server, String object, MethodCall call) throws Exception {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(body)) {
			out.writeObject(call);
		}
		HttpResponse<byte[]> response = post(server, object, body.toByteArray());
		assertEquals(200, response.statusCode());
		assertEquals("application/talretro-rmi", response.headers().firstValue("Content-Type").orElse(null));
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(response.body()))) {
			return (Response) in.readObject();
		}
	}

	private static HttpResponse<byte[]> post(ServerProcess server, String object, byte[] body) throws Exception {
		// The object name is appended to /mini-rmi/ as it stands, so an empty name posts to the
		// bare /mini-rmi/ path.
		return HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/mini-rmi/" + object)).POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
	}
}
