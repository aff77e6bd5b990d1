/*
 * Requests the browser pages and the logging control of the shared server with an administrator's
 * session cookie, and checks how the licence refuses them. Every request goes through one
 * HttpClient; the send helper only builds the request and reads the body as text.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The web user interface, the admin pages and the help: the START licence grants no web access, so
 * an administrator's browser is refused with 402 (HTML) and an API client does not find the
 * pages (404).
 */
class WebUiAndAdminTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void webEntryPointsAdminPagesAndHelpAreClosedByTheLicence() throws Exception {
		ServerProcess server = ServerProcess.get();
		String admin = ServerAdmin.sessionCookie(server);
		// Each path is sent with an Accept of text/html so that it is handled as a browser
		// request; the path serves as the failure message.
		for (String path : new String[] { "/", "/start", "/flexi", "/app", "/admin", "/help", "/devdoc" }) {
			HttpResponse<String> page = send(server, HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).header("Cookie", admin)
					.header("Accept", "text/html"));
			assertEquals(402, page.statusCode(), path);
			// The refusal comes back as an HTML page.
			assertTrue(page.headers().firstValue("Content-Type").orElse("").startsWith("text/html"), path);
		}
	}

	@Test
	void loggingControlIsClosedToTheApiByTheLicence() throws Exception {
		ServerProcess server = ServerProcess.get();
		String admin = ServerAdmin.sessionCookie(server);
		// The form names a configuration file that does not exist, with its value encoded through
		// ServerAdmin.encode.
		HttpResponse<String> logging = send(server, HttpRequest.newBuilder(URI.create(server.baseUrl() + "/admin/logging"))
				.header("Cookie", admin).header("Accept", "application/json")
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("configurationFile=" + ServerAdmin.encode("file:/nonexistent/log4j2.xml"))));
		// With a JSON Accept the request counts as an API call, and the resource is not found at
		// all.
		assertEquals(404, logging.statusCode());
	}

	private static HttpResponse<String> send(ServerProcess server, HttpRequest.Builder request) throws Exception {
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
