/*
 * A checked exception offering the four standard Exception constructors, so it can carry a
 * message, a cause, both or neither.
 */
package cz.talretro.net.server.database;

public class InsuficientDbRoleException extends Exception {
    private static final long serialVersionUID = 7250745076295102794L;

    public InsuficientDbRoleException() {
        super();
    }

    public InsuficientDbRoleException(String message) {
        super(message);
    }

    public InsuficientDbRoleException(Throwable throwable) {
        super(throwable);
    }

    public InsuficientDbRoleException(String message, Throwable throwable) {
        super(message, throwable);
    }
}
