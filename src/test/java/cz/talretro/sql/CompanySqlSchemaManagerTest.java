package cz.talretro.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cz.talretro.sql.v.CompanySchemaVersionInfo;
import cz.talretro.sql.v.SchemaVersionInfoException;
import cz.talretro.sql.v.SqlSchemaVersionInfo;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.TxManager;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The company schema created and upgraded the way CompanyDatabase does it: create, then the locale
 * type, in one transaction over a connection to the new database; update over a connection with
 * autocommit off that the caller commits. The roles are the test's own, with names that need
 * quoting.
 */
class CompanySqlSchemaManagerTest {

	/**
	 * Read once when the class loads; without the variable the default port 5432 is used.
	 */
	private static final String PG_PORT = System.getenv().getOrDefault("TALRETRO_TEST_PG_PORT", "5432");
	/**
	 * Concatenated without quotes into every statement, and PostgreSQL folds unquoted names to
	 * lowercase, so it must stay a plain lowercase name to match the connection URL.
	 */
	private static final String DB = "t8_company_schema";
	/**
	 * Holds a space and double quotes, so in SQL it must be wrapped in quotes with each inner
	 * quote doubled; the literal CREATE and DROP ROLE statements spell that form out by hand and
	 * must change together with this value.
	 */
	private static final String COMPANY_ROLE = "T8 \"firma\" role";
	/**
	 * Plain lowercase, so it can be concatenated into SQL without quoting.
	 */
	private static final String OWNER_ROLE = "t8_schema_owner";

	@BeforeAll
	static void createDatabaseAndRoles() throws SQLException {
		// Connects to the maintenance database, since a database cannot be created or dropped over
		// a connection to itself.
		try (Connection admin = connect("postgres"); Statement st = admin.createStatement()) {
			// Clears leftovers first, because CREATE DATABASE and CREATE ROLE fail when the object
			// already exists.
			dropAll(st);
			st.execute("CREATE DATABASE " + DB);
			// The company role can log in; the owner role is created NOLOGIN.
			st.execute("CREATE ROLE \"T8 \"\"firma\"\" role\" LOGIN");
			st.execute("CREATE ROLE " + OWNER_ROLE + " NOLOGIN");
		}
	}

	@AfterAll
	static void dropDatabaseAndRoles() throws SQLException {
		try (Connection admin = connect("postgres"); Statement st = admin.createStatement()) {
			dropAll(st);
		}
	}

	/**
	 * The database goes first: a role that still holds privileges or owns objects in it cannot be
	 * dropped, and WITH (FORCE) ends sessions still open on the database.
	 */
	private static void dropAll(Statement st) throws SQLException {
		st.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
		st.execute("DROP ROLE IF EXISTS \"T8 \"\"firma\"\" role\"");
		st.execute("DROP ROLE IF EXISTS " + OWNER_ROLE);
	}

