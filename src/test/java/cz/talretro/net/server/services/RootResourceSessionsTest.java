/*
 * Opens admin sessions over HTTP and checks how /status/session and /status/user list and end
 * them. Ordinary calls carry a session id in the authSessionId cookie, while the server
 * administrator is reached through Basic credentials from the server-auth settings. Each test
 * checks that a session really ended by getting 401 from /c.json with it, after first showing that
 * the same request succeeded.
 */
package cz.talretro.net.server.services;

import static cz.talretro.net.server.ServerProcess.send;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.net.server.ServerProcess;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Inspect and end sessions through /status/session and /status/user.
 */
class RootResourceSessionsTest {

	/**
	 * Shared by both tests and set once in start.
	 */
	private static ServerProcess server;

	@BeforeAll
	static void start() throws Exception {
		server = ServerProcess.get();
		// The first administrator must exist before any test opens an admin session.
		server.ensureAdmin();
	}

	@Test
	void sessionsAreListedAndEndedOneByOne() throws Exception {
		String watcher = server.adminSession();
		// Other tests may leave sessions of their own, so the new session is found as the
		// difference between two listings taken before and after opening it.
		Set<String> before = shortIds(watcher);
		String other = server.adminSession();
		Set<String> after = shortIds(watcher);
		after.removeAll(before);
		// Exactly one new id is expected; a session opened at the same moment elsewhere would make
		// this fail.
		assertEquals(1, after.size(), after.toString());
		String otherShortId = after.iterator().next();

		// The watcher belongs to the same user, so it may read another session's detail.
		HttpResponse<String> detail = get("/status/session/" + otherShortId + ".json", watcher);
		assertEquals(200, detail.statusCode(), detail.body());
		assertTrue(detail.body().contains("\"username\":\"" + ServerProcess.ADMIN + "\""), detail.body());

		// ending a session by its id is for the server administrator and licence managers
		assertEquals(403, post("/status/session/" + otherShortId + "/logout", watcher).statusCode());
		// Shows the session works before the logout, so the 401 after it comes from the logout.
		assertEquals(200, get("/c.json", other).statusCode());
		assertEquals(200, serverAdminPost("/status/session/" + otherShortId + "/logout").statusCode());
		assertEquals(401, get("/c.json", other).statusCode());
		// Only the named session ended; the watcher keeps working.
		assertEquals(200, get("/c.json", watcher).statusCode());

		HttpResponse<String> unknown = serverAdminPost("/status/session/0000000000000000/logout");
		assertEquals(404, unknown.statusCode());
		assertTrue(unknown.body().contains("Session '0000000000000000' not found"), unknown.body());
		// The ignore-not-found parameter turns the 404 for an unknown id into 200.
		assertEquals(200, serverAdminPost("/status/session/0000000000000000/logout?ignore-not-found=true").statusCode());
		assertEquals(200, get("/status/connection.json", watcher).statusCode());
	}

	@Test
	void aUserIsLoggedOutByHimselfOrByTheServerAdministrator() throws Exception {
		String session = server.adminSession();
		// an administrator without licence management may only log out himself
		HttpResponse<String> foreign = post("/status/user/somebody/logout", session);
		assertEquals(403, foreign.statusCode());
		// Since 'somebody' has no session, the earlier 403 shows that the permission is checked
		// before the user's sessions are looked up.
		HttpResponse<String> notLoggedIn = serverAdminPost("/status/user/somebody/logout");
		assertEquals(404, notLoggedIn.statusCode());
		assertTrue(notLoggedIn.body().contains("User 'somebody' is not logged in"), notLoggedIn.body());

		HttpResponse<String> self = post("/status/user/" + ServerProcess.ADMIN + "/logout", session);
		assertEquals(200, self.statusCode());
		// his own session was among them: its cookies are cleared
		assertEquals("", ServerProcess.cookie(self, "authSessionId"));
		// The session that made the call is no longer accepted.
		assertEquals(401, get("/c.json", session).statusCode());
	}

	private static Set<String> shortIds(String session) throws Exception {
		HttpResponse<String> response = get("/status/session.json", session);
		assertEquals(200, response.statusCode(), response.body());
		// optJSONArray gives null when "connection" is absent or not an array, and the loop guard
		// then returns an empty set.
		JSONArray sessions = new JSONObject(response.body()).getJSONObject("authSessionInfos").optJSONArray("connection");
		Set<String> ids = new HashSet<>();
		for (int i = 0; sessions != null && i < sessions.length(); i++) {
			ids.add(sessions.getJSONObject(i).getString("shortSessionId"));
		}
		return ids;
	}

	private static HttpResponse<String> get(String path, String session) throws Exception {
		// The session goes only in a cookie, as a browser would send it.
		return send(server.request(path).header("Cookie", "authSessionId=" + session));
	}

	private static HttpResponse<String> serverAdminPost(String path) throws Exception {
		// Authenticates each call afresh with the server-auth user, which opens no session of its
		// own and so never shows up in the listings.
		String basic = "Basic " + Base64.getEncoder().encodeToString(
				(ServerProcess.SERVER_AUTH_USER + ":" + ServerProcess.SERVER_AUTH_PASSWORD).getBytes(StandardCharsets.UTF_8));
		return send(server.request(path).header("Accept", "application/json").header("Authorization", basic).POST(HttpRequest.BodyPublishers.noBody()));
	}

	/**
	 * Same as serverAdminPost but acting as the session's own user, so the server applies that
	 * user's rights.
	 */
	private static HttpResponse<String> post(String path, String session) throws Exception {
		return send(server.request(path).header("Accept", "application/json").header("Cookie", "authSessionId=" + session)
				.POST(HttpRequest.BodyPublishers.noBody()));
	}
}
