/*
 * Runs TxManager, TxProxy and JdbcTemplate against a PostgreSQL database that this class creates
 * and drops. Each test gets its connections from a source that records every connection it hands
 * out. The tests count those connections to show how many transactions were opened and check that
 * they were closed. Results are read back through names(), which connects outside that source so
 * the reads do not count. The tests cover commit and rollback, nested and onetime transactions,
 * exception handling in the proxy, and parameter binding with nulls.
 */
package cz.talretro.util.jdbc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * TxManager, TxProxy and JdbcTemplate against the test PostgreSQL cluster, in a database of their
 * own, used the way the server's database classes use them.
 */
class TxManagerTest {

	/**
	 * The port comes from TALRETRO_TEST_PG_PORT, falling back to 5432.
	 */
	private static final String PG_PORT = System.getenv().getOrDefault("TALRETRO_TEST_PG_PORT", "5432");
	private static final String DB = "t8_txmanager_test";

	/** Every connection the source handed out. */
	private final List<Connection> opened = new ArrayList<>();
	/**
	 * opened is an instance field, so under JUnit's default per-method lifecycle each test starts
	 * counting from zero.
	 */
	private final ConnectionSource source = () -> {
		Connection connection = connect(DB);
		opened.add(connection);
		return connection;
	};

	/**
	 * Drop and create run over a connection to the postgres database, since a database cannot be
	 * dropped while connected to it; the oid column holds a large object for the blob test.
	 */
	@BeforeAll
	static void createDatabase() throws SQLException {
		try (Connection admin = connect("postgres"); Statement st = admin.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + DB);
			st.execute("CREATE DATABASE " + DB);
		}
		try (Connection connection = connect(DB); Statement st = connection.createStatement()) {
			st.execute("CREATE TABLE item (name text, amount integer, flag boolean, created timestamp, data bytea, blob oid)");
		}
	}

	/**
	 * WITH (FORCE) ends sessions still connected to the test database, so the drop does not fail
	 * on a connection left open.
	 */
	@AfterAll
	static void dropDatabase() throws SQLException {
		try (Connection admin = connect("postgres"); Statement st = admin.createStatement()) {
			st.execute("DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
		}
	}

	/**
	 * Uses its own connection rather than source, so clearing the table does not count in opened.
	 */
	@BeforeEach
	void emptyTable() throws SQLException {
		try (Connection connection = connect(DB); Statement st = connection.createStatement()) {
			st.execute("DELETE FROM item");
		}
	}

	@Test
	void workIsCommittedOnSuccessAndRolledBackOnError() throws Exception {
		TxManager tx = new TxManager(source);
		tx.doInTransaction(jdbc -> jdbc.update("insert into item (name) values (?)", Parameters.string("kept")));

		IllegalStateException unchecked = new IllegalStateException("boom");
		// assertSame proves the unchecked exception reaches the caller as the same object, not
		// wrapped.
		assertSame(unchecked, assertThrows(IllegalStateException.class, () -> tx.doInTransaction(jdbc -> {
			jdbc.update("insert into item (name) values (?)", Parameters.string("lost"));
			throw unchecked;
		})));
		// a declared checked exception reaches the caller as it is
		assertThrows(IOException.class, () -> tx.getInTransaction(jdbc -> {
			jdbc.update("insert into item (name) values (?)", Parameters.string("lost too"));
			throw new IOException("disk");
		}, IOException.class));
		// a failed statement: JdbcException with the SQL and the SQLException
		JdbcException failed = assertThrows(JdbcException.class,
				() -> tx.doInTransaction(jdbc -> jdbc.update("insert into nothing values (1)")));
		assertEquals("insert into nothing values (1)", failed.getSql());
		assertInstanceOf(SQLException.class, failed.preferSQLException());

		assertEquals(List.of("kept"), names());
		// Four transactions, one connection each; every one must be closed whether the work
		// committed or failed.
		assertEquals(4, opened.size());
		for (Connection connection : opened) {
			assertTrue(connection.isClosed());
		}
	}

	@Test
	void nestedWorkJoinsTheRunningTransactionButOnetimeNeverJoins() {
		TxManager tx = new TxManager(source);
		assertThrows(IllegalStateException.class, () -> tx.doInTransaction(outer -> {
			outer.update("insert into item (name) values (?)", Parameters.string("outer"));
			// The nested call must reuse the outer JdbcTemplate, so its insert rolls back with the
			// outer failure.
			tx.doInTransaction(inner -> {
				assertSame(outer, inner);
				inner.update("insert into item (name) values (?)", Parameters.string("inner"));
			});
			// onetime gets a connection of its own from the same source; that is the second entry
			// in opened.
			TxManager.onetime(source).doInTransaction(own -> {
				assertFalse(own.connection == outer.connection);
				own.update("insert into item (name) values (?)", Parameters.string("onetime"));
			});
			throw new IllegalStateException("outer fails");
		}));
		// the joined work went with the outer transaction, the onetime work was committed on its own
		assertEquals(List.of("onetime"), names());
		assertEquals(2, opened.size());

		// once the transaction is over, the next work gets a transaction of its own
		tx.doInTransaction(jdbc -> jdbc.update("insert into item (name) values (?)", Parameters.string("after")));
		assertEquals(3, opened.size());
		// Sorted by name, so "after" precedes "onetime".
		assertEquals(List.of("after", "onetime"), names());
	}

	/** A data access class as TalreTroConnectorImpl is one: every public method runs in a transaction. */
	public static class Dao {
		/**
		 * The methods call tx themselves; set on the proxy below, their calls then join the
		 * transaction the proxy opened.
		 */
		TxManager tx;

		public void insert(String name) throws IOException {
			tx.doInTransaction(jdbc -> jdbc.update("insert into item (name) values (?)", Parameters.string(name)));
			// The IOException comes after the update, so whether the row stays is up to the
			// proxy's handler.
			if (name.startsWith("io")) {
				throw new IOException(name);
			}
		}

		public void insertBoth(String first, String second) throws IOException {
			insert(first);
			insert(second);
		}

		public void insertAndFail(String name) throws IOException {
			insert(name);
			tx.doInTransaction(jdbc -> jdbc.update("insert into nothing values (1)"));
		}
	}

	@Test
	void txProxyRunsEachCallInOneTransactionAndLetsTheHandlerDecideAboutExceptions() throws Exception {
		TxManager tx = new TxManager(source);
		List<String> handled = new ArrayList<>();
		// like the handler of TalreTroConnectorImpl: a database failure rolls back, anything else is let through
		TxProxyExceptionHandler handler = (Throwable original, Method method) -> {
			handled.add(method.getName() + ": " + original.getClass().getSimpleName());
			if (original instanceof JdbcException) {
				throw new IllegalStateException(method.getName(), original);
			}
		};
		Dao dao = TxProxy.create(Dao.class, tx, handler);
		dao.tx = tx;

		dao.insertBoth("a", "b");
		// Two inserts in one proxied call used one connection: the inner calls joined the proxy's
		// transaction.
		assertEquals(1, opened.size());

		// the handler let it through: the work is committed and the caller gets the original exception
		IOException io = assertThrows(IOException.class, () -> dao.insertBoth("c", "io-d"));
		assertEquals("io-d", io.getMessage());
		// the handler threw: the work is rolled back and the caller gets the handler's exception
		IllegalStateException replaced = assertThrows(IllegalStateException.class, () -> dao.insertAndFail("e"));
		assertInstanceOf(JdbcException.class, replaced.getCause());

		// "e" is missing because insertAndFail rolled back; "c" and "io-d" stayed although the
		// call threw.
		assertEquals(List.of("a", "b", "c", "io-d"), names());
		assertEquals(List.of("insertBoth: IOException", "insertAndFail: JdbcException"), handled);
		assertEquals(3, opened.size());
		// A call to toString on the proxy must not open a transaction, as the unchanged count
		// shows.
		dao.toString();
		assertEquals(3, opened.size());
	}

	@Test
	void valuesAreBoundAsParametersAndNullsAsSqlNull() {
		TxManager tx = new TxManager(source);
		// If this text were pasted into the SQL instead of bound, the embedded delete would run;
		// the final names() check shows the row stored verbatim.
		String tricky = "O'Neil'); delete from item; --";
		byte[] bytes = { 0, 1, (byte) 0xff, 39 };
		byte[] blob = "licence data".getBytes();
		// Epoch milliseconds with a nonzero millisecond part, so the round trip also checks that
		// precision survives.
		long created = 1_700_000_000_123L;
		tx.doInTransaction(jdbc -> {
			jdbc.update("insert into item (name, amount, flag, created, data, blob) values (?, ?, ?, ?, ?, ?)",
					Parameters.string(tricky), Parameters.integer(7), Parameters.bool(Boolean.TRUE),
					Parameters.timestamp(created), Parameters.bytes(bytes), Parameters.serialBlob(blob));
			jdbc.update("insert into item (name, amount, flag, created, data, blob) values (?, ?, ?, ?, ?, ?)",
					Arrays.asList(Parameters.string("nulls"), Parameters.integer(null), Parameters.bool(null),
							Parameters.timestamp((Long) null), Parameters.bytes(null), Parameters.serialBlob(null)));
		});
		tx.doInTransaction(jdbc -> {
			Parameter first = Parameters.string(tricky);
			assertEquals(7, jdbc.queryForInt("select amount from item where name = ?", first));
			assertTrue(jdbc.queryForBoolean("select flag from item where name = ?", first));
			assertEquals(Long.valueOf(created), jdbc.<Long>queryForSingle("select created from item where name = ?", rs -> rs.getTimestamp(1).getTime(), null, first));
			assertArrayEquals(bytes, jdbc.queryForBytes("select data from item where name = ?", first));
			// a blob is read back the way PgsqlCentralServerDatabase reads the licence
			assertArrayEquals(blob, jdbc.queryForSingle("select blob from item where name = ?", rs -> {
				Blob stored = rs.getBlob(1);
				// Blob positions start at 1, and the length is cast to int for getBytes.
				return stored.getBytes(1, (int) stored.length());
			}, null, first));

			Parameter second = Parameters.string("nulls");
			assertEquals(List.of(1L), jdbc.query("select count(*) from item where name = ? and amount is null and flag is null"
					+ " and created is null and data is null and blob is null", RowMappers.LONG_ROW_MAPPER, second));
			// The row exists but amount is SQL null, so the mapper yields null and the default -1
			// is not used.
			assertNull(jdbc.queryForSingle("select amount from item where name = ?", RowMappers.INTEGER_ROW_MAPPER, -1, second));
			// queryForInt gives 0 for the same SQL null.
			assertEquals(0, jdbc.queryForInt("select amount from item where name = ?", second));
			// no row
			assertEquals(-1, jdbc.queryForSingle("select amount from item where name = ?", RowMappers.INTEGER_ROW_MAPPER, -1, Parameters.string("none")));
			// With no row, queryForString returns null.
			assertNull(jdbc.queryForString("select name from item where name = ?", Parameters.string("none")));
		});
		assertEquals(List.of("O'Neil'); delete from item; --", "nulls"), names());
	}

	private List<String> names() {
		return TxManager.onetime(() -> connect(DB)).getInTransaction(jdbc -> jdbc.query("select name from item order by name", RowMappers.STRING_ROW_MAPPER));
	}

	/**
	 * Wraps SQLException in IllegalStateException so the lambdas and static setup calling this
	 * need not handle it.
	 */
	private static Connection connect(String db) {
		try {
			return DriverManager.getConnection("jdbc:postgresql://127.0.0.1:" + PG_PORT + "/" + db, "postgres", "");
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}
}
