/*
 * Drives the /setting resource of the shared test server over HTTP, as an administrator through
 * the session cookie from ServerAdmin, or without a login. The first test writes settings with a
 * form-encoded PUT and reads them back, one by name and then the full list. The second test checks
 * how the resource answers a request with no cookie and a request with Basic credentials. Both
 * tests send through one shared client: get adds the Cookie header only when a cookie is given,
 * and send builds the request and reads the body as a string.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.jupiter.api.Test;

/**
 * Server settings (/setting): an administrator writes editable settings by their names and reads
 * them back; others are turned away.
 */
class SettingsResourceTest {

	/**
	 * One client serves every request and keeps no cookies of its own, so each request has to
	 * carry its session in the Cookie header.
	 */
	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void anAdministratorWritesAndReadsASetting() throws Exception {
		ServerProcess server = ServerProcess.get();
		String admin = ServerAdmin.sessionCookie(server);
		// The body pairs an editable setting with an unknown name, and the write still answers
		// 201, so the unknown pair does not fail the whole request.
		HttpResponse<String> put = send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/setting")).header("Cookie", admin)
				.header("Content-Type", "application/x-www-form-urlencoded")
				.PUT(HttpRequest.BodyPublishers.ofString("WEB_THEME=t3-theme&NO_SUCH_SETTING=x")));
		assertEquals(201, put.statusCode());
		assertEquals(server.baseUrl() + "/setting", put.headers().firstValue("Location").orElse(null));

		HttpResponse<String> one = get(server, "/setting/WEB_THEME.json", admin);
		assertEquals(200, one.statusCode());
		assertTrue(one.body().contains("\"key\":\"WEB_THEME\"") && one.body().contains("t3-theme"), one.body());
		HttpResponse<String> all = get(server, "/setting.json", admin);
		// PORT is never written here, so finding it shows that the list holds all editable
		// settings and not only the changed ones.
		assertTrue(all.body().contains("\"key\":\"PORT\"") && all.body().contains("t3-theme"), all.body());

		// an unknown name, and a setting of a licence feature that START lacks, are not found
		assertEquals(404, get(server, "/setting/NO_SUCH_SETTING.json", admin).statusCode());
		assertEquals(404, get(server, "/setting/SSO_LOGIN_URL.json", admin).statusCode());
	}

	@Test
	void settingsNeedALogin() throws Exception {
		ServerProcess server = ServerProcess.get();
		// Only the call's effect on the server matters here; neither request below uses the
		// returned cookie.
		ServerAdmin.sessionCookie(server);
		HttpResponse<String> anonymous = get(server, "/setting.json", null);
		assertEquals(401, anonymous.statusCode());
		// The challenge names Basic authentication, and the next request answers it with the
		// administrator's name and password.
		assertEquals("Basic realm=\"FlexiBee\"", anonymous.headers().firstValue("WWW-Authenticate").orElse(null));
		// Basic authentication is an API access, which START does not grant
		String basic = Base64.getEncoder().encodeToString((ServerAdmin.USERNAME + ":" + ServerAdmin.PASSWORD).getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> api = send(HttpRequest.newBuilder(URI.create(server.baseUrl() + "/setting.json")).header("Authorization", "Basic " + basic));
		// A 402 rather than another 401 separates a refusal by the licence from a failed login;
		// the body is passed as the failure message.
		assertEquals(402, api.statusCode(), api.body());
	}

	private static HttpResponse<String> get(ServerProcess server, String path, String cookie) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path));
		// A null cookie makes an anonymous request, with no Cookie header at all.
		if (cookie != null) {
			request.header("Cookie", cookie);
		}
		return send(request);
	}

	private static HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
