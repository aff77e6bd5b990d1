package cz.talretro.sql.v;

/**
 * The version record of a database schema could not be read.
 */
public class SchemaVersionInfoException extends Exception {

	private static final long serialVersionUID = 1L;

	public SchemaVersionInfoException(String message, Throwable cause) {
		super(message, cause);
	}
}
