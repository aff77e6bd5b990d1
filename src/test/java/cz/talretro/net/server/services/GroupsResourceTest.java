package cz.talretro.net.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cz.talretro.net.server.WebSession;

/**
 * Licence groups (/g). The START licence has no feature account-office, so no group can be
 * created or exported; the default group can be renamed but not deleted.
 */
class GroupsResourceTest {

	@Test
	void listsRenamesAndKeepsTheDefaultGroup() throws Exception {
		WebSession admin = WebSession.admin();
		String list = admin.get("/g.json").body();
		assertTrue(list.contains("\"id\":1") && list.contains("\"default\":true") && list.contains("\"licenseId\":\"START\"")
				&& list.contains("\"maxLicenseCompanies\":0"), list);
		// managing groups needs the licence-management right, which the first administrator lacks
		assertEquals(403, admin.send("PUT", "/g/1.json?nazev=Hlavni", null, null).statusCode());
		assertEquals(403, admin.send("PUT", "/g.json?nazev=Druha", null, null).statusCode());

		assertEquals(201, admin.send("PUT", "/u.json?jmeno=skupiny&heslo=Silne.Heslo.77&userType=AUTOMATIC"
				+ "&license_mgmt=true&manage_all=true&create_user=true", null, null).statusCode());
		WebSession manager = WebSession.login("skupiny", "Silne.Heslo.77");

		HttpResponse<String> create = manager.send("PUT", "/g.json?nazev=Druha", null, null);
		assertEquals(403, create.statusCode());
		assertTrue(create.body().contains("Missing license feature: account-office"), create.body());

		HttpResponse<String> renamed = manager.send("PUT", "/g/1.json?nazev=%20Hlavni%20", null, null);
		assertEquals(201, renamed.statusCode());
		assertTrue(renamed.headers().firstValue("Location").orElse("").endsWith("/g/1"));
		assertTrue(manager.get("/g/1.json").body().contains("\"name\":\"Hlavni\""));
		// a blank name, or licence fields, are refused; the name stays
		HttpResponse<String> blank = manager.send("POST", "/g/1.json?nazev=%20", null, null);
		assertEquals(400, blank.statusCode());
		assertTrue(blank.body().contains("'nazev'"), blank.body());
		assertEquals(403, manager.send("PUT", "/g/1.json?nazev=X&variant=business", null, null).statusCode());
		assertTrue(manager.get("/g/1.json").body().contains("\"name\":\"Hlavni\""));
		assertEquals(201, manager.send("PUT", "/g/1.json?nazev=default", null, null).statusCode());

		HttpResponse<String> delete = manager.send("DELETE", "/g/1.json", null, null);
		assertEquals(400, delete.statusCode());
		assertTrue(delete.body().contains("Nelze smazat skupinu '1': jedná se o výchozí skupinu."), delete.body());
		assertEquals(404, manager.get("/g/99.json").statusCode());

		// the companies-migration export needs account-office too
		assertEquals(403, manager.send("GET", "/g/companies-migration", null, null, "application/octet-stream").statusCode());
	}
}
