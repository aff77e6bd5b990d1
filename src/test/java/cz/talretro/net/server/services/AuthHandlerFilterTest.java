package cz.talretro.net.server.services;

import static cz.talretro.net.server.ServerProcess.cookie;
import static cz.talretro.net.server.ServerProcess.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.net.server.ServerProcess;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Every request is authenticated by AuthHandlerFilter before it reaches the resources.
 */
class AuthHandlerFilterTest {

	private static ServerProcess server;

	@BeforeAll
	static void start() throws Exception {
		server = ServerProcess.get();
		server.ensureAdmin();
	}

	@Test
	void basicCredentialsAreCheckedAgainstTheCentralUsers() throws Exception {
		// a browser gets the page and a session cookie for the next requests
		HttpResponse<String> web = send(server.request("/c").header("Accept", "text/html")
				.header("Authorization", basic(ServerProcess.ADMIN, ServerProcess.ADMIN_PASSWORD)));
		assertEquals(200, web.statusCode(), web.body());
		assertTrue(web.body().contains(ServerProcess.ADMIN), web.body());
		assertNotNull(cookie(web, "authSessionId"));

		// an API client of an ordinary user: the START licence has no paid API access
		HttpResponse<String> api = send(server.request("/c.json").header("Authorization", basic(ServerProcess.ADMIN, ServerProcess.ADMIN_PASSWORD)));
		assertEquals(402, api.statusCode(), api.body());
		assertTrue(api.body().contains("API"), api.body());

		// a wrong password, and credentials without the colon, ask for authentication
		for (String auth : new String[] { basic(ServerProcess.ADMIN, "wrong"), "Basic " + encode(ServerProcess.ADMIN) }) {
			HttpResponse<String> refused = send(server.request("/c.json").header("Authorization", auth));
			assertEquals(401, refused.statusCode(), refused.body());
			assertEquals("Basic realm=\"FlexiBee\"", refused.headers().firstValue("WWW-Authenticate").orElse(null));
			assertTrue(cookie(refused, "authSessionId") == null);
		}
		// script calls get no browser dialog
		HttpResponse<String> xhr = send(server.request("/c.json").header("X-Requested-With", "XMLHttpRequest"));
		assertEquals(401, xhr.statusCode());
		assertFalse(xhr.headers().firstValue("WWW-Authenticate").isPresent());
	}

	@Test
	void theSessionIdIsTakenFromParameterHeaderOrCookie() throws Exception {
		String session = server.adminSession();
		HttpRequest.Builder[] requests = {
				server.request("/c.json?authSessionId=" + session),
				server.request("/c.json").header("X-authSessionId", session),
				server.request("/c.json").header("Cookie", "authSessionId=" + session) };
		for (HttpRequest.Builder request : requests) {
			HttpResponse<String> response = send(request);
			assertEquals(200, response.statusCode(), response.body());
			assertTrue(response.body().startsWith("{\"companies\""), response.body());
		}
		HttpResponse<String> unknown = send(server.request("/c.json").header("Cookie", "authSessionId=0123456789abcdef"));
		assertEquals(401, unknown.statusCode());
	}

	@Test
	void bearerTokensAreRefused() throws Exception {
		HttpResponse<String> response = send(server.request("/c.json").header("Authorization", "Bearer some-token"));
		assertEquals(401, response.statusCode());
		assertTrue(response.body().contains("\"success\":\"false\""), response.body());
	}

	@Test
	void serverAuthFromServerAuthXmlGivesAnAllRightsUser() throws Exception {
		HttpResponse<String> response = send(server.request("/c.json")
				.header("Authorization", basic(ServerProcess.SERVER_AUTH_USER, ServerProcess.SERVER_AUTH_PASSWORD)));
		assertEquals(200, response.statusCode(), response.body());
		// the synthetic user has no name, so no session is opened for it
		assertTrue(cookie(response, "authSessionId") == null);

		HttpResponse<String> wrong = send(server.request("/c.json")
				.header("Authorization", basic(ServerProcess.SERVER_AUTH_USER, ServerProcess.ADMIN_PASSWORD)));
		assertEquals(401, wrong.statusCode());
	}

	@Test
	void ignoredAndNotLoginPathsAndTheAnswersToStrangers() throws Exception {
		// ignored: no authentication at all
		assertEquals(200, send(server.request("/status-check.xml")).statusCode());
		// not-login: reaches the resource without credentials (the login form is then refused by the licence)
		assertEquals(402, send(server.request("/login-logout/login-form").header("Accept", "text/html")).statusCode());
		// a CORS pre-flight ends in the filter
		HttpResponse<String> options = send(server.request("/c.json").method("OPTIONS", HttpRequest.BodyPublishers.noBody()));
		assertEquals(200, options.statusCode());
		assertEquals("", options.body());
		// the batch API wants the instance administrator's certificate
		assertEquals(403, send(server.request("/admin/batch")).statusCode());
		// a keep-alive without a session is told that the session timed out
		HttpResponse<String> keepAlive = send(server.request("/session-keep-alive.json"));
		assertEquals(403, keepAlive.statusCode());
		assertTrue(keepAlive.body().contains("sessionTimedOut"), keepAlive.body());

		// a browser is sent to the login form, an API client to the fallback given
		HttpResponse<String> page = send(server.request("/c.json?auth=html"));
		assertEquals(302, page.statusCode());
		assertEquals("/login-logout/login-form?returnUrl=%2Fc.json%3Fauth%3Dhtml", page.headers().firstValue("Location").orElse(null));
		HttpResponse<String> fallback = send(server.request("/c.json?fallback=/app/login%23top&limit=5"));
		assertEquals(302, fallback.statusCode());
		assertTrue(fallback.headers().firstValue("Location").orElse("").endsWith("/app/login?url=%2Fc.json%3Flimit%3D5%23top"),
				fallback.headers().toString());
		// an escaped "&" in a value stays escaped in the address the client returns to
		HttpResponse<String> escaped = send(server.request("/c.json?fallback=/app/login&q=a%26b"));
		assertTrue(escaped.headers().firstValue("Location").orElse("").endsWith("/app/login?url=%2Fc.json%3Fq%3Da%2526b"),
				escaped.headers().toString());
		// a fallback to another host is not followed
		HttpResponse<String> foreign = send(server.request("/c.json?fallback=//evil.example/x"));
		assertFalse(foreign.headers().firstValue("Location").isPresent());
		assertFalse(foreign.statusCode() == 302 || foreign.statusCode() == 401);
	}

	private static String basic(String user, String password) {
		return "Basic " + encode(user + ":" + password);
	}

	private static String encode(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
