package cz.talretro.sql.v;

import java.sql.Connection;

/**
 * Version of the centralServer schema and the features it supports. All features below came with
 * version 1, the first version of this schema.
 */
public class CentralServerSchemaVersionInfo extends SqlSchemaVersionInfo {

	/** The version the central schema scripts lead to. */
	public static final int DB_CENTRAL_VERSION = 1;

	private static final int LICENSE_SINCE = 1;
	private static final int PASSWORD_RESET_SINCE = 1;
	private static final int SECURE_REFRESH_TOKEN_SINCE = 1;
	private static final int LAST_LOGIN_DATE_SINCE = 1;
	private static final int USER_DELETE_FLAG_SINCE = 1;
	private static final int DATABASE_PASSWORD_SINCE = 1;

	private CentralServerSchemaVersionInfo(int currentVersion) {
		super(currentVersion);
	}

	/**
	 * Reads the version of the central database the connection is open to.
	 */
	public static CentralServerSchemaVersionInfo getInstance(Connection connection) {
		return new CentralServerSchemaVersionInfo(readCurrentVersion(connection));
	}

	@Override
	public int getNewestVersion() {
		return DB_CENTRAL_VERSION;
	}

	/** Licenses belong to license groups (csskupina.idcslicense). */
	public boolean isLicenseSupported() {
		return getCurrentVersion() >= LICENSE_SINCE;
	}

	/** csuzivatel.reset_token and reset_token_valid_to exist. */
	public boolean isPasswordResetSupported() {
		return getCurrentVersion() >= PASSWORD_RESET_SINCE;
	}

	/** csuzivatel.uuid, refresh_token and refresh_token_valid_to exist. */
	public boolean isSecureRefreshTokenSupported() {
		return getCurrentVersion() >= SECURE_REFRESH_TOKEN_SINCE;
	}

	/** csuzivatel.last_login_date and last_api_date exist. */
	public boolean isLastLoginDateSupported() {
		return getCurrentVersion() >= LAST_LOGIN_DATE_SINCE;
	}

	/** csuzivatel.deleted exists. */
	public boolean isUserDeleteFlagSupported() {
		return getCurrentVersion() >= USER_DELETE_FLAG_SINCE;
	}

	/** csuzivatel.dbpassword exists. */
	public boolean isDatabasePasswordSupported() {
		return getCurrentVersion() >= DATABASE_PASSWORD_SINCE;
	}
}
