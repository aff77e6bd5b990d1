package cz.talretro.sql;

/**
 * Creating or upgrading a database schema failed.
 */
public class SqlSchemaUpdateException extends Exception {

	private static final long serialVersionUID = 1L;

	public SqlSchemaUpdateException(String message, Throwable cause) {
		super(message, cause);
	}
}
