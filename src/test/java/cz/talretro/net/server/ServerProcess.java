package cz.talretro.net.server;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The server as its start command runs it: TalreTroServer.main in a JVM of its own, with a
 * configuration that points it at the local PostgreSQL and a free port. One server serves all tests
 * of a run, on a central database created anew; it is stopped when the test JVM ends. The
 * PostgreSQL port is 5432 unless the environment variable TALRETRO_TEST_PG_PORT names another.
 */
public final class ServerProcess {

	static final String PG_PORT = System.getenv().getOrDefault("TALRETRO_TEST_PG_PORT", "5432");

	private static ServerProcess running;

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
	 * Runs the main class with the given arguments in a new JVM; its output and errors come
	 * together.
	 */
	static Process start(String... args) throws IOException {
		List<String> command = new ArrayList<>(List.of(
				new File(System.getProperty("java.home"), "bin/java").getPath(),
				"--add-exports", "java.base/sun.security.x509=ALL-UNNAMED",
				"--add-opens", "java.base/java.lang=ALL-UNNAMED",
				"-cp", System.getProperty("java.class.path"),
				TalreTroServer.class.getName()));
		command.addAll(List.of(args));
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	static File writeConfiguration(int port) {
		try {
			File file = File.createTempFile("talretro-server", ".xml");
			file.deleteOnExit();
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

	void stop() {
		process.destroy();
		try {
			process.waitFor(30, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		process.destroyForcibly();
	}
}
