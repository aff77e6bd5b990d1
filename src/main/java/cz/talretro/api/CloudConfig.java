/*
 * Reads the cloud-mode settings from two Properties sources into a holder whose private fields are
 * set only inside create and never change afterwards. Each key goes through get, which prefers the
 * cloud properties to the server properties and treats a blank value as absent. A missing CouchDB
 * host makes create return null, so callers treat null as "no cloud mode". Port and database keep
 * their field defaults when unset, both booleans default to false, and the migration host and port
 * lists are split on commas.
 */
package cz.talretro.api;

import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * Cloud mode settings (cloud-config.xml or servlet context parameters): the CouchDB central store,
 * the instance of a single-instance cloud and the data migration from PostgreSQL.
 */
public class CloudConfig {

	/**
	 * Key names looked up by create, each first in the cloud properties and then in the server
	 * properties.
	 */
	public static final String COUCHDB_HOST = "couchdb.host";
	public static final String COUCHDB_PORT = "couchdb.port";
	public static final String COUCHDB_USERNAME = "couchdb.username";
	public static final String COUCHDB_PASSWORD = "couchdb.password";
	public static final String COUCHDB_USE_SSL = "couchdb.useSsl";
	public static final String COUCHDB_DATABASE = "couchdb.centralServerDatabase";
	public static final String HARDCODED_INSTANCE = "hardcodedInstance";
	public static final String PROACTIVE_AUTH_SESSION_SYNC = "proactiveAuthSessionSync";
	public static final String MIGRATE_DATA_HOSTS = "migrateData.hosts";
	public static final String MIGRATE_DATA_PORTS = "migrateData.ports";
	public static final String MIGRATE_DATA_DB_SERVER_POOL = "migrateData.dbServerPool";
	public static final String MIGRATE_DATA_APP_SERVER_POOL = "migrateData.appServerPool";

	/**
	 * Field initializers apply these defaults before create runs, so an absent or blank key leaves
	 * them in place.
	 */
	public static final int DEFAULT_COUCHDB_PORT = 5984;
	public static final String DEFAULT_COUCHDB_DATABASE = "central-server";

	private String couchdbHost;
	private int couchdbPort = DEFAULT_COUCHDB_PORT;
	private String couchdbUsername;
	private String couchdbPassword;
	private boolean couchdbUseSsl;
	private String couchdbCentralServerDatabase = DEFAULT_COUCHDB_DATABASE;
	private String hardcodedInstance;
	private boolean proactiveAuthSessionSync;
	private String[] migrateDataHosts;
	private String[] migrateDataPorts;
	private String migrateDataDbServerPool;
	private String migrateDataAppServerPool;

	/**
	 * Builds the cloud configuration. Each key is looked up in the cloud properties first and then
	 * in the server properties.
	 *
	 * @return null when no CouchDB host is given (no cloud mode)
	 */
	public static CloudConfig create(Properties cloudProps, Properties serverProps) {
		String host = get(cloudProps, serverProps, COUCHDB_HOST);
		// Without a host nothing else is read, and the caller gets null rather than a partly
		// filled config.
		if (host == null) {
			return null;
		}
		CloudConfig config = new CloudConfig();
		config.couchdbHost = host;
		String port = get(cloudProps, serverProps, COUCHDB_PORT);
		if (port != null) {
			// Integer.parseInt throws NumberFormatException for a value such as "59x4", and that
			// exception propagates out of create.
			config.couchdbPort = Integer.parseInt(port);
		}
		config.couchdbUsername = get(cloudProps, serverProps, COUCHDB_USERNAME);
		config.couchdbPassword = get(cloudProps, serverProps, COUCHDB_PASSWORD);
		// Boolean.parseBoolean returns true only for "true" in any letter case; a null, "yes" or
		// "1" gives false.
		config.couchdbUseSsl = Boolean.parseBoolean(get(cloudProps, serverProps, COUCHDB_USE_SSL));
		String database = get(cloudProps, serverProps, COUCHDB_DATABASE);
		if (database != null) {
			config.couchdbCentralServerDatabase = database;
		}
		config.hardcodedInstance = get(cloudProps, serverProps, HARDCODED_INSTANCE);
		config.proactiveAuthSessionSync = Boolean.parseBoolean(get(cloudProps, serverProps, PROACTIVE_AUTH_SESSION_SYNC));
		// An absent key keeps null here, so the migration arrays are null rather than empty.
		config.migrateDataHosts = split(get(cloudProps, serverProps, MIGRATE_DATA_HOSTS));
		config.migrateDataPorts = split(get(cloudProps, serverProps, MIGRATE_DATA_PORTS));
		config.migrateDataDbServerPool = get(cloudProps, serverProps, MIGRATE_DATA_DB_SERVER_POOL);
		config.migrateDataAppServerPool = get(cloudProps, serverProps, MIGRATE_DATA_APP_SERVER_POOL);
		return config;
	}

	/**
	 * Example: a cloud value of "  " trims to null, so a server value of " db1 " is used as "db1";
	 * a non-blank cloud value wins even when the server has one too. Either Properties argument
	 * may be null.
	 */
	private static String get(Properties cloudProps, Properties serverProps, String key) {
		String value = cloudProps != null ? StringUtils.trimToNull(cloudProps.getProperty(key)) : null;
		if (value == null && serverProps != null) {
			value = StringUtils.trimToNull(serverProps.getProperty(key));
		}
		return value;
	}

	private static String[] split(String value) {
		if (value == null) {
			return null;
		}
		// Spaces are removed first, and StringUtils.split drops empty tokens, so "h1, h2,,h3"
		// gives [h1, h2, h3] and "," alone gives an empty array.
		return StringUtils.split(value.replace(" ", ""), ',');
	}

	public String getCouchdbHost() {
		return couchdbHost;
	}

	public int getCouchdbPort() {
		return couchdbPort;
	}

	public String getCouchdbUsername() {
		return couchdbUsername;
	}

	public String getCouchdbPassword() {
		return couchdbPassword;
	}

	public boolean isCouchdbUseSsl() {
		return couchdbUseSsl;
	}

	public String getCouchdbCentralServerDatabase() {
		return couchdbCentralServerDatabase;
	}

	/**
	 * @return the only instance of a single-instance cloud, null for a multi-instance cloud
	 */
	public String getHardcodedInstance() {
		return hardcodedInstance;
	}

	/**
	 * @return true when instances are looked up from the request address (no hard-coded instance)
	 */
	public boolean isMultiInstance() {
		return hardcodedInstance == null;
	}

	/**
	 * @return true when new sessions are pushed to the other nodes at once
	 */
	public boolean isProactiveAuthSessionSync() {
		return proactiveAuthSessionSync;
	}

	public String[] getMigrateDataHosts() {
		return migrateDataHosts;
	}

	public String[] getMigrateDataPorts() {
		return migrateDataPorts;
	}

	public String getMigrateDataDbServerPool() {
		return migrateDataDbServerPool;
	}

	public String getMigrateDataAppServerPool() {
		return migrateDataAppServerPool;
	}

	@Override
	public String toString() {
		// The scheme follows the SSL flag, and "<multi>" stands for a missing hard-coded instance;
		// the username and password are not printed.
		return "CloudConfig[couchdb=" + (couchdbUseSsl ? "https://" : "http://") + couchdbHost + ":" + couchdbPort + "/"
				+ couchdbCentralServerDatabase + ", instance=" + (hardcodedInstance == null ? "<multi>" : hardcodedInstance) + "]";
	}
}
