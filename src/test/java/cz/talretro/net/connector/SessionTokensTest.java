package cz.talretro.net.connector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.util.AuthUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The rules of the session id (its secret never shown) and of the refresh token (only its hash
 * stored, 30 days valid).
 */
class SessionTokensTest {

	@Test
	void anAuthSessionIdShowsOnlyItsShortDigest() throws Exception {
		AuthSessionId id = new AuthSessionId("secret-session-1");
		assertTrue(id.getShortId().matches("[0-9a-f]{16}"), id.getShortId());
		assertEquals(id.getShortId(), id.toString());
		assertNotEquals(id.getShortId(), new AuthSessionId("secret-session-2").getShortId());
		// equal by the full id; the short id is recomputed after serialisation
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(id);
		}
		AuthSessionId copy = (AuthSessionId) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals(id, copy);
		assertEquals(id.getShortId(), copy.getShortId());
		assertNull(AuthSessionId.valueOf(null));
		assertThrows(IllegalArgumentException.class, () -> new AuthSessionId(null));
	}

	@Test
	void aRefreshTokenKeepsOnlyTheHashAndExpires() {
		RefreshToken token = RefreshToken.newToken("t4-user", "3f1c2b4e-uuid");
		assertEquals(64, token.getPlainToken().length());
		String[] stored = token.getHashedToken().split(":");
		assertEquals(token.getHashedToken(), AuthUtils.encryptPassword(token.getPlainToken(), stored[0], stored[1]));
		assertTrue(token.hasValidToken());
		assertTrue(token.isValidAndNotOlderThan(12));

		// what the client sends back is parsed into uuid and plain secret
		RefreshToken sent = RefreshToken.fromFullToken(token.getFullToken());
		assertEquals("3f1c2b4e-uuid", sent.getUuid());
		assertEquals(token.getPlainToken(), sent.getPlainToken());
		for (String bad : new String[] { "no-separator", ":secret", "uuid:" }) {
			assertThrows(IllegalArgumentException.class, () -> RefreshToken.fromFullToken(bad), bad);
		}
		assertThrows(IllegalArgumentException.class, () -> RefreshToken.fromFullToken(null));

		// issued 13 hours ago: still valid, but older than 12 hours
		long now = System.currentTimeMillis();
		Date expiry = new Date(now + TimeUnit.DAYS.toMillis(RefreshToken.VALIDITY_DAYS) - TimeUnit.HOURS.toMillis(13));
		RefreshToken older = new RefreshToken("t4-user", "u", null, token.getHashedToken(), expiry);
		assertTrue(older.hasValidToken());
		assertFalse(older.isValidAndNotOlderThan(12));
		assertTrue(older.isValidAndNotOlderThan(14));
		// a stored token has no full form; an expired or empty one is not valid
		assertNull(older.getFullToken());
		assertFalse(new RefreshToken("t4-user", "u", null, token.getHashedToken(), new Date(now - 1000)).hasValidToken());
		assertFalse(RefreshToken.empty("t4-user").hasValidToken());
		assertFalse(RefreshToken.empty("t4-user").isValidAndNotOlderThan(12));
	}
}
