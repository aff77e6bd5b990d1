package cz.talretro.net.server.cloud;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * The CouchDB of the cloud tests: pouchdb-server (npm package, installed by
 * {@code npm ci --prefix src/test/couchdb}) in memory, on a free port of 127.0.0.1, one per test JVM,
 * stopped when the JVM ends.
 */
public final class CouchdbProcess {

	private static final File EXECUTABLE = new File("src/test/couchdb/node_modules/pouchdb-server/bin/pouchdb-server");

	private static CouchdbProcess running;

	public final int port;
	private final Process process;

	private CouchdbProcess(int port, Process process) {
		this.port = port;
		this.process = process;
	}

	public static synchronized CouchdbProcess get() throws Exception {
		if (running == null) {
			if (!EXECUTABLE.isFile()) {
				throw new IllegalStateException(EXECUTABLE + " is missing: run npm ci --prefix src/test/couchdb --omit=optional");
			}
			int port;
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			// It writes its config.json and log.txt into its working directory.
			File dir = Files.createTempDirectory("talretro-couchdb").toFile();
			Process process = new ProcessBuilder("node", EXECUTABLE.getAbsolutePath(), "--in-memory", "--no-stdout-logs",
					"--host", "127.0.0.1", "--port", Integer.toString(port))
					.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "output.txt")).start();
			running = new CouchdbProcess(port, process);
			Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
			running.awaitStart();
		}
		return running;
	}

	private void awaitStart() throws InterruptedException {
		HttpClient http = HttpClient.newHttpClient();
		long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
		while (System.nanoTime() < end && process.isAlive()) {
			try {
				if (http.send(HttpRequest.newBuilder(URI.create(url())).build(), HttpResponse.BodyHandlers.discarding()).statusCode() == 200) {
					return;
				}
			} catch (IOException e) {
				// not listening yet
			}
			Thread.sleep(200);
		}
		throw new AssertionError("pouchdb-server did not start on port " + port);
	}

	public String url() {
		return "http://127.0.0.1:" + port;
	}
}
