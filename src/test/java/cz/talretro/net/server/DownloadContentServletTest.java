/*
 * Drives the download servlet over HTTP against the shared server. Both tests take the server
 * version from its start line with a regex that keeps the text inside the trailing "(version …)",
 * and build the path and client_version from it. A success is checked against the project's own
 * pom.xml on disk. Failures show in status codes and in the lines the server logs, which awaitLine
 * finds.
 */
package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * Client library downloads under /download/&lt;server version&gt;/. Outside an installation the
 * library folder is the server's working directory, the project folder here.
 */
class DownloadContentServletTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void servesALibraryOfTheServersVersionToACurrentClient() throws Exception {
		ServerProcess server = ServerProcess.get();
		// One second is enough because ServerProcess.get already waited for the start line; a line
		// ending "(version 1.0-SNAPSHOT)" yields 1.0-SNAPSHOT.
		String version = server.awaitLine("Starting TalreTro Server on", 1).replaceFirst(".*\\(version (.*)\\)$", "$1");
		HttpResponse<String> pom = get(server, "/download/" + version + "/pom.xml?client_version=" + version);
		assertEquals(200, pom.statusCode());
		// The max-age is one year in seconds: 365 × 86400 = 31536000.
		assertEquals("max-age=31536000, public", pom.headers().firstValue("Cache-Control").orElse(null));
		// The Content-Length equals the size of pom.xml in the working directory, so the file
		// itself is streamed.
		assertEquals(String.valueOf(new File("pom.xml").length()), pom.headers().firstValue("Content-Length").orElse(null));
		assertTrue(pom.body().contains("<artifactId>talretro-server</artifactId>"));
	}

	@Test
	void refusesOldClientsAndServesNothingElse() throws Exception {
		ServerProcess server = ServerProcess.get();
		String version = server.awaitLine("Starting TalreTro Server on", 1).replaceFirst(".*\\(version (.*)\\)$", "$1");
		// no client version, or an older major version: the client must upgrade first
		for (String query : new String[] { "", "?client_version=0.9.1", "?client_version=garbage" }) {
			HttpResponse<String> old = get(server, "/download/" + version + "/pom.xml" + query);
			// 426 is Upgrade Required. It is returned for a missing version, an older one and an
			// unparsable one alike.
			assertEquals(426, old.statusCode(), query);
			assertFalse(old.body().contains("talretro-server"), query);
		}
		// another server version and a missing library are not served (the error page answers)
		HttpResponse<String> otherVersion = get(server, "/download/0.0.1/pom.xml?client_version=" + version);
		assertFalse(otherVersion.body().contains("talretro-server"));
		// The log line shows that the servlet itself rejected the version.
		server.awaitLine("Request for wrong version: /download/0.0.1/pom.xml (expected: " + version + ")", 5);
		HttpResponse<String> missing = get(server, "/download/" + version + "/t3-missing.jar?client_version=" + version);
		// The error answer must not carry the year-long cache header of a real download.
		assertFalse(missing.headers().allValues("Cache-Control").contains("max-age=31536000, public"));
		server.awaitLine("Request resource \"t3-missing.jar\" not found at", 5);
	}

	private static HttpResponse<String> get(ServerProcess server, String path) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
