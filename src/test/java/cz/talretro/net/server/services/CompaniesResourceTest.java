package cz.talretro.net.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cz.talretro.net.server.WebSession;

/**
 * The companies of the server. The START licence allows no company, so the list is
 * empty, creating one is refused, and backup, restore and maintenance find no company or stop at
 * the licence.
 */
class CompaniesResourceTest {

	private static final String LICENCE_REFUSAL = "Funkce není povolena v licenci.";

	@Test
	void listsTheCompaniesOfTheServer() throws Exception {
		WebSession admin = WebSession.admin();
		for (String path : new String[] { "/c.json", "/c-all.json", "/c-all.json?extendedInfo=true" }) {
			HttpResponse<String> list = admin.get(path);
			assertEquals(200, list.statusCode(), path);
			assertEquals("{\"companies\":\"\"}", list.body(), path);
		}
		HttpResponse<String> html = admin.get("/c");
		assertEquals(200, html.statusCode());
		assertTrue(html.body().contains("Žádná firma"), html.body());
		// the lists of API v2 and v3 need the licence feature flexi-app
		for (String path : new String[] { "/v2/c.json", "/v3/c.json" }) {
			HttpResponse<String> v = admin.get(path);
			assertEquals(402, v.statusCode(), path);
			assertTrue(v.body().contains(LICENCE_REFUSAL), v.body());
		}
		// without a login there is no list
		assertEquals(401, WebSession.anonymous().send("GET", "/c.json", null, null).statusCode());
	}

	@Test
	void creatingACompanyIsRefusedByTheStartLicence() throws Exception {
		WebSession admin = WebSession.admin();
		// the form, and a creation from the web: no web access in the licence
		assertEquals(402, admin.get("/admin/zalozeni-firmy").statusCode());
		HttpResponse<String> web = admin.send("POST", "/admin/zalozeni-firmy.xml", "application/x-www-form-urlencoded",
				WebSession.form("name", "Nová firma", "country", "CZ"));
		assertEquals(402, web.statusCode());
		assertTrue(web.body().contains(LICENCE_REFUSAL), web.body());
		// through the REST API, which the licence does not include, the address does not exist
		HttpResponse<String> api = admin.send("POST", "/admin/zalozeni-firmy", "application/x-www-form-urlencoded",
				WebSession.form("name", "Nová firma", "country", "CZ"), "application/json");
		assertEquals(404, api.statusCode());
		assertTrue(api.body().contains("Adresa není platná."), api.body());
		assertEquals("{\"companies\":\"\"}", admin.get("/c-all.json").body());
	}

	@Test
	void backupOfAnUnknownCompanyIsNotFound() throws Exception {
		WebSession admin = WebSession.admin();
		for (String path : new String[] { "/c/nic/backup", "/c-all/nic/backup" }) {
			HttpResponse<String> backup = admin.get(path);
			assertEquals(404, backup.statusCode(), path);
			assertTrue(backup.body().contains("Firma nic neexistuje."), backup.body());
		}
	}

	@Test
	void restoreIsRefusedByTheStartLicence() throws Exception {
		HttpResponse<String> restore = WebSession.admin().send("PUT", "/c/nic/restore.xml", "application/octet-stream", "not a backup");
		assertEquals(402, restore.statusCode());
		assertTrue(restore.body().contains(LICENCE_REFUSAL), restore.body());
	}

	@Test
	void maintenanceFindsNoUnknownCompanyAndEditingStopsAtTheLicence() throws Exception {
		WebSession admin = WebSession.admin();
		HttpResponse<String> statistics = admin.get("/c/nic/statistics.json");
		assertEquals(404, statistics.statusCode());
		assertTrue(statistics.body().contains("Firma nic neexistuje."), statistics.body());
		HttpResponse<String> upgrade = admin.send("POST", "/c-all/nic/database-upgrade.xml", null, null);
		assertEquals(404, upgrade.statusCode());
		assertTrue(upgrade.body().contains("Firma nic neexistuje."), upgrade.body());

		HttpResponse<String> edit = admin.send("PUT", "/c/nic.xml", "application/xml", "<company><name>Jiná</name></company>");
		assertEquals(402, edit.statusCode());
		assertTrue(edit.body().contains(LICENCE_REFUSAL), edit.body());
		HttpResponse<String> delete = admin.send("DELETE", "/c/nic.xml", null, null);
		assertEquals(402, delete.statusCode());
		assertTrue(delete.body().contains(LICENCE_REFUSAL), delete.body());
	}
}
