package cz.talretro.net.server;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

/**
 * A browser-like client of the test server: its own cookies (the session), no redirects followed.
 * {@link #admin()} is a session of the first administrator ({@link ServerProcess#ensureAdmin()});
 * {@link #login} logs a user in through the login form.
 */
public final class WebSession {

	public static final String ADMIN = ServerProcess.ADMIN;
	public static final String ADMIN_PASSWORD = ServerProcess.ADMIN_PASSWORD;

	private final ServerProcess server;
	private final HttpClient http;

	private WebSession(ServerProcess server) {
		this.server = server;
		this.http = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	/** A new session of the first administrator (other tests may end older ones). */
	public static WebSession admin() throws Exception {
		return login(ADMIN, ADMIN_PASSWORD);
	}

	/**
	 * Logs the user in through the HTML login form; the answer tells whether it worked (303 to the
	 * return address on success).
	 */
	public static HttpResponse<String> login(WebSession session, String username, String password) throws Exception {
		return session.send("POST", "/login-logout/login", "application/x-www-form-urlencoded",
				form("username", username, "password", password), "text/html");
	}

	/**
	 * A new session of the user (the administrator must exist first).
	 */
	public static WebSession login(String username, String password) throws Exception {
		ServerProcess.get().ensureAdmin();
		WebSession session = new WebSession(ServerProcess.get());
		HttpResponse<String> response = login(session, username, password);
		if (response.statusCode() != 303 || response.headers().firstValue("Location").orElse("").contains("error=")) {
			throw new AssertionError("Login of " + username + " failed: " + response.statusCode() + " " + response.body());
		}
		return session;
	}

	/** A client without a session. */
	public static WebSession anonymous() throws Exception {
		return new WebSession(ServerProcess.get());
	}

	public HttpResponse<String> get(String path) throws IOException, InterruptedException {
		return send("GET", path, null, null);
	}

	public HttpResponse<String> send(String method, String path, String contentType, String body) throws IOException, InterruptedException {
		return send(method, path, contentType, body, null);
	}

	public HttpResponse<String> send(String method, String path, String contentType, String body, String accept)
			throws IOException, InterruptedException {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(server.baseUrl() + path))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		if (contentType != null) {
			request.header("Content-Type", contentType);
		}
		if (accept != null) {
			request.header("Accept", accept);
		}
		return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/** An application/x-www-form-urlencoded body of name/value pairs. */
	public static String form(String... namesAndValues) {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < namesAndValues.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(namesAndValues[i]).append('=')
					.append(URLEncoder.encode(namesAndValues[i + 1], StandardCharsets.UTF_8));
		}
		return form.toString();
	}
}