	@Test
	void aNewCompanyGetsTheSchemaWithItsVariablesItsVersionAndItsLocale() throws Exception {
		// Built once and reused by every manager in the test; the quote inside the application
		// version checks that it reaches the dbversion table intact.
		SqlReplacementSet replacements = new VarResourceProvider().getReplacements(DB, COMPANY_ROLE, OWNER_ROLE, "2026.1 rev 'x'");
		SqlReplacementSet includes = new IncludeResourceProvider().getReplacements();
		// Create and the locale type run in one transaction on one connection to the new database;
		// SqlSchemaUpdateException is the checked type the block may throw.
		TxManager.onetime(() -> connect(DB)).getInTransaction(jdbc -> {
			// no version table yet: version 0, and the transaction goes on
			assertEquals(0, CompanySchemaVersionInfo.getInstance(jdbc.connection).getCurrentVersion());
			// Built on the transaction's own connection, so its statements join that transaction.
			CompanySqlSchemaManager manager = new CompanySqlSchemaManager(jdbc.connection, replacements, includes);
			// create must come before addLocaleType, which works on the schema create has just
			// made.
			manager.create("CZ", "t'o", null, true);
			manager.addLocaleType("CZ");
			return null;
		}, SqlSchemaUpdateException.class);

		// A second connection, so the checks see only what the first transaction committed.
		TxManager.onetime(() -> connect(DB)).doInTransaction(jdbc -> {
			CompanySchemaVersionInfo version = CompanySchemaVersionInfo.getInstance(jdbc.connection);
			// A freshly created schema is already at the version the manager reports, so a later
			// update has nothing to do.
			assertEquals(CompanySqlSchemaManager.getDbVersion(), version.getCurrentVersion());
			assertTrue(version.isCurrentVersionNewest());
			assertTrue(version.canRunUpdate());
			assertEquals("2026.1 rev 'x'", jdbc.queryForString("select appversion from dbversion"));
			// The role name goes in as a bound parameter, so the check finds the grant under the
			// exact name with its space and quotes.
			assertTrue(jdbc.queryForBoolean("select has_table_privilege(?, 'public.wuzivatel', 'INSERT')", Parameters.string(COMPANY_ROLE)));
			// The type for the CZ locale is expected in the public schema as locale_cz, in
			// lowercase.
			assertEquals(1, jdbc.queryForInt("select count(*) from pg_type where typnamespace = 'public'::regnamespace and typname = 'locale_cz'"));

			// a large object of another owner: the permission function of the include grants the company role access
			jdbc.queryVoid("select lo_from_bytea(0, 'x')");
			// The fix runs after the large object exists; the count below then finds the company
			// role's UPDATE grant once among the ACL entries of the database's large objects.
			new CompanySqlSchemaManager(jdbc.connection, replacements, includes).fixLobPermissionIfSupported();
			// aclexplode turns each lomacl into one row per grantee and privilege, and the join to
			// pg_roles matches the grantee by its exact name.
			assertEquals(1, jdbc.queryForInt("select count(*) from pg_largeobject_metadata m, aclexplode(m.lomacl) a"
					+ " join pg_roles r on r.oid = a.grantee where r.rolname = ? and a.privilege_type = 'UPDATE'", Parameters.string(COMPANY_ROLE)));
		}, FixLobsOwnerException.class);
		// addLocaleType with C1 is expected to fail, and the exception passes out of
		// doInTransaction unchanged.
		assertThrows(SqlSchemaUpdateException.class, () -> TxManager.onetime(() -> connect(DB)).doInTransaction(
				jdbc -> new CompanySqlSchemaManager(jdbc.connection, replacements, includes).addLocaleType("C1"), SqlSchemaUpdateException.class));

		// update: nothing to do at the newest version; a newer database is refused and may not be opened
		List<Object> upgraded = new ArrayList<>();
		// Autocommit is switched off here and nothing is committed, so the rollback at the end
		// removes the forged row.
		try (Connection connection = connect(DB)) {
			connection.setAutoCommit(false);
			CompanySqlSchemaManager manager = new CompanySqlSchemaManager(connection, replacements, includes);
			// Both callbacks add whatever they are given to one list, so an empty list shows that
			// no step was reported.
			manager.update(true, upgraded::add, e -> upgraded.add(e));
			assertTrue(upgraded.isEmpty());

			// Forges a version one above the newest through the same connection, so the
			// uncommitted row is visible to the checks that follow.
			new JdbcTemplate(connection).update("insert into dbversion (dbversion) values (?)", Parameters.integer(CompanySqlSchemaManager.getDbVersion() + 1));
			assertFalse(CompanySchemaVersionInfo.getInstance(connection).canRunUpdate());
			SqlSchemaUpdateException newer = assertThrows(SqlSchemaUpdateException.class, () -> manager.update(true, upgraded::add, null));
			// The message is also passed as the failure text, so a mismatch shows what was
			// actually said.
			assertTrue(newer.getMessage().contains("newer"), newer.getMessage());
			// Undoes the forged version row before the connection closes.
			connection.rollback();
		}
	}

	@Test
	void aDatabaseWithoutTheVersionTableHasVersionZeroAndCannotBeUpdated() throws SQLException {
		// The postgres maintenance database has no dbversion table.
		try (Connection connection = connect("postgres")) {
			connection.setAutoCommit(false);
			// CompanySchemaVersionInfo answers 0 for the missing table, while SqlSchemaVersionInfo
			// throws.
			assertEquals(0, CompanySchemaVersionInfo.getInstance(connection).getCurrentVersion());
			assertThrows(SchemaVersionInfoException.class, () -> SqlSchemaVersionInfo.getCurrentVersion(connection));
			// A failed query aborts the whole PostgreSQL transaction; the rollback clears it so
			// that the next statements can run.
			connection.rollback();

			SqlReplacementSet replacements = new VarResourceProvider().getReplacements("postgres", COMPANY_ROLE, OWNER_ROLE, "1");
			CompanySqlSchemaManager manager = new CompanySqlSchemaManager(connection, replacements, new IncludeResourceProvider().getReplacements());
			// Update is refused on a database at version 0, even with null callbacks.
			assertThrows(SqlSchemaUpdateException.class, () -> manager.update(false, null, null));
			// Discards whatever the refused update may have started.
			connection.rollback();
		}
	}

	/**
	 * Turns SQLException into an unchecked exception, so it can be called inside the connection
	 * suppliers given to TxManager.onetime; it logs in as postgres with an empty password.
	 */
	private static Connection connect(String db) {
		try {
			return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PG_PORT + "/" + db, "postgres", "");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
