/*
 * Sends requests to a shared server with an admin session cookie. For each mix of path suffix and
 * Accept header, it checks either the Content-Type and the start of the body, or the status and
 * the error page.
 */
package cz.talretro.net.server.http;

import static cz.talretro.net.server.ServerProcess.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.net.server.ServerProcess;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The representation follows the suffix or the Accept header; errors are rendered in it.
 */
class MyUriConnegFilterTest {

	private static ServerProcess server;
	private static String session;

	@BeforeAll
	static void start() throws Exception {
		// Started once for all tests of the class; the session is sent as the authSessionId
		// cookie.
		server = ServerProcess.get();
		session = server.adminSession();
	}

	@Test
	void theSuffixOrTheAcceptHeaderChoosesTheRepresentation() throws Exception {
		assertRepresentation(get("/status-check.xml", "*/*"), "application/xml", "<?xml version=\"1.0\" ?><status>");
		assertRepresentation(get("/status-check.json", "*/*"), "application/json", "{\"status\":{");
		assertRepresentation(get("/status-check", "application/json"), "application/json", "{\"status\":{");
		assertRepresentation(get("/status-check", "application/xml"), "application/xml", "<?xml version=\"1.0\" ?><status>");
		// the suffix wins over the Accept header
		assertRepresentation(get("/status-check.json", "application/xml,text/html"), "application/json", "{\"status\":{");
		// a resource that has no representation of the kind asked for
		HttpResponse<String> ping = get("/ping", "text/html");
		// 406 is answered with an HTML error page.
		assertEquals(406, ping.statusCode());
		assertTrue(ping.body().contains("<title>Chyba požadavku</title>"), ping.body());
	}

	@Test
	void errorsAreRenderedByTheMappersInTheChosenRepresentation() throws Exception {
		HttpResponse<String> html = get("/status/session/nosuchsession", "text/html");
		assertEquals(404, html.statusCode());
		assertTrue(html.body().contains("<title>Stránka nenalezena</title>"), html.body());
		// The 404 page names the path that was asked for.
		assertTrue(html.body().contains("/status/session/nosuchsession"), html.body());

		// The .json suffix wins over the text/html Accept header for errors too.
		HttpResponse<String> json = get("/status/session/nosuchsession.json", "text/html");
		assertRepresentation(json, "application/json", "{\"talretro\":{\"success\":\"false\"");
		assertEquals(404, json.statusCode());
		HttpResponse<String> xml = get("/status/session/nosuchsession.xml", "*/*");
		assertRepresentation(xml, "application/xml", "<?xml version=\"1.0\" ?><talretro version=\"1.0\"><success>false</success>");
		assertEquals(404, xml.statusCode());
	}

	private static void assertRepresentation(HttpResponse<String> response, String type, String start) {
		// Parameters after ";", such as charset, are dropped; a missing header compares as an
		// empty string, so the assertion fails with the body as its message.
		assertEquals(type, response.headers().firstValue("Content-Type").orElse("").split(";")[0], response.body());
		assertTrue(response.body().startsWith(start), response.body());
	}

	private static HttpResponse<String> get(String path, String accept) throws Exception {
		// Each request carries both the given Accept header and the session cookie.
		return send(server.request(path).header("Accept", accept).header("Cookie", "authSessionId=" + session));
	}
}
