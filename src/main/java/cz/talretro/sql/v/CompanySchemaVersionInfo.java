package cz.talretro.sql.v;

import java.sql.Connection;

/**
 * Version of a company database schema.
 */
public class CompanySchemaVersionInfo extends SqlSchemaVersionInfo {

	/** The version the company schema scripts lead to. */
	public static final int DB_FIRMA_VERSION = 1;

	/** Since this version wuzivatel.dbusername exists. */
	private static final int DB_USERNAME_SINCE = 1;

	private CompanySchemaVersionInfo(int currentVersion) {
		super(currentVersion);
	}

	/**
	 * Reads the version of the company database the connection is open to.
	 */
	public static CompanySchemaVersionInfo getInstance(Connection connection) {
		return new CompanySchemaVersionInfo(readCurrentVersion(connection));
	}

	@Override
	public int getNewestVersion() {
		return DB_FIRMA_VERSION;
	}

	/**
	 * False when the database is newer than this server: the server must not open it.
	 */
	public boolean canRunUpdate() {
		return getCurrentVersion() <= DB_FIRMA_VERSION;
	}

	public boolean isDbUsernameSupported() {
		return getCurrentVersion() >= DB_USERNAME_SINCE;
	}
}
