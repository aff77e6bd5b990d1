package cz.talretro.net.server.database;

public abstract class AbstractDbConnConfig implements DbConnConfig {

    /** Rychle vypise zakladni parametry konfigurace. */
    @Override
    public String toString() {
        // Prints user@host:port. The password is never included.
        return user() + "@" + host() + ":" + port();
    }

}
