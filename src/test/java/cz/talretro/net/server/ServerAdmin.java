package cz.talretro.net.server;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * The first administrator, created the way the server offers it (the first-user form), and a
 * session of that administrator. Shared by the tests of one run.
 */
final class ServerAdmin {

	static final String USERNAME = "admin";
	static final String PASSWORD = "tajneheslo1";

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private static String sessionCookie;

	/**
	 * The Cookie header value of a logged-in administrator session.
	 */
	static synchronized String sessionCookie(ServerProcess server) throws Exception {
		if (sessionCookie == null) {
			// answers a redirect instead when an administrator already exists
			postForm(server, "/login-logout/first-user", "username=" + USERNAME + "&password=" + PASSWORD + "&password2=" + PASSWORD);
			HttpResponse<String> login = postForm(server, "/login-logout/login.json", "username=" + USERNAME + "&password=" + PASSWORD);
			sessionCookie = login.headers().allValues("Set-Cookie").stream()
					.filter(c -> c.startsWith("authSessionId="))
					.map(c -> c.substring(0, c.indexOf(';')))
					.findFirst().orElseThrow(() -> new AssertionError("No session: " + login.body()));
		}
		return sessionCookie;
	}

	static HttpResponse<String> postForm(ServerProcess server, String path, String form) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
