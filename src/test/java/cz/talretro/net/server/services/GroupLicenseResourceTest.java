package cz.talretro.net.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

import cz.talretro.net.server.WebSession;

/**
 * The licence of a group. No licence is stored, so the START licence is shown; an upload
 * that holds no licence is refused, and purchases stop at the licence.
 */
class GroupLicenseResourceTest {

	@Test
	void showsTheStartLicenceAndRefusesAFileWithoutALicence() throws Exception {
		WebSession admin = WebSession.admin();
		for (String path : new String[] { "/license.xml", "/default-license.xml", "/g/1/license.xml" }) {
			HttpResponse<String> licence = admin.get(path);
			assertEquals(200, licence.statusCode(), path + " " + licence.body());
			assertTrue(licence.body().contains("<companies>0</companies><id>START</id>") && licence.body().contains("<variant>start</variant>"),
					licence.body());
		}
		assertTrue(admin.get("/license").body().contains("<td>START</td>"));

		assertEquals(403, admin.send("PUT", "/license.json", "application/octet-stream", "no licence").statusCode());
		assertEquals(201, admin.send("PUT", "/u.json?jmeno=licence&heslo=Silne.Heslo.77&userType=AUTOMATIC&license_mgmt=true", null, null)
				.statusCode());
		WebSession manager = WebSession.login("licence", "Silne.Heslo.77");
		HttpResponse<String> upload = manager.send("PUT", "/license.json", "application/octet-stream", "no licence");
		assertEquals(400, upload.statusCode());
		assertTrue(upload.body().contains("Soubor neobsahuje licenci."), upload.body());
		assertTrue(manager.get("/license.xml").body().contains("<id>START</id>"));

		// purchases below /license are REST API calls, which the START licence hides
		assertEquals(404, manager.send("POST", "/license/add-user.json", null, null).statusCode());
		assertEquals(404, manager.get("/license/payment-info.json").statusCode());
	}
}
