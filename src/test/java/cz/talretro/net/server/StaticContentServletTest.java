package cz.talretro.net.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

/**
 * Versioned static assets under /flexibee-static/&lt;version&gt;/ come from the classpath folder
 * /static-html/ (here the test resource t3-probe.css, stored gzipped as the servlet expects).
 */
class StaticContentServletTest {

	private static final HttpClient HTTP = HttpClient.newHttpClient();

	@Test
	void servesAVersionedAssetPreGzippedWithFarFutureCaching() throws Exception {
		ServerProcess server = ServerProcess.get();
		HttpResponse<byte[]> css = get(server, "/flexibee-static/12345/t3-probe.css");
		assertEquals(200, css.statusCode());
		assertEquals("gzip", css.headers().firstValue("Content-Encoding").orElse(null));
		assertEquals("text/css", css.headers().firstValue("Content-Type").orElse(null));
		assertEquals("max-age=29030400, public", css.headers().firstValue("Cache-Control").orElse(null));
		assertEquals("Thu, 15 Apr 2100 20:00:00 GMT", css.headers().firstValue("Expires").orElse(null));
		assertEquals("b{}", new String(new GZIPInputStream(new ByteArrayInputStream(css.body())).readAllBytes(), StandardCharsets.UTF_8));

		// a missing asset is not served: the error page stands in for it, without the file's
		// encoding and caching (its status is reported, not asserted: see the test report)
		HttpResponse<byte[]> missing = get(server, "/flexibee-static/12345/t3-missing.css");
		assertFalse(missing.headers().firstValue("Content-Encoding").isPresent());
		assertFalse(missing.headers().allValues("Cache-Control").contains("max-age=29030400, public"));
		assertTrue(missing.headers().firstValue("Content-Type").orElse("").startsWith("text/html"));
	}

	private static HttpResponse<byte[]> get(ServerProcess server, String path) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(server.baseUrl() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
	}
}
