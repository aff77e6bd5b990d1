/*
 * Tests OTPVerificator against known six-digit TOTP values and for how much clock drift, input
 * formatting and bad secrets it tolerates.
 */
package cz.talretro.auth.totp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;

import org.junit.jupiter.api.Test;

class OTPVerificatorTest {

	/** "12345678901234567890", the SHA-1 seed of RFC 6238, in Base32. */
	private static final String RFC_SECRET = "GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ";

	@Test
	void codesAreTheRfc6238SixDigitCodes() throws Exception {
		byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
		long[] times = { 59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L };
		String[] codes = { "287082", "081804", "050471", "005924", "279037", "353130" };
		for (int i = 0; i < times.length; i++) {
			// Steps are 30 seconds, so the time in seconds is divided by 30 before computing the
			// code; for example T=59 is step 1.
			assertEquals(codes[i], code(key, times[i] / 30), "T=" + times[i]);
		}
	}

	@Test
	void theCurrentCodeAndItsNeighboursAreAccepted() throws Exception {
		OTPVerificator verificator = new OTPVerificator();
		byte[] key = "12345678901234567890".getBytes(StandardCharsets.US_ASCII);
		long step = System.currentTimeMillis() / 1000 / 30;
		String now = code(key, step);
		assertTrue(verificator.verifyOTP(RFC_SECRET, now));
		// A lowercase secret and a code split by spaces are still accepted.
		assertTrue(verificator.verifyOTP(RFC_SECRET.toLowerCase(), " " + now.substring(0, 3) + " " + now.substring(3)));
		// At least one neighbouring step must be accepted; which one is left open.
		assertTrue(verificator.verifyOTP(RFC_SECRET, code(key, step - 1)) || verificator.verifyOTP(RFC_SECRET, code(key, step + 1)));
		// Three steps away must fail, unless that code happens to equal the current one.
		if (!code(key, step + 3).equals(now)) {
			assertFalse(verificator.verifyOTP(RFC_SECRET, code(key, step + 3)));
		}
		// Seven digits, a letter, and a null or empty secret are all rejected.
		assertFalse(verificator.verifyOTP(RFC_SECRET, now + "0"));
		assertFalse(verificator.verifyOTP(RFC_SECRET, "12a456"));
		assertFalse(verificator.verifyOTP(null, now));
		assertFalse(verificator.verifyOTP("", now));

		// a new secret is usable: 20 bytes in Base32 without padding
		String secret = verificator.genTOTP();
		assertTrue(secret.matches("[A-Z2-7]{32}"), secret);
		// Label and issuer are percent-encoded, so the space and the at sign become %20 and %40.
		assertEquals("otpauth://totp/Talre%20Tro:jan%40x.cz?secret=" + secret + "&issuer=Talre%20Tro&algorithm=SHA1&digits=6&period=30",
				verificator.getOTPUrl("jan@x.cz", "Talre Tro", secret));

		LocalDateTime server = LocalDateTime.of(2024, 1, 1, 12, 0);
		// Thirty seconds behind is within tolerance, thirty-one ahead is not.
		assertFalse(verificator.isTimeDifferenceSignificant(server.minusSeconds(30), server));
		assertTrue(verificator.isTimeDifferenceSignificant(server.plusSeconds(31), server));
	}

	/**
	 * Calls the private static code method by reflection, so a rename or a changed signature
	 * breaks these tests only at run time.
	 */
	private static String code(byte[] key, long step) throws Exception {
		Method code = OTPVerificator.class.getDeclaredMethod("code", byte[].class, long.class);
		code.setAccessible(true);
		return (String) code.invoke(null, key, step);
	}
}
