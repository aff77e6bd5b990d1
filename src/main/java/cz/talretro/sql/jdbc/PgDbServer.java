package cz.talretro.sql.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Database-level work on a PostgreSQL server over a connection the caller owns. CREATE and DROP
 * DATABASE need the connection in autocommit mode.
 */
public class PgDbServer {

	private static final Logger LOG = LoggerFactory.getLogger(PgDbServer.class);

	private static final String ACTIVITY_COLUMNS =
			"select pid, datname, usename, application_name, state, query_start, query from pg_stat_activity";

	/**
	 * A step that may fail with an SQLException.
	 */
	@FunctionalInterface
	public interface SqlAction {
		void run() throws SQLException;
	}

	private final Connection connection;

	public PgDbServer(Connection connection) {
		this.connection = connection;
	}

	public boolean isDatabase(String dbName) throws SQLException {
		try (PreparedStatement st = connection.prepareStatement("select 1 from pg_database where datname = ?")) {
			st.setString(1, dbName);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}

	/**
	 * Creates a UTF-8 database from template0. options are appended as they are, e.g.
	 * "LC_COLLATE='cs_CZ.UTF-8' LC_CTYPE='cs_CZ.UTF-8'", and must come from trusted code.
	 */
	public void createDatabase(String dbName, String options) throws SQLException {
		String sql = "CREATE DATABASE " + quoteIdentifier(dbName) + " TEMPLATE template0 ENCODING 'UTF8'"
				+ (options == null || options.isEmpty() ? "" : " " + options);
		try (Statement st = connection.createStatement()) {
			st.execute(sql);
		}
		LOG.info("Database '{}' created.", dbName);
	}

	public void dropDatabase(String dbName) throws SQLException {
		try (Statement st = connection.createStatement()) {
			st.execute("DROP DATABASE " + quoteIdentifier(dbName));
		}
		LOG.info("Database '{}' dropped.", dbName);
	}

	/**
	 * Runs the action until it succeeds. A failure with one of the given states is retried, with
	 * a growing pause, until timeoutMillis have passed; then, or on any other failure, the
	 * exception is thrown.
	 */
	public void repeatUntilSucceeds(long timeoutMillis, SqlAction action, PgSqlState... retryOn) throws SQLException {
		final long deadline = System.currentTimeMillis() + timeoutMillis;
		long pause = 100;
		while (true) {
			try {
				action.run();
				return;
			} catch (SQLException e) {
				boolean retryable = Arrays.stream(retryOn).anyMatch(s -> s.getCode().equals(e.getSQLState()));
				long left = deadline - System.currentTimeMillis();
				if (!retryable || left <= 0) {
					throw e;
				}
				LOG.debug("Retrying after {}: {}", e.getSQLState(), e.getMessage());
				try {
					Thread.sleep(Math.min(pause, left));
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					throw e;
				}
				pause = Math.min(pause * 2, 1000);
			}
		}
	}

	/**
	 * Logs the sessions connected to the database; failures are only logged.
	 */
	public void listActivityNoExc(String dbName) {
		try (PreparedStatement st = connection.prepareStatement(ACTIVITY_COLUMNS + " where datname = ? and pid <> pg_backend_pid()")) {
			st.setString(1, dbName);
			try (ResultSet rs = st.executeQuery()) {
				while (rs.next()) {
					LOG.warn("Session in database '{}': {}", dbName, activityFromResultSet(rs));
				}
			}
		} catch (SQLException e) {
			LOG.warn("Sessions of database '{}' could not be listed.", dbName, e);
		}
	}

	/**
	 * Statement listing the other sessions of the current database that run a query; read its
	 * rows with activityFromResultSet. The caller closes it.
	 */
	public PreparedStatement getPgStatActivityCurrentDatabase() throws SQLException {
		return connection.prepareStatement(ACTIVITY_COLUMNS
				+ " where datname = current_database() and pid <> pg_backend_pid() and state = 'active'");
	}

	public PgStatActivity activityFromResultSet(ResultSet rs) throws SQLException {
		return new PgStatActivity(rs.getInt("pid"), rs.getString("datname"), rs.getString("usename"),
				rs.getString("application_name"), rs.getString("state"), rs.getTimestamp("query_start"),
				rs.getString("query"));
	}

	/**
	 * Major version from server_version_num: 90624 gives "9.6", 160002 gives "16"; null for a
	 * value that is not positive.
	 */
	public static String getDatabaseMajorVersion(int serverVersionNum) {
		if (serverVersionNum <= 0) {
			return null;
		}
		if (serverVersionNum >= 100000) {
			return Integer.toString(serverVersionNum / 10000);
		}
		return (serverVersionNum / 10000) + "." + (serverVersionNum / 100 % 100);
	}

	static String quoteIdentifier(String name) {
		return '"' + name.replace("\"", "\"\"") + '"';
	}
}
