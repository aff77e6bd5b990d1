package cz.talretro.net.server;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * A session of the first administrator ({@link ServerProcess#ensureAdmin()}), shared by the tests
 * of one run.
 */
final class ServerAdmin {

	static final String USERNAME = ServerProcess.ADMIN;
	static final String PASSWORD = ServerProcess.ADMIN_PASSWORD;

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	private static String sessionCookie;

	/**
	 * The Cookie header value of a logged-in administrator session.
	 */
	static synchronized String sessionCookie(ServerProcess server) throws Exception {
		if (sessionCookie == null) {
			sessionCookie = "authSessionId=" + server.adminSession();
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
