/*
 * Calls the status, ping and monitoring endpoints of the shared server over HTTP and checks status
 * codes and fragments of the bodies. Requests are made as an administrator through the session
 * cookie from ServerAdmin, or anonymously. The get helper adds the Cookie header only when a
 * cookie is given. The third test builds its own request instead, with an Accept of text/html and
 * no cookie.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Health checks (/status, /ping, /status/measure) and monitoring (/status/thread-pool,
 * /status/conn-pool, usage statistics, sessions) as an administrator sees them under START.
 */
class StatusMonitoringTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void fullStatusNamesTheLicenceAndTheCentralDatabase() throws Exception {
		ServerProcess server = ServerProcess.get();
		String admin = ServerAdmin.sessionCookie(server);
		HttpResponse<String> full = get(server, "/status.xml", admin);
		assertEquals(200, full.statusCode());
		assertTrue(full.body().contains("<licenseName>START</licenseName>"), full.body());
		assertTrue(full.body().contains("<centralServerDatabaseVersion>"), full.body());
		// the bytes the server has sent are counted as written
		Matcher written = Pattern.compile("<bytesWritten>(\\d+)</bytesWritten>").matcher(full.body());
		// find takes the first bytesWritten element; a positive value needs only that the server
		// answered something before this request.
		assertTrue(written.find() && Long.parseLong(written.group(1)) > 0, full.body());
		// quick leaves out the licence and the database
		HttpResponse<String> quick = get(server, "/status.xml?quick=true", admin);
		// Both elements must be absent from the quick answer.
		assertTrue(!quick.body().contains("<licenseName>") && !quick.body().contains("<centralServerDatabaseVersion>"), quick.body());

		// Ping and measure are requested without a cookie, so they answer without a login.
		assertEquals("{\"success\":true,\"responseFrom\":\"appServer\"}", get(server, "/ping", null).body());
		assertEquals("{\"success\":true}", get(server, "/status/measure", null).body());
	}

	@Test
	void monitoringIsClosedToTheApiByTheLicenceButSessionsAreListed() throws Exception {
		ServerProcess server = ServerProcess.get();
		String admin = ServerAdmin.sessionCookie(server);
		for (String path : new String[] { "/status/thread-pool.json", "/status/conn-pool.json", "/status/web-hooks.json", "/status/api-usage.json" }) {
			// Passing the path as the message names the endpoint that failed; all four endpoints
			// answer 404 even with an administrator's session.
			assertEquals(404, get(server, path, admin).statusCode(), path);
		}
		HttpResponse<String> sessions = get(server, "/status/session.json", admin);
		assertEquals(200, sessions.statusCode());
		// The list holds at least the administrator's own session, the one opened above.
		assertTrue(sessions.body().contains("\"username\":\"" + ServerAdmin.USERNAME + "\""), sessions.body());
	}

	@Test
	void theStatusPageIsShownOnAFirstVisitThatSetsTheLanguageCookie() throws Exception {
		ServerProcess server = ServerProcess.get();
		HttpResponse<String> page = HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/status-check?quick=true"))
				.header("Accept", "text/html").build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<h1>Stav serveru</h1>"), page.body());
		// Checks every Set-Cookie header, because several cookies may be set; startsWith accepts
		// any attributes that follow the value.
		assertTrue(page.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("lang=cs")), page.headers().toString());
	}

	private static HttpResponse<String> get(ServerProcess server, String path, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path));
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
