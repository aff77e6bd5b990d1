package cz.talretro.net.server.database;

import cz.talretro.api.HostAndPort;

/**
 * A config class with all the configuration-based data required on the DB server connection.
 */
public interface DbConnConfig {

    /**
     * Returns connected DB hostname.
     */
    String host();

    /**
     * Returns connected DB port.
     */
    int port();

    /**
     * Returns user name used to connect the DB.
     */
    String user();

    /**
     * Password for user(), used together with host, port and user to open connections.
     */
    String password();

    /**
     * Provides DB name (including company role name) transformations.
     */
    DbNameMangling nameMangling();

    /**
     * Combines host() and port() into one HostAndPort value.
     */
    static HostAndPort toHostAndPort(DbConnConfig dbConnConfig) {
        return new HostAndPort(dbConnConfig.host(), dbConnConfig.port());
    }
}
