package cz.talretro.vo;

import java.io.Serializable;

/**
 * State of the server as reported to connecting clients.
 */
public class ServerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final boolean initialized;
	private final String serverVersion;
	private final String dbServerVersion;
	private final String pgsqlVersion;
	private final int centralDbVersion;
	private final int companyDbVersion;
	private final boolean warrantyExpired;
	private final boolean centralSchemaOld;
	private final boolean cloud;
	private final boolean restoreSkipList;

	/**
	 * @param initialized whether the server has users already
	 * @param serverVersion version of this server
	 * @param dbServerVersion version of the central database schema as stored
	 * @param pgsqlVersion version of the PostgreSQL server
	 * @param centralDbVersion central schema version this server expects
	 * @param companyDbVersion company schema version this server expects
	 * @param warrantyExpired whether the licence warranty ended before this version was built
	 * @param centralSchemaOld whether the central database still has the old schema
	 * @param cloud whether the server runs in cloud mode
	 * @param restoreSkipList whether a restore skip list file is present
	 */
	public ServerInfo(boolean initialized, String serverVersion, String dbServerVersion, String pgsqlVersion,
			int centralDbVersion, int companyDbVersion, boolean warrantyExpired, boolean centralSchemaOld,
			boolean cloud, boolean restoreSkipList) {
		this.initialized = initialized;
		this.serverVersion = serverVersion;
		this.dbServerVersion = dbServerVersion;
		this.pgsqlVersion = pgsqlVersion;
		this.centralDbVersion = centralDbVersion;
		this.companyDbVersion = companyDbVersion;
		this.warrantyExpired = warrantyExpired;
		this.centralSchemaOld = centralSchemaOld;
		this.cloud = cloud;
		this.restoreSkipList = restoreSkipList;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public String getServerVersion() {
		return serverVersion;
	}

	public String getDbServerVersion() {
		return dbServerVersion;
	}

	public String getPgsqlVersion() {
		return pgsqlVersion;
	}

	public int getCentralDbVersion() {
		return centralDbVersion;
	}

	public int getCompanyDbVersion() {
		return companyDbVersion;
	}

	public boolean isWarrantyExpired() {
		return warrantyExpired;
	}

	public boolean isCentralSchemaOld() {
		return centralSchemaOld;
	}

	public boolean isCloud() {
		return cloud;
	}

	public boolean isRestoreSkipList() {
		return restoreSkipList;
	}
}
