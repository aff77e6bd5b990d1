/*
 * Checks that CloudConfig.create merges two property sets, the cloud file first and the server
 * configuration second, returning null without a couchdb host and filling defaults otherwise.
 */
package cz.talretro.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class CloudConfigTest {

	/**
	 * Expects an even count of arguments, each key followed by its value.
	 */
	private static Properties properties(String... keysAndValues) {
		Properties properties = new Properties();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
		}
		return properties;
	}

	@Test
	void cloudModeNeedsACouchdbHostAndTheCloudFileWinsOverTheServerConfiguration() {
		// A port alone, or a blank host even with no server properties, gives no config.
		assertNull(CloudConfig.create(properties(CloudConfig.COUCHDB_PORT, "1234"), properties()));
		assertNull(CloudConfig.create(properties(CloudConfig.COUCHDB_HOST, "  "), null));

		// Host taken from the server side only; every other value falls back to its default.
		CloudConfig defaults = CloudConfig.create(properties(), properties(CloudConfig.COUCHDB_HOST, "couch"));
		assertEquals("couch", defaults.getCouchdbHost());
		assertEquals(5984, defaults.getCouchdbPort());
		assertEquals("central-server", defaults.getCouchdbCentralServerDatabase());
		assertFalse(defaults.isCouchdbUseSsl());
		assertTrue(defaults.isMultiInstance());
		assertNull(defaults.getMigrateDataHosts());

		// The cloud host wins, while username and database absent from the cloud file come from
		// the server side; the port is trimmed, a hardcoded instance turns multi-instance off and
		// empty items of the host list are dropped.
		CloudConfig config = CloudConfig.create(
				properties(CloudConfig.COUCHDB_HOST, "cloud-couch", CloudConfig.COUCHDB_PORT, " 6984 ", CloudConfig.COUCHDB_USE_SSL, "true",
						CloudConfig.HARDCODED_INSTANCE, "inst", CloudConfig.MIGRATE_DATA_HOSTS, "a, b,,c"),
				properties(CloudConfig.COUCHDB_HOST, "server-couch", CloudConfig.COUCHDB_USERNAME, "couchuser",
						CloudConfig.COUCHDB_DATABASE, "central"));
		assertEquals("cloud-couch", config.getCouchdbHost());
		assertEquals(6984, config.getCouchdbPort());
		assertEquals("couchuser", config.getCouchdbUsername());
		assertEquals("central", config.getCouchdbCentralServerDatabase());
		assertTrue(config.isCouchdbUseSsl());
		assertEquals("inst", config.getHardcodedInstance());
		assertFalse(config.isMultiInstance());
		assertArrayEquals(new String[] { "a", "b", "c" }, config.getMigrateDataHosts());
	}
}
