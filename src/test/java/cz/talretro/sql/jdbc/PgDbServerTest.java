/*
 * Exercises PgDbServer on a real cluster at the port from TALRETRO_TEST_PG_PORT. It covers lookup,
 * creation and drop of a database whose name has a space, capitals and double quotes, the retry
 * loop for drops, and the mapping from server_version_num to a major version. Each test creates
 * the database it needs and has dropped it by the time it ends, so the tests do not depend on
 * their order.
 */
package cz.talretro.sql.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.junit.jupiter.api.Test;

/**
 * PgDbServer on a connection to the test cluster's postgres database, the way the central database
 * and WSDatabaseUtil create and drop databases.
 */
class PgDbServerTest {

	private static final String PG_PORT = System.getenv().getOrDefault("TALRETRO_TEST_PG_PORT", "5432");
	/**
	 * Mixed case and double quotes, so a lookup that folded case or stripped the quotes would miss
	 * it.
	 */
	private static final String DB = "t8 Firma \"Nova\"";

	@Test
	void databasesAreFoundCreatedAndDroppedByTheirExactName() throws SQLException {
		try (Connection connection = connect("postgres")) {
			PgDbServer server = new PgDbServer(connection);
			assertFalse(server.isDatabase(DB));
			try {
				server.createDatabase(DB, "LC_COLLATE 'C' LC_CTYPE 'C'");
				assertTrue(server.isDatabase(DB));
				// The lowercase variant is not found, because names are compared exactly.
				assertFalse(server.isDatabase("t8 firma \"nova\""));
				// Reads the catalog row directly: the encoding is UTF8, and the locale clause
				// passed to createDatabase set the collation.
				try (Statement st = connection.createStatement();
						ResultSet rs = st.executeQuery("select pg_encoding_to_char(encoding), datcollate from pg_database where datname = 't8 Firma \"Nova\"'")) {
					assertTrue(rs.next());
					assertEquals("UTF8", rs.getString(1));
					assertEquals("C", rs.getString(2));
				}
			} finally {
				try (Statement st = connection.createStatement()) {
					// Plain SQL with the inner quotes doubled, so the cleanup works even when the
					// method under test fails.
					st.execute("DROP DATABASE IF EXISTS \"t8 Firma \"\"Nova\"\"\" WITH (FORCE)");
				}
			}
			assertFalse(server.isDatabase(DB));
		}
	}

	@Test
	void aDropIsRepeatedWhileTheDatabaseIsInUseAndOtherFailuresEndIt() throws SQLException {
		try (Connection connection = connect("postgres")) {
			PgDbServer server = new PgDbServer(connection);
			// With null extra clauses, the database is created with the server defaults.
			server.createDatabase(DB, null);
			// An open session keeps the database in use, so the first drop fails with
			// OBJECT_IN_USE.
			Connection user = connect(DB);
			int[] attempts = { 0 };
			// PostgreSQL itself waits 5 seconds for the other sessions before it refuses
			server.repeatUntilSucceeds(15_000, () -> {
				attempts[0]++;
				try {
					server.dropDatabase(DB);
				} finally {
					user.close();
				}
			}, PgSqlState.OBJECT_IN_USE);
			// Exactly two attempts: the first is refused and the second drops the database.
			assertEquals(2, attempts[0]);
			assertFalse(server.isDatabase(DB));

			// a state that is not listed fails at once
			attempts[0] = 0;
			// The database is already gone, so the drop fails with INVALID_CATALOG_NAME; that
			// state is not in the list, so the loop stops after one attempt.
			SQLException missing = assertThrows(SQLException.class, () -> server.repeatUntilSucceeds(5_000, () -> {
				attempts[0]++;
				server.dropDatabase(DB);
			}, PgSqlState.OBJECT_IN_USE));
			assertEquals(PgSqlState.INVALID_CATALOG_NAME.getCode(), missing.getSQLState());
			assertEquals(1, attempts[0]);
		}
	}

	@Test
	void theMajorVersionComesFromServerVersionNum() {
		// Below 100000 the number holds two version parts, so 90624 gives 9.6; from 100000 on only
		// the first part counts, so 100001 gives 10; 0 gives null.
		assertEquals("9.6", PgDbServer.getDatabaseMajorVersion(90624));
		assertEquals("10", PgDbServer.getDatabaseMajorVersion(100001));
		assertEquals("16", PgDbServer.getDatabaseMajorVersion(160002));
		assertNull(PgDbServer.getDatabaseMajorVersion(0));
	}

	private static Connection connect(String db) throws SQLException {
		// Space and double quote are percent-encoded, because the database name is part of the
		// JDBC URL.
		return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PG_PORT + "/" + db.replace(" ", "%20").replace("\"", "%22"), "postgres", "");
	}
}
