/*
 * Exercises the user resource under /u of a running server through WebSession. An administrator
 * session creates users either from a JSON body or from the jmeno and heslo query parameters, then
 * reads, updates, blocks and deletes them. Each answer is checked by status code, Location header
 * and substrings of the body. Logins of the created users show the effect of passwords and
 * blocking, and a plain user session shows the limits of its rights. The 2FA test computes its own
 * TOTP codes from the secret the server hands out, so both sides must be on the same 30-second
 * step.
 */
package cz.talretro.net.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.ByteBuffer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base32;
import org.junit.jupiter.api.Test;

import cz.talretro.net.server.WebSession;

/**
 * Users of the server (/u), managed by the first administrator.
 */
class UsersResourceTest {

	/**
	 * Content type sent with JSON bodies; calls that carry their data in the query pass null for
	 * both type and body instead.
	 */
	private static final String JSON = "application/json";

	@Test
	void createsReadsUpdatesBlocksAndDeletesAUser() throws Exception {
		WebSession admin = WebSession.admin();
		// Created with a mixed-case name: the Location keeps the name as sent, while the reads
		// below address it, and get it back, in lower case.
		HttpResponse<String> created = admin.send("PUT", "/u.json", JSON,
				"{\"user\":{\"username\":\"Jana\",\"password\":\"Silne.Heslo.77\",\"email\":\"jana@example.com\",\"userType\":\"AUTOMATIC\"}}");
		assertEquals(201, created.statusCode(), created.body());
		assertTrue(created.headers().firstValue("Location").orElse("").endsWith("/u/Jana"));
		// the name is kept in lower case
		String read = admin.get("/u/jana.json").body();
		assertTrue(read.contains("\"username\":\"jana\"") && read.contains("\"email\":\"jana@example.com\""), read);
		// A second creation that differs only in case hits the same lower-cased name and is
		// refused with 409 Conflict.
		assertEquals(409, admin.send("PUT", "/u.json", JSON, "{\"user\":{\"username\":\"JANA\"}}").statusCode());

		// update and block with a reason: the user can log in no more and is told why
		HttpResponse<String> blocked = admin.send("POST", "/u/jana.json", JSON,
				"{\"user\":{\"givenName\":\"Jana\",\"blocked\":true,\"blockedText\":\"Dovolena\"}}");
		assertEquals(200, blocked.statusCode(), blocked.body());
		read = admin.get("/u/jana.json").body();
		assertTrue(read.contains("\"givenName\":\"Jana\"") && read.contains("\"blocked\":true")
				&& read.contains("\"blockedText\":\"Dovolena\""), read);
		HttpResponse<String> login = WebSession.login(WebSession.anonymous(), "jana", "Silne.Heslo.77");
		// A blocked login is answered not with an error status but with a redirect whose Location
		// carries the error code followed by the URL-encoded reason, the colon as %3A and the
		// space as +.
		assertTrue(login.headers().firstValue("Location").orElse("").contains("error=loginDialogBlokovanyUzivatel%3A+Dovolena"),
				login.headers().toString());

		// unblocking drops the reason and lets the user in
		assertEquals(200, admin.send("POST", "/u/jana.json", JSON, "{\"user\":{\"blocked\":false}}").statusCode());
		read = admin.get("/u/jana.json").body();
		// The key must be gone, not just emptied, so the check looks for the absence of
		// blockedText.
		assertTrue(read.contains("\"blocked\":false") && !read.contains("blockedText"), read);
		WebSession.login("jana", "Silne.Heslo.77");

		// DELETE carries no body, so type and body are null; the read that follows gets 404 with a
		// message naming the user.
		assertEquals(200, admin.send("DELETE", "/u/jana.json", null, null).statusCode());
		HttpResponse<String> gone = admin.get("/u/jana.json");
		assertEquals(404, gone.statusCode());
		assertTrue(gone.body().contains("Uživatel 'jana' neexistuje."), gone.body());
	}

	@Test
	void refusesWeakPasswordsWrongInputAndMissingRights() throws Exception {
		WebSession admin = WebSession.admin();
		// a password below the minimum length is not set: the user exists but cannot log in
		assertEquals(201, admin.send("PUT", "/u.json?jmeno=slaby&heslo=a&userType=AUTOMATIC", null, null).statusCode());
		assertTrue(WebSession.login(WebSession.anonymous(), "slaby", "a").headers().firstValue("Location").orElse("").contains("error="));
		// nor may the password be the user name
		assertEquals(201, admin.send("PUT", "/u.json?jmeno=jmenoheslo&heslo=jmenoheslo&userType=AUTOMATIC", null, null).statusCode());
		assertTrue(WebSession.login(WebSession.anonymous(), "jmenoheslo", "jmenoheslo").headers().firstValue("Location").orElse("").contains("error="));
		assertEquals(201, admin.send("PUT", "/u.json?jmeno=silny&heslo=Silne.Heslo.77&userType=AUTOMATIC", null, null).statusCode());
		// Only this user, with a valid password, gets a session; it is used below to check what a
		// user without administration rights may do.
		WebSession user = WebSession.login("silny", "Silne.Heslo.77");

		HttpResponse<String> email = admin.send("PUT", "/u.json", JSON, "{\"user\":{\"username\":\"e\",\"email\":\"spatny\"}}");
		assertEquals(400, email.statusCode());
		assertTrue(email.body().contains("email@domena.cz"), email.body());
		// Data given both in the query and in the JSON body is refused as a whole rather than
		// merged.
		HttpResponse<String> both = admin.send("PUT", "/u.json?jmeno=x", JSON, "{\"user\":{\"username\":\"y\"}}");
		assertEquals(400, both.statusCode());
		assertTrue(both.body().contains("Data v těle požadavku nelze kombinovat s URL parametry."), both.body());
		// WebSession.ADMIN is the name of the calling administrator's own account, so this request
		// tries to block the caller.
		HttpResponse<String> self = admin.send("POST", "/u/" + WebSession.ADMIN + ".json", JSON, "{\"user\":{\"blocked\":true}}");
		assertEquals(400, self.statusCode());
		assertTrue(self.body().contains("Nelze zablokovat vlastní uživatelský účet."), self.body());

		// a user without the right to create users creates, blocks and deletes nobody
		assertEquals(403, user.send("PUT", "/u.json?jmeno=cizi&heslo=Silne.Heslo.77", null, null).statusCode());
		// (other users it does not even see)
		assertEquals(404, user.send("POST", "/u/slaby.json", JSON, "{\"user\":{\"blocked\":true}}").statusCode());
		assertEquals(403, user.send("DELETE", "/u/silny.json", null, null).statusCode());
		// Confirms that the refused POST above left the other user unblocked.
		assertTrue(admin.get("/u/slaby.json").body().contains("\"blocked\":false"));
	}

