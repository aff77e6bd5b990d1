/*
 * Checks the licence and CSRF filter on the shared server under the START licence. One
 * administrator session is created in start and sent by get with every request; login posts the
 * administrator credentials to login.json with an optional Cookie header. The company API answers
 * 404, web pages and browser-style requests get 402, and a fixed list of paths gets 200. The CSRF
 * token is set as an HttpOnly cookie and repeated in the login JSON.
 */
package cz.talretro.net.server;

import static cz.talretro.net.server.ServerProcess.cookie;
import static cz.talretro.net.server.ServerProcess.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The licence and CSRF gate; the company-data jobs begin behind it.
 */
class LicenseCheckingAndCsrfProtectingFilterTest {

	private static ServerProcess server;
	private static String session;

	/**
	 * The session is shared by all tests of the class, so a single login is enough.
	 */
	@BeforeAll
	static void start() throws Exception {
		server = ServerProcess.get();
		session = server.adminSession();
	}

	@Test
	void theStartLicenceClosesTheCompanyApiAndTheWebPages() throws Exception {
		// the company REST API is not licensed: it is not found at all
		HttpResponse<String> api = get("/c/demo/faktura-vydana.json", "application/json");
		assertEquals(404, api.statusCode(), api.body());
		assertTrue(api.body().contains("\"success\":\"false\""), api.body());
		// A PUT with an XML body is also 404, so writing is closed just like reading.
		HttpResponse<String> write = send(server.request("/c/demo/faktura-vydana.xml").header("Accept", "application/xml")
				.header("Cookie", "authSessionId=" + session).PUT(HttpRequest.BodyPublishers.ofString("<talretro/>")));
		assertEquals(404, write.statusCode(), write.body());

		// a web page needs "webovy-pristup": 402 with the licence page
		HttpResponse<String> page = get("/c/demo/faktura-vydana", "text/html");
		assertEquals(402, page.statusCode());
		assertTrue(page.body().contains("<title>Funkce není povolena v licenci</title>"), page.body());
		HttpResponse<String> xmlForBrowser = get("/c/demo/faktura-vydana.xml", "*/*");
		assertEquals(402, xmlForBrowser.statusCode());
		assertTrue(xmlForBrowser.body().contains("<success>false</success>"), xmlForBrowser.body());

		// the always-good list passes, with or without a suffix
		for (String path : new String[] { "/c.json", "/c", "/status/session.json", "/status/user.xml" }) {
			assertEquals(200, get(path, "application/json").statusCode(), path);
		}
	}

	@Test
	void theCsrfTokenLivesInItsCookie() throws Exception {
		HttpResponse<String> first = login(null);
		String token = cookie(first, CsrfTokenInCookie.COOKIE_NAME);
		// A first login without the cookie gets a new token of exactly 36 characters.
		assertTrue(token != null && token.length() == 36, first.headers().toString());
		assertTrue(first.body().contains("\"csrfToken\":\"" + token + "\""), first.body());
		// HttpOnly keeps the cookie from page scripts, so the login body is where the client reads
		// the token.
		assertTrue(first.headers().allValues("Set-Cookie").stream().anyMatch(c -> c.startsWith("CSRF-Token=") && c.contains("HttpOnly")));

		// a client that holds the cookie keeps its token and gets no new cookie
		HttpResponse<String> second = login("CSRF-Token=known-token");
		// Only the body is checked here: it repeats the token from the cookie.
		assertTrue(second.body().contains("\"csrfToken\":\"known-token\""), second.body());
		// an empty cookie counts as none
		HttpResponse<String> empty = login("CSRF-Token=");
		// An empty cookie value gets a fresh 36-character token.
		assertTrue(cookie(empty, CsrfTokenInCookie.COOKIE_NAME).length() == 36);
		// a web page that creates the token sets its cookie once
		HttpResponse<String> page = get("/c", "text/html");
		// The page request carries no CSRF cookie, so exactly one Set-Cookie for it is expected.
		assertEquals(1, page.headers().allValues("Set-Cookie").stream().filter(c -> c.startsWith("CSRF-Token=")).count());
		HttpResponse<String> withToken = send(server.request("/c").header("Accept", "text/html").header("Cookie", "authSessionId=" + session + "; CSRF-Token=abc"));
		// When the cookie already holds a token, the page sets no new one.
		assertNull(cookie(withToken, CsrfTokenInCookie.COOKIE_NAME));
	}

	private static HttpResponse<String> get(String path, String accept) throws Exception {
		return send(server.request(path).header("Accept", accept).header("Cookie", "authSessionId=" + session));
	}

	private static HttpResponse<String> login(String cookie) throws Exception {
		HttpRequest.Builder request = server.request("/login-logout/login.json").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=" + ServerProcess.ADMIN + "&password=" + ServerProcess.ADMIN_PASSWORD));
		// A null cookie sends no Cookie header at all, which is the first-visit case.
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		return send(request);
	}
}
