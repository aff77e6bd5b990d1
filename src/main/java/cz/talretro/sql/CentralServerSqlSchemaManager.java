package cz.talretro.sql;

import cz.talretro.sql.v.CentralServerSchemaVersionInfo;

import java.sql.Connection;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and upgrades the schema of the centralServer database from the script resources
 * central/create.sql (the whole schema at the newest version) and central/upgrade/N.sql (from
 * version N-1 to N). Each script records its version in dbversion. The work runs in the
 * caller's transaction on the given connection; the caller commits.
 */
public class CentralServerSqlSchemaManager {

	private static final Logger LOG = LoggerFactory.getLogger(CentralServerSqlSchemaManager.class);

	private static final String CREATE_SCRIPT = "central/create.sql";
	private static final String UPGRADE_SCRIPT = "central/upgrade/%d.sql";

	private final Connection connection;
	private final SqlReplacementSet replacements;

	public CentralServerSqlSchemaManager(Connection connection, SqlReplacementSet replacements) {
		this.connection = connection;
		this.replacements = replacements;
	}

	/**
	 * The version the central schema scripts of this server lead to.
	 */
	public static int getDbVersion() {
		return CentralServerSchemaVersionInfo.DB_CENTRAL_VERSION;
	}

	/**
	 * Creates the schema in an empty database.
	 */
	public void create() throws SqlSchemaUpdateException {
		try {
			SqlScripts.lockSchema(connection, "centralServer schema");
			SqlScripts.run(connection, CREATE_SCRIPT, null, replacements);
			checkVersion(getDbVersion(), CREATE_SCRIPT);
			LOG.info("Central server schema created at version {}.", getDbVersion());
		} catch (SqlScriptException | SQLException e) {
			throw new SqlSchemaUpdateException("Creation of the central server schema failed.", e);
		}
	}

	/**
	 * Brings the schema to the newest version; a database without schema gets it created.
	 */
	public void update() throws SqlSchemaUpdateException {
		try {
			SqlScripts.lockSchema(connection, "centralServer schema");
		} catch (SQLException e) {
			throw new SqlSchemaUpdateException("Central server schema could not be locked.", e);
		}
		final int current = CentralServerSchemaVersionInfo.getInstance(connection).getCurrentVersion();
		if (current == 0) {
			create();
			return;
		}
		if (current > getDbVersion()) {
			throw new SqlSchemaUpdateException("The central server schema has version " + current
					+ ", newer than version " + getDbVersion() + " of this server.", null);
		}
		for (int version = current + 1; version <= getDbVersion(); version++) {
			String script = String.format(UPGRADE_SCRIPT, version);
			try {
				SqlScripts.run(connection, script, null, replacements);
				checkVersion(version, script);
			} catch (SqlScriptException e) {
				throw new SqlSchemaUpdateException("Upgrade of the central server schema to version " + version + " failed.", e);
			}
			LOG.info("Central server schema upgraded to version {}.", version);
		}
	}

	private void checkVersion(int expected, String script) throws SqlScriptException {
		int actual = CentralServerSchemaVersionInfo.getInstance(connection).getCurrentVersion();
		if (actual != expected) {
			throw new SqlScriptException(script, "left schema version " + actual + " instead of " + expected, null);
		}
	}
}
