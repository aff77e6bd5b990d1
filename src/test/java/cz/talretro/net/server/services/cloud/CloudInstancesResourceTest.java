package cz.talretro.net.server.services.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.net.server.ServerProcess;
import cz.talretro.net.server.cloud.CouchdbProcess;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A server started with cloud-config.xml beside its configuration runs as a multi-instance
 * cloud on the CouchDB that the file names; the server administrator of server-auth.xml manages
 * instances and pools. The first instance is provisioned in CouchDB itself (its instance document
 * and default licence group), as nothing answers before a request address belongs to an instance.
 * Each instance gets its own first administrator.
 */
class CloudInstancesResourceTest {

	/**
	 * Authorization header value for every request made through send: Base64 of the user, a colon
	 * and the password of the server login, built once.
	 */
	private static final String BASIC = "Basic " + Base64.getEncoder().encodeToString(
			(ServerProcess.SERVER_AUTH_USER + ":" + ServerProcess.SERVER_AUTH_PASSWORD).getBytes(StandardCharsets.UTF_8));

	private static ServerProcess server;

	@BeforeAll
	static void startCloudServer() throws Exception {
		server = startCloudServer("cloud-rest");
	}

	/** A cloud server on its own central database in CouchDB, with the first instance at 127.0.0.1. */
	private static ServerProcess startCloudServer(String centralDatabase) throws Exception {
		CouchdbProcess couchdb = CouchdbProcess.get();
		// The server is started first because the instance document below needs its port; the
		// configuration file is a Java properties XML naming the CouchDB host, port and central
		// database.
		ServerProcess server = ServerProcess.startWith(Map.of("cloud-config.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
				+ "<!DOCTYPE properties SYSTEM \"http://java.sun.com/dtd/properties.dtd\">\n<properties>\n"
				+ "<entry key=\"couchdb.host\">127.0.0.1</entry>\n<entry key=\"couchdb.port\">" + couchdb.port + "</entry>\n"
				+ "<entry key=\"couchdb.centralServerDatabase\">" + centralDatabase + "</entry>\n</properties>\n"));
		HttpResponse<String> seeded = ServerProcess.send(HttpRequest.newBuilder(URI.create(couchdb.url() + "/" + centralDatabase + "/_bulk_docs"))
				.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString("{\"docs\":["
						+ "{\"_id\":\"first@instance\",\"type\":\"instance\",\"instance\":\"first\",\"hosts\":[\"127.0.0.1\"],\"ports\":[\"" + server.port + "\"]},"
						+ "{\"_id\":\"first@group#g1\",\"type\":\"group\",\"instance\":\"first\",\"nazev\":\"default\"},"
						+ "{\"_id\":\"first@group_globals\",\"default_group_id\":\"g1\"}]}")));
		assertEquals(201, seeded.statusCode(), seeded.body());
		return server;
	}

	@AfterAll
	static void stopCloudServer() {
		// Null when startup in the BeforeAll method failed, leaving nothing to stop.
		if (server != null) {
			server.stop();
		}
	}

	/**
	 * Sends a bodyless request with the server login; instanceAdmin adds the instance-admin
	 * header, which the pool calls and instance details below need.
	 */
	private static HttpResponse<String> send(String base, String path, String method, boolean instanceAdmin) throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(base + path)).header("Authorization", BASIC)
				.method(method, HttpRequest.BodyPublishers.noBody());
		if (instanceAdmin) {
			request.header("X-FlexiBee-InstanceAdmin", "1");
		}
		return ServerProcess.send(request);
	}

	@Test
	void serverAdminCreatesInstancesAndEachAddressGoesToItsInstance() throws Exception {
		String localhost = "http://localhost:" + server.port;
		// localhost on the server port is bound to no instance yet, so even the server
		// administrator gets 404 naming that address.
		HttpResponse<String> unknown = send(localhost, "/i.json", "GET", false);
		assertEquals(404, unknown.statusCode());
		assertTrue(unknown.body().contains("Instance localhost:" + server.port + " neexistuje"), unknown.body());

		// Without the Basic header the request is refused with 401.
		HttpResponse<String> anonymous = ServerProcess.send(server.request("/i.json"));
		assertEquals(401, anonymous.statusCode());

		HttpResponse<String> list = send(server.baseUrl(), "/i.json", "GET", false);
		assertEquals(200, list.statusCode());
		assertTrue(list.body().contains("{\"id\":\"first\",\"host\":\"127.0.0.1\",\"port\":" + server.port + ","), list.body());

		HttpResponse<String> created = send(server.baseUrl(), "/i.json?id=second&host=localhost&port=" + server.port, "POST", false);
		assertEquals(201, created.statusCode(), created.body());
		assertEquals(server.baseUrl() + "/i/second", created.headers().firstValue("Location").orElse(null));
		// The id second is taken, so a creation with the same id is refused with 400 even at
		// another port.
		assertEquals(400, send(server.baseUrl(), "/i.json?id=second&host=localhost&port=1", "POST", false).statusCode());
		list = send(server.baseUrl(), "/i.json", "GET", false);
		assertTrue(list.body().contains("{\"id\":\"first\",") && list.body().contains("{\"id\":\"second\",\"host\":\"localhost\""), list.body());

		// localhost now belongs to the new instance, whose central data (default group) the
		// creation made; the instance-admin header opens the REST API that the START licence closes
		HttpResponse<String> second = send(localhost, "/i/second.json", "GET", true);
		assertEquals(200, second.statusCode(), second.body());
		assertTrue(second.body().contains("\"id\":\"second\""), second.body());
		HttpResponse<String> byAddress = send(server.baseUrl(), "/i/localhost:" + server.port + ".json", "GET", true);
		// Asking for an instance by its host:port address instead of its id answers 301 rather
		// than the instance itself.
		assertEquals(301, byAddress.statusCode());
	}

	@Test
	void eachInstanceGetsItsOwnFirstAdministrator() throws Exception {
		// Its own central database keeps the instances and first administrators made here apart
		// from those of the shared server.
		ServerProcess own = startCloudServer("cloud-first-user");
		try {
			// an administrator is a role on the instance's PostgreSQL: both instances use the local one
			assertEquals(201, send(own.baseUrl(), "/db-pools.json?id=local&master=127.0.0.1:" + ServerProcess.PG_PORT, "POST", true).statusCode());
			assertEquals(201, send(own.baseUrl(), "/i/first.json?set-dbServerPool=local", "POST", true).statusCode());
			HttpResponse<String> first = ServerProcess.send(ServerProcess.firstUserRequest(own.baseUrl()));
			assertTrue(first.body().contains("\"success\":true"), first.statusCode() + " " + first.body());
			// Once the first administrator exists, another first-user request is answered with 307
			// instead of creating one.
			assertEquals(307, ServerProcess.send(ServerProcess.firstUserRequest(own.baseUrl())).statusCode());

			assertEquals(201, send(own.baseUrl(), "/i.json?id=second&host=localhost&port=" + own.port, "POST", false).statusCode());
			assertEquals(201, send(own.baseUrl(), "/i/second.json?set-dbServerPool=local", "POST", true).statusCode());
			// The request goes through localhost, the address of instance second, and its first
			// user is created although instance first already has one.
			HttpResponse<String> second = ServerProcess.send(ServerProcess.firstUserRequest("http://localhost:" + own.port));
			assertTrue(second.body().contains("\"success\":true"), second.statusCode() + " " + second.body());
		} finally {
			own.stop();
		}
	}

	@Test
	void dbServerPoolsAreClosedByTheLicenceExceptToInstanceAdministration() throws Exception {
		// Without the instance-admin header the pool resource answers 404, as if it did not exist.
		assertEquals(404, send(server.baseUrl(), "/db-pools.json", "GET", false).statusCode());

		HttpResponse<String> created = send(server.baseUrl(), "/db-pools.json?id=p1&master=127.0.0.1:5445&slave=127.0.0.2:5445", "POST", true);
		assertEquals(201, created.statusCode(), created.body());
		// A pool id can be created only once; the repeat is refused with 400.
		assertEquals(400, send(server.baseUrl(), "/db-pools.json?id=p1&master=127.0.0.1:5445", "POST", true).statusCode());
		HttpResponse<String> pools = send(server.baseUrl(), "/db-pools.json", "GET", true);
		assertTrue(pools.body().contains("\"id\":\"p1\",\"master\":\"127.0.0.1:5445\""), pools.body());
		assertTrue(pools.body().contains("127.0.0.2:5445"), pools.body());

		// Host pooled on port 1 is never contacted; this instance is managed only through the base
		// URL.
		assertEquals(201, send(server.baseUrl(), "/i.json?id=pooled&host=pooled&port=1", "POST", false).statusCode());
		assertEquals(201, send(server.baseUrl(), "/i/pooled.json?set-dbServerPool=p1", "POST", true).statusCode());
		HttpResponse<String> pooled = send(server.baseUrl(), "/i/pooled.json", "GET", true);
		assertTrue(pooled.body().contains("\"dbServerPool\":\"p1\""), pooled.body());

		// no database server answers at the pool's address: the renaming fails, and the pool stays
		// without name mangling, so the request can be repeated
		HttpResponse<String> mangling = send(server.baseUrl(), "/db-pools/p1/enable-name-mangling", "PUT", true);
		assertEquals(500, mangling.statusCode(), mangling.body());
		assertEquals(500, send(server.baseUrl(), "/db-pools/p1/enable-name-mangling", "PUT", true).statusCode());
	}
}
