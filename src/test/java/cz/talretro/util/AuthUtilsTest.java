/*
 * Checks the stored password form type:salt:digest, both for fixed hash names and for the PBKDF2
 * form given to new passwords.
 */
package cz.talretro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AuthUtilsTest {

	@Test
	void theStoredFormIsTypeSaltAndTheDigestOfSaltAndPassword() {
		// the digests of "abc" (FIPS 180 and RFC 1321 examples), split into salt "ab" and password "c"
		assertEquals("md5:ab:900150983cd24fb0d6963f7d28e17f72", AuthUtils.encryptPassword("c", "md5", "ab"));
		// The type is kept as given, here SHA1 in capitals, and isHashSupported accepts SHA512 in
		// capitals too.
		assertEquals("SHA1:ab:a9993e364706816aba3e25717850c26c9cd0d89d", AuthUtils.encryptPassword("c", "SHA1", "ab"));
		assertEquals("sha256:ab:ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", AuthUtils.encryptPassword("c", "sha256", "ab"));
		assertTrue(AuthUtils.encryptPassword("c", "sha512", "ab").startsWith("sha512:ab:ddaf35a193617aba"));
		// An unknown type is an IllegalArgumentException, not a fallback to another hash.
		assertThrows(IllegalArgumentException.class, () -> AuthUtils.encryptPassword("c", "sha3", "ab"));

		AuthUtils utils = new AuthUtils();
		assertTrue(utils.isHashSupported("SHA512"));
		assertFalse(utils.isHashSupported("crypt"));
		// null is answered with false, not with an exception.
		assertFalse(utils.isHashSupported(null));

		// new passwords: PBKDF2 with a fresh 32-character salt
		String stored = utils.encryptPasswordForSave("Tajne.Heslo-42");
		assertTrue(stored.matches("pbkdf2:[0-9a-f]{32}:[0-9a-f]{64}"), stored);
		String salt = stored.split(":")[1];
		// The same password and salt give the same stored text, so a login can be checked by
		// recomputing it with the salt taken from the stored form.
		assertEquals(stored, AuthUtils.encryptPassword("Tajne.Heslo-42", "pbkdf2", salt));
		// Each save draws a new salt, so two saves of one password differ.
		assertNotEquals(stored, utils.encryptPasswordForSave("Tajne.Heslo-42"));
	}
}
