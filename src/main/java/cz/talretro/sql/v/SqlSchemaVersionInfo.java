package cz.talretro.sql.v;

import cz.talretro.sql.SqlRuntimeException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Version of a database schema. Every applied schema script adds a row to the table dbversion;
 * the current version is the highest dbversion, 0 for a database without that table.
 */
public abstract class SqlSchemaVersionInfo {

	private final int currentVersion;

	protected SqlSchemaVersionInfo(int currentVersion) {
		this.currentVersion = currentVersion;
	}

	public int getCurrentVersion() {
		return currentVersion;
	}

	/**
	 * The version this server's schema scripts lead to.
	 */
	public abstract int getNewestVersion();

	/**
	 * True when the database has at least the newest version.
	 */
	public boolean isCurrentVersionNewest() {
		return currentVersion >= getNewestVersion();
	}

	/**
	 * Reads the current version; fails when the table dbversion is missing or not readable.
	 */
	public static int getCurrentVersion(Connection connection) throws SchemaVersionInfoException {
		try (PreparedStatement st = connection.prepareStatement("select max(dbversion) from dbversion");
				ResultSet rs = st.executeQuery()) {
			return rs.next() ? rs.getInt(1) : 0;
		} catch (SQLException e) {
			throw new SchemaVersionInfoException("Table dbversion cannot be read", e);
		}
	}

	/**
	 * Reads the current version, 0 when the table dbversion does not exist. The existence is
	 * checked first, so no failing statement spoils the caller's transaction.
	 */
	protected static int readCurrentVersion(Connection connection) {
		try {
			try (PreparedStatement st = connection.prepareStatement("select to_regclass('dbversion') is not null");
					ResultSet rs = st.executeQuery()) {
				if (!rs.next() || !rs.getBoolean(1)) {
					return 0;
				}
			}
			try (PreparedStatement st = connection.prepareStatement("select max(dbversion) from dbversion");
					ResultSet rs = st.executeQuery()) {
				return rs.next() ? rs.getInt(1) : 0;
			}
		} catch (SQLException e) {
			throw new SqlRuntimeException(e);
		}
	}
}