	@Test
	void enablesAndDisablesTwoFactorAuthenticationWithATotpCode() throws Exception {
		WebSession admin = WebSession.admin();
		assertEquals(201, admin.send("PUT", "/u.json?jmeno=dvoufaz&heslo=Silne.Heslo.77&userType=AUTOMATIC", null, null).statusCode());

		HttpResponse<String> qr = admin.get("/u/dvoufaz/qrcode-2fa");
		assertEquals(200, qr.statusCode());
		assertTrue(qr.headers().firstValue("Content-Type").orElse("").startsWith("image/png"));
		// The Base32 secret comes in a response header beside the PNG image; orElseThrow fails the
		// test if the header is missing.
		String secret = qr.headers().firstValue("Secret").orElseThrow();

		// A code that differs in every digit from the current one must be refused with 400 and
		// must leave 2FA switched off.
		HttpResponse<String> wrong = admin.send("PUT", "/u/dvoufaz/enable-2fa.json?secret=" + secret + "&otp=" + other(totp(secret)), null, null);
		assertEquals(400, wrong.statusCode());
		assertTrue(admin.get("/u/dvoufaz/status-2fa.json").body().contains("false"));

		HttpResponse<String> enabled = admin.send("PUT", "/u/dvoufaz/enable-2fa.json?secret=" + secret + "&otp=" + totp(secret), null, null);
		assertEquals(200, enabled.statusCode(), enabled.body());
		String status = admin.get("/u/dvoufaz/status-2fa.json").body();
		assertTrue(status.contains("true"), status);
		assertTrue(admin.get("/u/dvoufaz.json").body().contains("\"twoPhaseAuthEnabled\":true"));
		// a second secret is neither issued nor taken while one is stored
		assertEquals(403, admin.get("/u/dvoufaz/qrcode-2fa").statusCode());
		// Even a valid code for the same secret is refused once a secret is stored.
		assertEquals(403, admin.send("PUT", "/u/dvoufaz/enable-2fa.json?secret=" + secret + "&otp=" + totp(secret), null, null).statusCode());

		// disabling needs a code of the stored secret
		assertEquals(400, admin.send("PUT", "/u/dvoufaz/disable-2fa.json?otp=" + other(totp(secret)), null, null).statusCode());
		assertEquals(200, admin.send("PUT", "/u/dvoufaz/disable-2fa.json?otp=" + totp(secret), null, null).statusCode());
		assertTrue(admin.get("/u/dvoufaz/status-2fa.json").body().contains("false"));
		// After disabling, no secret is stored, so a further disable is refused with 403 even with
		// a fresh code.
		assertEquals(403, admin.send("PUT", "/u/dvoufaz/disable-2fa.json?otp=" + totp(secret), null, null).statusCode());
	}

	/** RFC 6238 code of the Base32 secret now: HMAC-SHA1, 30 s steps, 6 digits. */
	static String totp(String secret) throws Exception {
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(new Base32().decode(secret), "HmacSHA1"));
		// The counter is the number of whole 30-second steps since the epoch, written as a
		// big-endian 8-byte value; at 90 000 ms it is 3.
		byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(System.currentTimeMillis() / 30_000).array());
		// Dynamic truncation: the low four bits of the last byte pick an offset from 0 to 15, so
		// the four bytes read always end within the 20-byte SHA-1 hash.
		int offset = hash[hash.length - 1] & 0x0f;
		// The top bit is masked off, so the 31-bit value is never negative.
		int binary = ((hash[offset] & 0x7f) << 24) | ((hash[offset + 1] & 0xff) << 16) | ((hash[offset + 2] & 0xff) << 8)
				| (hash[offset + 3] & 0xff);
		// The remainder keeps six digits, and %06d pads it with leading zeros, so 42 becomes
		// 000042.
		return String.format("%06d", binary % 1_000_000);
	}

	/** A code that differs from the given one in every digit. */
	private static String other(String code) {
		StringBuilder other = new StringBuilder();
		for (char c : code.toCharArray()) {
			// Each digit is shifted by 5 modulo 10, so 3 becomes 8 and 7 becomes 2; a shift of 5
			// never maps a digit to itself, so every position differs.
			other.append((char) ('0' + (c - '0' + 5) % 10));
		}
		// Checks the helper itself before its code is sent as a wrong one.
		assertNotEquals(code, other.toString());
		return other.toString();
	}
}
