/*
 * Checked exception that offers the four standard Exception constructors (none, message, cause, or
 * message and cause) and adds no state of its own.
 */
package cz.talretro.net.server.database;

public class DatabaseConnectException extends Exception {
    private static final long serialVersionUID = -8639944411461254848L;

    public DatabaseConnectException() {
        super();
    }

    public DatabaseConnectException(String message) {
        super(message);
    }

    public DatabaseConnectException(Throwable cause) {
        super(cause);
    }

    public DatabaseConnectException(String message, Throwable cause) {
        super(message, cause);
    }
}
