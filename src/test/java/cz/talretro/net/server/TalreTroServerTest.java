/*
 * Checks the server's entry point in two ways. The shared running ServerProcess is checked through
 * its start line and its status pages. Fresh processes started with help or bad arguments must
 * exit with code 1 and print a message. get uses a default HttpClient, which follows no redirects,
 * so the 302 to the login form stays visible.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class TalreTroServerTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void startsFromItsConfigurationAndAnswersStatus() throws Exception {
		ServerProcess server = ServerProcess.get();
		// Finds the line by the address the server listens on, then checks that the same line is
		// the start message.
		assertTrue(server.awaitLine(" on 127.0.0.1:" + server.port, 1).contains("Starting TalreTro Server on"));

		HttpResponse<String> status = get(server, "/status-check.xml?quick=true");
		assertEquals(200, status.statusCode());
		assertTrue(status.body().contains("<appServerRunning>true</appServerRunning>"), status.body());

		// the full status is for logged-in users: a browser is sent to the login form
		HttpResponse<String> full = get(server, "/status");
		assertEquals(302, full.statusCode());
		// The return address is URL-encoded, with the slash of /status sent as %2F.
		assertEquals("/login-logout/login-form?returnUrl=%2Fstatus", full.headers().firstValue("Location").orElse(null));
	}

	@Test
	void helpPrintsTheOptions() throws Exception {
		String out = run("--help");
		assertTrue(out.contains("usage: " + TalreTroServer.class.getCanonicalName()), out);
		assertTrue(out.contains("--config"), out);
	}

	@Test
	void aMissingConfigurationFileIsReported() throws Exception {
		String out = run("-c", "/nonexistent/server.xml");
		assertTrue(out.contains("Can't read config file /nonexistent/server.xml"), out);
	}

	private static HttpResponse<String> get(ServerProcess server, String path) throws IOException, InterruptedException {
		return HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static String run(String... args) throws Exception {
		Process process = ServerProcess.start(args);
		// A false result after 60 seconds fails the test instead of letting it hang.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		// Both help and a missing configuration end with exit code 1.
		assertEquals(1, process.exitValue());
		return new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}
}
