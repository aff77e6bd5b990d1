package cz.talretro.net.server.services;

import static cz.talretro.net.server.ServerProcess.cookie;
import static cz.talretro.net.server.ServerProcess.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.net.server.ServerProcess;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The first administrator, log in and out, keep the session, single sign-on.
 */
class LoginLogoutResourceTest {

	private static ServerProcess server;

	@BeforeAll
	static void start() throws Exception {
		server = ServerProcess.get();
	}

	@Test
	void theFirstAdministratorIsCreatedOnceAndLogsIn() throws Exception {
		HttpResponse<String> created = server.ensureAdmin();
		if (created != null) {
			// the creating request logs the new administrator in at once
			assertNotNull(cookie(created, "authSessionId"));
			assertEquals(ServerProcess.ADMIN, cookie(created, "username"));
		}
		// once initialised, the server sends a second first user to the start page and creates nobody
		HttpResponse<String> again = send(server.request("/login-logout/first-user").header("Content-Type", "application/x-www-form-urlencoded")
				.PUT(HttpRequest.BodyPublishers.ofString("username=intruder&password=Jine.Heslo-1&password2=Jine.Heslo-1")));
		assertEquals(307, again.statusCode(), again.body());
		assertNull(cookie(again, "authSessionId"));
		assertEquals(400, login("intruder", "Jine.Heslo-1").statusCode());
	}

	@Test
	void logInKeepAliveAndLogOut() throws Exception {
		server.ensureAdmin();
		HttpResponse<String> login = login(ServerProcess.ADMIN, ServerProcess.ADMIN_PASSWORD);
		assertEquals(200, login.statusCode(), login.body());
		String session = cookie(login, "authSessionId");
		assertTrue(login.body().contains("\"authSessionId\":\"" + session + "\""), login.body());
		assertTrue(login.body().contains("\"csrfToken\":\"" + cookie(login, "CSRF-Token") + "\""), login.body());
		assertNotNull(cookie(login, "refreshToken"));

		// the JSON login is an API client's: the START licence has no paid API access
		HttpResponse<String> json = send(server.request("/login-logout/login.json").header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + ServerProcess.ADMIN + "\",\"password\":\"" + ServerProcess.ADMIN_PASSWORD + "\"}")));
		assertEquals(402, json.statusCode(), json.body());
		assertTrue(json.body().contains("API"), json.body());

		HttpResponse<String> wrong = login(ServerProcess.ADMIN, "wrong");
		assertEquals(400, wrong.statusCode());
		assertTrue(wrong.body().contains("\"success\":false"), wrong.body());
		assertNull(cookie(wrong, "authSessionId"));

		// keeping the session alive is part of the web access that the START licence does not grant
		HttpResponse<String> keepAlive = send(server.request("/session-keep-alive").header("Accept", "text/html").header("Cookie", "authSessionId=" + session));
		assertEquals(402, keepAlive.statusCode());
		// so is the desktop connection file
		assertEquals(402, send(server.request("/login-logout/connection-file").header("Cookie", "authSessionId=" + session)).statusCode());

		assertEquals(200, send(server.request("/c.json").header("Cookie", "authSessionId=" + session)).statusCode());
		HttpResponse<String> logout = send(server.request("/login-logout/logout").header("Accept", "text/html").header("Cookie", "authSessionId=" + session));
		assertEquals(303, logout.statusCode());
		assertEquals("", cookie(logout, "authSessionId"));
		assertEquals(401, send(server.request("/c.json").header("Cookie", "authSessionId=" + session)).statusCode());
	}

	@Test
	void singleSignOnIsNotConfigured() throws Exception {
		// starting SSO is a web page, refused by the START licence
		assertEquals(402, send(server.request("/login-logout/sso").header("Accept", "text/html")).statusCode());
		// answers of an identity provider that the server never asked log nobody in
		HttpResponse<String> saml = send(server.request("/login-logout/sso-saml").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("SAMLResponse=PHNhbWw%2B&RelayState=unknown")));
		HttpResponse<String> openId = send(server.request("/login-logout/sso-openid?openid.mode=id_res"));
		for (HttpResponse<String> response : java.util.List.of(saml, openId)) {
			assertEquals(500, response.statusCode(), response.body());
			assertNull(cookie(response, "authSessionId"));
		}
	}

	private static HttpResponse<String> login(String username, String password) throws Exception {
		return send(server.request("/login-logout/login.json").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=" + username + "&password=" + password)));
	}
}
