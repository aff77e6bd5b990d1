package cz.talretro.sql;

/**
 * Owners or permissions of the large objects of a company database could not be fixed.
 */
public class FixLobsOwnerException extends SqlSchemaUpdateException {

	private static final long serialVersionUID = 1L;

	public FixLobsOwnerException(String message, Throwable cause) {
		super(message, cause);
	}
}
