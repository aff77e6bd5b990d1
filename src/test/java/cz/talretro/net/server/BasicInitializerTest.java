package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The background services that the START licence and the default configuration leave off:
 * clustering (licence feature "cluster") and the data-change watcher of the web hooks
 * ("enableHooks").
 */
class BasicInitializerTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void clusteringIsNotStartedWithoutTheClusterFeature() throws Exception {
		ServerProcess server = ServerProcess.get();
		server.awaitLine("Start clustering NOT possible:, cluster not enabled", 10);
		// the cluster status is for logged-in users only
		assertAuthRequired(server, "/status/cluster.json");
	}

	@Test
	void theChangesWatcherOfTheWebHooksIsOffByDefault() throws Exception {
		ServerProcess server = ServerProcess.get();
		server.awaitLine("Web hooks are not enabled for this node, ChangesWatcher start aborted.", 10);
		server.awaitLine("Changes watcher start aborted, hooks are not enabled.", 10);
		// the hooks status is for instance administrators only
		assertAuthRequired(server, "/status/web-hooks.json");
	}

	private static void assertAuthRequired(ServerProcess server, String path) throws Exception {
		HttpResponse<String> response = HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(401, response.statusCode());
		assertTrue(response.body().contains("\"message\":\"authRequired\""), response.body());
	}
}
