package cz.talretro.net.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The server as its start command runs it: TalreTroServer.main in a JVM of its own, with a
 * configuration that points it at the local PostgreSQL and a free port. One server serves all tests
 * of a run, on a central database created anew; it is stopped when the test JVM ends. The
 * PostgreSQL port is 5432 unless the environment variable TALRETRO_TEST_PG_PORT names another.
 */
public final class ServerProcess {

	/** The server-level login written to server-auth.xml beside the configuration. */
	public static final String SERVER_AUTH_USER = "server-admin";
	public static final String SERVER_AUTH_PASSWORD = "Server.Heslo-77";

	/** The first administrator, created through /login-logout/first-user by {@link #ensureAdmin()}. */
	public static final String ADMIN = "admin1";
	public static final String ADMIN_PASSWORD = "Tajne.Heslo-42";
	public static final String ADMIN_EMAIL = "admin1@example.com";

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	public static final String PG_PORT = System.getenv().getOrDefault("TALRETRO_TEST_PG_PORT", "5432");

	private static ServerProcess running;

	private boolean adminCreated;

	public final int port;
	private final Process process;
	private final List<String> output = Collections.synchronizedList(new ArrayList<>());

	private ServerProcess(int port, Process process) {
		this.port = port;
		this.process = process;
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					output.add(line);
				}
			} catch (IOException e) {
				// the server ended
			}
		});
		reader.setDaemon(true);
		reader.start();
	}

	public static synchronized ServerProcess get() throws Exception {
		if (running == null) {
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			try (Connection connection = DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PG_PORT + "/postgres", "postgres", "");
					Statement statement = connection.createStatement()) {
				statement.execute("DROP DATABASE IF EXISTS \"centralServer\" WITH (FORCE)");
			}
			running = new ServerProcess(port, start("-c", writeConfiguration(port).getPath()));
			Runtime.getRuntime().addShutdownHook(new Thread(running::stop));
			running.awaitLine(" on 127.0.0.1:" + port + " (version ", 90);
		}
		return running;
	}

	/**
	 * Starts a server of its own (not the shared one) on a free port, with the same configuration
	 * and server-auth.xml plus the given files written beside them (name, content), e.g.
	 * cloud-config.xml. The caller stops it.
	 */
	public static ServerProcess startWith(Map<String, String> filesBesideConfiguration) throws Exception {
		int port;
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		File configuration = writeConfiguration(port);
		for (Map.Entry<String, String> file : filesBesideConfiguration.entrySet()) {
			File extra = new File(configuration.getParentFile(), file.getKey());
			extra.deleteOnExit();
			Files.writeString(extra.toPath(), file.getValue());
		}
		ServerProcess server = new ServerProcess(port, start("-c", configuration.getPath()));
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
		server.awaitLine(":" + port + " (version ", 90);
		return server;
	}

	/**
	 * Runs the server's main class with the given arguments in a new JVM; its output and errors
	 * come together.
	 */
	static Process start(String... args) throws IOException {
		return start(TalreTroServer.class, args);
	}

	/**
	 * Runs a main class with the given arguments in a new JVM, as the README's commands do.
	 */
	static Process start(Class<?> mainClass, String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"),
				mainClass.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	static File writeConfiguration(int port) {
		try {
			File dir = Files.createTempDirectory("talretro-server").toFile();
			File file = new File(dir, "server.xml");
			File serverAuth = new File(dir, "server-auth.xml");
			dir.deleteOnExit();
			file.deleteOnExit();
			serverAuth.deleteOnExit();
			Files.writeString(serverAuth.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
					+ "<entry key=\"username\">" + SERVER_AUTH_USER + "</entry>\n<entry key=\"password\">" + SERVER_AUTH_PASSWORD + "</entry>\n"
					+ "</properties>\n");
			Files.writeString(file.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
					+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
					+ "<entry key=\"host\">127.0.0.1</entry>\n<entry key=\"port\">" + PG_PORT + "</entry>\n"
					+ "<entry key=\"user\">postgres</entry>\n<entry key=\"password\"></entry>\n"
					+ "<entry key=\"defaultPort\">" + port + "</entry>\n<entry key=\"precreateCount\">0</entry>\n"
					+ "</properties>\n");
			return file;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + port;
	}

	/**
	 * Waits for a line of the server's output that contains the text.
	 */
	public String awaitLine(String text, int seconds) throws InterruptedException {
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
		while (System.nanoTime() < end) {
			synchronized (output) {
				for (String line : output) {
					if (line.contains(text)) {
						return line;
					}
				}
			}
			if (!process.isAlive()) {
				break;
			}
			Thread.sleep(200);
		}
		throw new AssertionError("No line with '" + text + "' in the server's output:\n" + String.join("\n", output));
	}

	/**
	 * Creates the first administrator unless this run already did; answers the creating request,
	 * or null when it was created before.
	 */
	public synchronized HttpResponse<String> ensureAdmin() throws IOException, InterruptedException {
		if (adminCreated) {
			return null;
		}
		HttpResponse<String> response = send(firstUserRequest(baseUrl()));
		adminCreated = response.body().contains("\"success\":true");
		if (!adminCreated) {
			throw new AssertionError("The first administrator was not created: " + response.statusCode() + " " + response.body());
		}
		return response;
	}

	/**
	 * The first-user request that creates {@link #ADMIN}, sent to the given base URL.
	 */
	public static HttpRequest.Builder firstUserRequest(String baseUrl) {
		return HttpRequest.newBuilder(URI.create(baseUrl + "/login-logout/first-user")).header("Content-Type", "application/json")
				.PUT(HttpRequest.BodyPublishers.ofString("{\"user\":{\"username\":\"" + ADMIN + "\",\"password\":\"" + ADMIN_PASSWORD
						+ "\",\"password2\":\"" + ADMIN_PASSWORD + "\",\"email\":\"" + ADMIN_EMAIL + "\"}}"));
	}

	/**
	 * Logs the administrator in with the login form post and answers the new session id.
	 */
	public String adminSession() throws IOException, InterruptedException {
		ensureAdmin();
		HttpResponse<String> response = send(request("/login-logout/login.json").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=" + ADMIN + "&password=" + ADMIN_PASSWORD)));
		return cookie(response, "authSessionId");
	}

	/**
	 * A TLS context that accepts the server's own self-signed certificate.
	 */
	public static SSLContext trustingTls() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(null, new TrustManager[] { new X509TrustManager() {
			@Override
			public void checkClientTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public void checkServerTrusted(X509Certificate[] chain, String authType) {
			}

			@Override
			public X509Certificate[] getAcceptedIssuers() {
				return new X509Certificate[0];
			}
		} }, null);
		return context;
	}

	public HttpRequest.Builder request(String path) {
		return HttpRequest.newBuilder(URI.create(baseUrl() + path));
	}

	public static HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
		return HTTP.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * The value of a cookie that the response sets, or null.
	 */
	public static String cookie(HttpResponse<?> response, String name) {
		for (String header : response.headers().allValues("Set-Cookie")) {
			if (header.startsWith(name + "=")) {
				return header.substring(name.length() + 1).split(";", 2)[0];
			}
		}
		return null;
	}

	public void stop() {
		process.destroy();
		try {
			process.waitFor(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		process.destroyForcibly();
	}
}
