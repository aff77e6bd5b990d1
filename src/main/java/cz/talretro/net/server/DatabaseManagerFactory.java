/*
 * Holds the single process-wide DatabaseManager: setInstance stores a non-null manager, and
 * instance returns it, or null before any set.
 */
package cz.talretro.net.server;

import java.util.Objects;

/**
 * Singleton holder of Database manager.
 */
public final class DatabaseManagerFactory {

    private static DatabaseManager instance;

    private DatabaseManagerFactory() {
    }

    public static DatabaseManager instance() {
        return instance;
    }

    public static void setInstance(DatabaseManager instance) {
        Objects.requireNonNull(instance, "instance is null");
        DatabaseManagerFactory.instance = instance;
    }

}
