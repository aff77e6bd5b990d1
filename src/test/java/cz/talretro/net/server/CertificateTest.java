/*
 * Reads the keystore that the server stored in the central database and compares its certificate
 * with the one a raw TLS handshake on the server's HTTP port presents. It then sends one plain
 * HTTP request through that TLS socket to show the port serves requests as well. Trust comes from
 * ServerProcess.trustingTls, which accepts any chain, so the equality check is what ties the
 * presented certificate to the stored one.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.junit.jupiter.api.Test;

/**
 * The server's TLS certificate: generated at the first start into the central database (cscert,
 * SslHolder) and presented by HTTPS on the same port as HTTP.
 */
class CertificateTest {

	@Test
	void httpsOnTheSamePortPresentsTheStoredCertificate() throws Exception {
		ServerProcess server = ServerProcess.get();
		KeyStore stored = KeyStore.getInstance("JKS");
		// The test opens its own JDBC connection to the centralServer database with the same
		// postgres login that the server uses, and reads only the first row of cscert.
		try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + ServerProcess.PG_PORT + "/centralServer", "postgres", "");
				Statement statement = connection.createStatement();
				ResultSet rows = statement.executeQuery("select certificate from cscert")) {
			rows.next();
			// The stored bytes are loaded as a JKS keystore with an empty password.
			stored.load(new ByteArrayInputStream(rows.getBytes(1)), "".toCharArray());
		}
		Certificate certificate = stored.getCertificate("talretro");

		SSLContext tls = ServerProcess.trustingTls();
		try (SSLSocket socket = (SSLSocket) tls.getSocketFactory().createSocket("127.0.0.1", server.port)) {
			// The handshake must finish before getSession; element 0 of the peer chain is the
			// server's own certificate.
			socket.startHandshake();
			assertEquals(certificate, socket.getSession().getPeerCertificates()[0]);
			// HTTP/1.0 without keep-alive makes the server close the connection after its answer,
			// so readAllBytes returns at the end of the response.
			socket.getOutputStream().write("GET /status-check.xml?quick=true HTTP/1.0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().flush();
			String answer = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			assertTrue(answer.startsWith("HTTP/1.1 200 "), answer);
			assertTrue(answer.contains("<appServerRunning>true</appServerRunning>"), answer);
		}

		// printing the TLSA record is an API call, which START does not grant
		String admin = ServerAdmin.sessionCookie(server);
		// The answer is 404 even with an administrator cookie, so the refusal is not a missing
		// login.
		assertEquals(404, HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/certificate/tlsa"))
				.header("Cookie", admin).header("Accept", "text/plain").build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}
}
