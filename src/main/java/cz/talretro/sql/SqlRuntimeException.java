/*
 * Lets SQLExceptions leave methods that cannot declare them, as readCurrentVersion does.
 */
package cz.talretro.sql;

import java.sql.SQLException;

/**
 * Unchecked wrapper of an SQLException.
 */
public class SqlRuntimeException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SqlRuntimeException(SQLException cause) {
		// A null cause fails here, because its message is read first.
		super(cause.getMessage(), cause);
	}
}
