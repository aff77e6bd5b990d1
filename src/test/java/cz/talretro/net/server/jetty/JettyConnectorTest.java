package cz.talretro.net.server.jetty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.server.ServerProcess;
import cz.talretro.util.CompressedBlockOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/**
 * The server port as the desktop client reaches it: the PostgreSQL tunnel (plain, deflated and
 * behind a PostgreSQL SSL request), HTTP and HTTPS on the same port.
 */
class JettyConnectorTest {

	@Test
	void theTunnelClosesAConnectionWithoutAValidSession() throws Exception {
		ServerProcess server = ServerProcess.get();

		// plain tunnel: the handshake is read, the unknown session refused, the connection closed
		try (Socket socket = connect(server)) {
			socket.getOutputStream().write(handshake("1.0-SNAPSHOT", server.port, "t4-plain", "t4-plain-session"));
			assertEquals(-1, socket.getInputStream().read());
		}
		assertRefused(server, "t4-plain", "t4-plain-session");

		// deflated tunnel: the magic, then the handshake in the client's compressed blocks
		try (Socket socket = connect(server)) {
			OutputStream out = socket.getOutputStream();
			out.write("DEFLATED".getBytes(StandardCharsets.US_ASCII));
			CompressedBlockOutputStream blocks = new CompressedBlockOutputStream(out, 4096);
			blocks.write(handshake("1.0-SNAPSHOT", server.port, "t4-deflated", "t4-deflated-session"));
			blocks.flush();
			assertEquals(-1, socket.getInputStream().read());
		}
		assertRefused(server, "t4-deflated", "t4-deflated-session");

		// a PostgreSQL SSL request is answered 'S', then the tunnel runs inside TLS
		try (Socket socket = connect(server)) {
			socket.getOutputStream().write(new byte[] { 0, 0, 0, 8, 4, -46, 22, 47 });
			assertEquals('S', socket.getInputStream().read());
			try (SSLSocket tls = tls(socket)) {
				tls.getOutputStream().write(handshake("1.0-SNAPSHOT", server.port, "t4-encrypted", "t4-encrypted-session"));
				tls.getOutputStream().flush();
				assertEquals(-1, tls.getInputStream().read());
			}
		}
		assertRefused(server, "t4-encrypted", "t4-encrypted-session");
	}

	@Test
	void httpAndHttpsStillAnswerOnTheTunnelPort() throws Exception {
		ServerProcess server = ServerProcess.get();
		String request = "GET /status-check.xml?quick=true HTTP/1.0\r\nHost: 127.0.0.1\r\n\r\n";
		try (Socket socket = connect(server)) {
			socket.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
			String answer = readAll(socket.getInputStream());
			assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
			assertTrue(answer.contains("<appServerRunning>true</appServerRunning>"), answer);
		}
		// bytes that are no tunnel and no HTTP method are taken for TLS
		try (Socket socket = connect(server); SSLSocket tls = tls(socket)) {
			tls.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
			tls.getOutputStream().flush();
			String answer = readAll(tls.getInputStream());
			assertTrue(answer.startsWith("HTTP/1.1 200"), answer);
		}
	}

	/**
	 * The refusal names the short id of the session, never the secret id itself.
	 */
	private static void assertRefused(ServerProcess server, String user, String session) throws InterruptedException {
		String line = server.awaitLine("Authentication failed: session '" + new AuthSessionId(session).getShortId() + "', user '" + user + "'", 10);
		assertTrue(!line.contains(session), line);
	}

	/**
	 * What the desktop client sends first: magic, version, server name and port, user, auth and
	 * company session ids, company id (each NUL-terminated), then a PostgreSQL startup message.
	 */
	static byte[] handshake(String version, int port, String user, String session) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (String field : new String[] { "JDWSJDWS", version, "127.0.0.1", Integer.toString(port), user, session, "t4-company-session", "t4-company" }) {
			bytes.write(field.getBytes(StandardCharsets.UTF_8));
			bytes.write(0);
		}
		byte[] args = ("user\0" + user + "\0database\0t4-company\0\0").getBytes(StandardCharsets.UTF_8);
		DataOutputStream startup = new DataOutputStream(bytes);
		startup.writeInt(8 + args.length);
		startup.writeInt(196608);
		startup.write(args);
		return bytes.toByteArray();
	}

	private static Socket connect(ServerProcess server) throws IOException {
		Socket socket = new Socket("127.0.0.1", server.port);
		socket.setSoTimeout(10000);
		return socket;
	}

	/**
	 * TLS over the open socket; the server's certificate is its own self-signed one.
	 */
	private static SSLSocket tls(Socket socket) throws Exception {
		SSLContext context = ServerProcess.trustingTls();
		SSLSocket tls = (SSLSocket) context.getSocketFactory().createSocket(socket, "127.0.0.1", socket.getPort(), true);
		tls.startHandshake();
		return tls;
	}

	private static String readAll(InputStream in) throws IOException {
		return new String(in.readAllBytes(), StandardCharsets.UTF_8);
	}
}
