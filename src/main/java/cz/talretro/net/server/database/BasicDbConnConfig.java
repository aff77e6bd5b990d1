/*
 * Supplies database connection parameters by reading host, port, user and password from the given
 * ServerConfiguration on every call, caching nothing itself, and always uses the default
 * DbNameMangling.
 */
package cz.talretro.net.server.database;

import cz.talretro.api.ServerConfiguration;

/**
 * Konfigurace pripojeni k databazi podle ServerConfiguration.
 */
public class BasicDbConnConfig extends AbstractDbConnConfig {
    private final ServerConfiguration serverConfig;

    public BasicDbConnConfig(ServerConfiguration serverConfig) {
        this.serverConfig = serverConfig;
    }

    @Override
    public String host() {
        return serverConfig.getDbHost();
    }

    @Override
    public int port() {
        return serverConfig.getDbPort();
    }

    @Override
    public String user() {
        return serverConfig.getDbUser();
    }

    @Override
    public String password() {
        return serverConfig.getDbPassword();
    }

    @Override
    public DbNameMangling nameMangling() {
        return DbNameMangling.DEFAULT_MANGLING;
    }
}
