package cz.talretro.net.server.services;

import static cz.talretro.net.server.ServerProcess.send;
import static org.junit.jupiter.api.Assertions.assertEquals;

import cz.talretro.net.server.ServerProcess;

import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * The password reset belongs to the web access, which the START licence does not grant.
 */
class PasswordResetResourceTest {

	@Test
	void resettingAPasswordBeginsBehindTheLicence() throws Exception {
		ServerProcess server = ServerProcess.get();
		server.ensureAdmin();
		String[][] requests = {
				{ "/password-reset/send-email", "<talretro><email>" + ServerProcess.ADMIN_EMAIL + "</email></talretro>" },
				{ "/password-reset/set-password", "<talretro><resetToken>x</resetToken><password>Nove.Heslo-9</password></talretro>" } };
		for (String[] request : requests) {
			// an API client does not find it, a browser is told that the licence lacks it
			HttpResponse<String> api = send(server.request(request[0]).header("Content-Type", "application/xml").header("Accept", "application/xml")
					.POST(HttpRequest.BodyPublishers.ofString(request[1])));
			assertEquals(404, api.statusCode(), api.body());
			HttpResponse<String> web = send(server.request(request[0]).header("Content-Type", "application/xml").header("Accept", "text/html")
					.POST(HttpRequest.BodyPublishers.ofString(request[1])));
			assertEquals(402, web.statusCode(), web.body());
		}
		// the password is unchanged
		HttpResponse<String> login = send(server.request("/login-logout/login.json").header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString("username=" + ServerProcess.ADMIN + "&password=" + ServerProcess.ADMIN_PASSWORD)));
		assertEquals(200, login.statusCode());
	}
}
