package cz.talretro.net.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cz.talretro.net.server.WebSession;

/**
 * Users' access to companies (/a). Without companies nobody has an access row; the list
 * shows whom the logged-in user may manage.
 */
class UsersAccessResourceTest {

	@Test
	void listsUsersAccessToCompanies() throws Exception {
		WebSession admin = WebSession.admin();
		assertEquals(201, admin.send("PUT", "/u.json?jmeno=pristup&given_name=Petra&heslo=Silne.Heslo.77&userType=AUTOMATIC", null, null).statusCode());

		String all = admin.get("/a.json").body();
		assertTrue(all.contains("{\"username\":\"" + WebSession.ADMIN + "\",\"name\":\"" + WebSession.ADMIN + "\"}") && all.contains("{\"username\":\"pristup\",\"name\":\"Petra\"}"), all);
		HttpResponse<String> one = admin.get("/a/pristup.json");
		assertEquals(200, one.statusCode());
		assertEquals("{\"userAccess\":{\"userAccess\":{\"username\":\"pristup\",\"name\":\"Petra\"}}}", one.body());
		HttpResponse<String> unknown = admin.get("/a/nikdo.json");
		assertEquals(404, unknown.statusCode());
		assertTrue(unknown.body().contains("Uživatel 'nikdo' neexistuje."), unknown.body());

		// a user who manages nobody sees only himself and may grant no access
		WebSession user = WebSession.login("pristup", "Silne.Heslo.77");
		String own = user.get("/a.json").body();
		assertTrue(own.contains("\"username\":\"pristup\"") && !own.contains("\"username\":\"" + WebSession.ADMIN + "\""), own);
		assertEquals(404, user.get("/a/" + WebSession.ADMIN + ".json").statusCode());
		assertEquals(403, user.send("PUT", "/a.json?username=pristup", null, null).statusCode());
		// an administrator passes the check; granting through /a is not implemented on this server
		assertEquals(501, admin.send("PUT", "/a.json?username=pristup", null, null).statusCode());
	}
}
