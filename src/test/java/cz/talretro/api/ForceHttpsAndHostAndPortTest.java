/*
 * Checks the parsing of the force-HTTPS setting and of host:port values, including their error
 * cases.
 */
package cz.talretro.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import cz.talretro.service.WSBusinessException;

class ForceHttpsAndHostAndPortTest {

	@Test
	void forceHttpsSettingValues() {
		// Values are trimmed and compared without case; null and false give NO, and REDIRECT
		// counts as enabled.
		assertEquals(ForceHttps.YES, ForceHttps.from(" TRUE "));
		assertEquals(ForceHttps.YES, ForceHttps.from("yes"));
		assertEquals(ForceHttps.REDIRECT, ForceHttps.from("redirect"));
		assertEquals(ForceHttps.NO, ForceHttps.from("false"));
		assertEquals(ForceHttps.NO, ForceHttps.from(null));
		assertTrue(ForceHttps.REDIRECT.isEnabled());
		assertFalse(ForceHttps.NO.isEnabled());
	}

	@Test
	void hostAndPortIsParsedAndWrittenBack() throws Exception {
		// Brackets around an IPv6 host are dropped on parsing and put back by toString; equality
		// and hash ignore the host's case.
		HostAndPort v6 = HostAndPort.from(" [::1]:5434 ");
		assertEquals("::1", v6.getHost());
		assertEquals(5434, v6.getPort());
		assertEquals("[::1]:5434", v6.toString());
		assertEquals(HostAndPort.from("Server.Local:80"), HostAndPort.from("server.local:80"));
		assertEquals(HostAndPort.from("Server.Local:80").hashCode(), HostAndPort.from("server.local:80").hashCode());
		// A missing host or port, a non-number, a port over 65535, an unbracketed IPv6 address and
		// null all fail with WSBusinessException, while uncheckedFrom fails with
		// IllegalArgumentException.
		for (String bad : new String[] { "host", "host:", ":80", "host:x", "host:65536", "::1:80", null }) {
			assertThrows(WSBusinessException.class, () -> HostAndPort.from(bad), bad);
		}
		assertThrows(IllegalArgumentException.class, () -> HostAndPort.uncheckedFrom("host"));
	}
}
