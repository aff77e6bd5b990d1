/*
 * Exercises the request filter over HTTP on the shared server. The CORS test changes the
 * server-wide ACCESS_CONTROL_ALLOW_ORIGIN setting through /setting with an administrator session.
 * Its finally block posts an empty value, so later tests see no allowed origins even if an
 * assertion fails. preflight sends OPTIONS with a requested method and header. get sends Accept:
 * application/xml plus one extra header, so each check varies a single header.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The front door every request passes: FlexiBeeHandlerFilter (CORS, trailing slash, headers) and
 * the Jersey response filter VaryHeaderFilter.
 */
class FlexiBeeHandlerFilterTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void corsPreflightIsAnsweredForConfiguredOriginsOnly() throws Exception {
		ServerProcess server = ServerProcess.get();
		String admin = ServerAdmin.sessionCookie(server);
		// The origins are given as one comma-and-space list, URL-encoded for the form body.
		HttpResponse<String> set = HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/setting"))
				.header("Cookie", admin).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("ACCESS_CONTROL_ALLOW_ORIGIN=" + ServerAdmin.encode("https://a.example, https://b.example")))
				.build(), HttpResponse.BodyHandlers.ofString());
		// 201 confirms that the setting was stored before the preflights rely on it.
		assertEquals(201, set.statusCode());
		try {
			// The Origin differs in letter case from the configured one and still matches.
			HttpResponse<String> allowed = preflight(server, "https://B.example");
			assertEquals(200, allowed.statusCode());
			// The header echoes the Origin exactly as sent, not the configured spelling.
			assertEquals("https://B.example", allowed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
			// The requested method and header are echoed back, with credentials allowed and a
			// 600-second preflight cache.
			assertEquals("PUT", allowed.headers().firstValue("Access-Control-Allow-Methods").orElse(null));
			assertEquals("X-Test", allowed.headers().firstValue("Access-Control-Allow-Headers").orElse(null));
			assertEquals("true", allowed.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
			assertEquals("600", allowed.headers().firstValue("Access-Control-Max-Age").orElse(null));

			HttpResponse<String> other = preflight(server, "https://c.example");
			// An origin missing from the list gets no Allow-Origin header; the status is not
			// checked.
			assertFalse(other.headers().firstValue("Access-Control-Allow-Origin").isPresent());
		} finally {
			HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/setting"))
					.header("Cookie", admin).header("Content-Type", "application/x-www-form-urlencoded")
					.POST(HttpRequest.BodyPublishers.ofString("ACCESS_CONTROL_ALLOW_ORIGIN=")).build(), HttpResponse.BodyHandlers.ofString());
		}
	}

	@Test
	void trailingSlashIsDroppedAndResponsesCarryServerTraceAndCacheHeaders() throws Exception {
		ServerProcess server = ServerProcess.get();
		// The slash comes before the query string; the traceparent value that is sent must come
		// back unchanged.
		HttpResponse<String> slash = get(server, "/status-check/?quick=true", "traceparent", "00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01");
		assertEquals(200, slash.statusCode());
		assertTrue(slash.body().contains("<appServerRunning>true</appServerRunning>"), slash.body());
		// Only the start of the Server header is fixed; the rest may change.
		assertTrue(slash.headers().firstValue("Server").orElse("").startsWith("FlexiBee.eu/"));
		assertEquals("00-0af7651916cd43dd8448eb211c80319c-b7ad6b7169203331-01", slash.headers().firstValue("traceparent").orElse(null));
		// dynamic content is not cached by the browser
		assertEquals("private, max-age=0, no-cache", slash.headers().firstValue("Cache-Control").orElse(null));
		// Without Accept-Language in the request, Vary must not name it.
		assertFalse(slash.headers().allValues("Vary").contains("Accept-Language"));

		// only a request with Accept-Language gets Vary: Accept-Language (VaryHeaderFilter)
		HttpResponse<String> lang = get(server, "/status-check?quick=true", "Accept-Language", "en_US");
		assertEquals(200, lang.statusCode());
		assertTrue(lang.headers().allValues("Vary").contains("Accept-Language"), lang.headers().toString());
	}

	private static HttpResponse<String> preflight(ServerProcess server, String origin) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/status-check"))
				.method("OPTIONS", HttpRequest.BodyPublishers.noBody())
				.header("Origin", origin).header("Access-Control-Request-Method", "PUT")
				.header("Access-Control-Request-Headers", "X-Test").build(), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpResponse<String> get(ServerProcess server, String path, String header, String value) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).header("Accept", "application/xml")
				.header(header, value).build(), HttpResponse.BodyHandlers.ofString());
	}
}
