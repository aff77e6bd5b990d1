package cz.talretro.sql;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads and runs the SQL script resources under /cz/talretro/sql/resources/.
 */
final class SqlScripts {

	private static final Logger LOG = LoggerFactory.getLogger(SqlScripts.class);

	static final String ROOT = "/cz/talretro/sql/resources/";

	private SqlScripts() {
	}

	static boolean exists(String name) {
		return SqlScripts.class.getResource(ROOT + name) != null;
	}

	static String load(String name) throws SqlScriptException {
		try (InputStream in = SqlScripts.class.getResourceAsStream(ROOT + name)) {
			if (in == null) {
				throw new SqlScriptException(name, "not found on the classpath", null);
			}
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new SqlScriptException(name, "could not be read", e);
		}
	}

	/**
	 * Runs the whole script as one batch of statements on the connection; the variables of the
	 * sets are replaced first, the includes before the others.
	 */
	static void run(Connection connection, String name, SqlReplacementSet includes, SqlReplacementSet variables)
			throws SqlScriptException {
		String sql = load(name);
		if (includes != null) {
			sql = includes.apply(sql);
		}
		if (variables != null) {
			sql = variables.apply(sql);
		}
		LOG.info("Running SQL script {}", name);
		try (Statement statement = connection.createStatement()) {
			statement.execute(sql);
		} catch (SQLException e) {
			throw new SqlScriptException(name, e);
		}
	}

	/**
	 * Takes a transaction-level advisory lock, so that schema changes of the same database run one
	 * at a time.
	 */
	static void lockSchema(Connection connection, String key) throws SQLException {
		try (java.sql.PreparedStatement st = connection.prepareStatement("select pg_advisory_xact_lock(hashtext(?))")) {
			st.setString(1, key);
			st.execute();
		}
	}
}
