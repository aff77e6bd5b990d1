/*
 * Checks how an instance name, given here by a lambda as "inst", is put before company database
 * and role names with a $ separator, removed again, written into a JDBC URL, and cut so that names
 * fit in 63 characters.
 */
package cz.talretro.net.server.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class InstanceAwareDbNameManglingTest {

	private final InstanceAwareDbNameMangling mangling = new InstanceAwareDbNameMangling(() -> "inst");

	@Test
	void companyDatabasesAndRolesCarryTheInstanceName() {
		assertEquals("inst$firma", mangling.mangleDbName("firma"));
		// A name that already carries the prefix is not prefixed a second time.
		assertEquals("inst$firma", mangling.mangleDbName("inst$firma"));
		assertEquals("centralServer", mangling.mangleDbName("centralServer"));
		assertEquals("firma", mangling.unmangle("inst$firma"));
		assertEquals("jdbc:postgresql://h:5432/inst$firma?ssl=false",
				mangling.mangleConnectionUrl("jdbc:postgresql://h:5432/firma?ssl=false"));
		assertEquals("inst$ucetni_firmarole", mangling.createCompanyRoleName("Účetní firma"));
	}

	@Test
	void longNamesAreCutToThePostgresLimit() {
		String longName = "x".repeat(80);
		assertEquals(63, mangling.mangleDbName(longName).length());
		String role = mangling.mangleRoleName(longName);
		assertEquals(63, role.length());
		assertTrue(role.matches("inst\\$x{49}_[0-9a-f]{8}"), role);
		// 54 + 4 = 58 characters, which is five short of 63, the length of the "inst$" prefix.
		assertEquals("y".repeat(54) + "_tmp", mangling.dbNameWithSuffix("y".repeat(70), "_tmp"));
	}
}
