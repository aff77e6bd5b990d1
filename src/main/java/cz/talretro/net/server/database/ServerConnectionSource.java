/*
 * Adapts ServerDbConnManager to ConnectionSource by binding one database name. Each
 * createConnection() call then asks the manager for a JDBC connection to that database.
 */
package cz.talretro.net.server.database;

import cz.talretro.util.jdbc.ConnectionSource;

import java.sql.Connection;

/**
 * A connection source built upon the Talretro DB connection pool.
 */
public class ServerConnectionSource implements ConnectionSource {

    private final ServerDbConnManager serverConnManager;
    private final String database;

    /**
     * Binds the fixed database name "centralServer".
     */
    public static ConnectionSource forCentralDatabase(ServerDbConnManager serverConnManager) {
        return new ServerConnectionSource(serverConnManager, "centralServer");
    }

    public ServerConnectionSource(ServerDbConnManager serverConnManager, String database) {
        // Rejects null arguments up front, so createConnection never passes a null manager or
        // name.
        if (serverConnManager == null || database == null) {
            throw new NullPointerException();
        } else {
            this.serverConnManager = serverConnManager;
            this.database = database;
        }
    }

    @Override
    public Connection createConnection() {
        return serverConnManager.getJDBCConnection(database);
    }
}
