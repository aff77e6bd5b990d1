/*
 * BatchException subtype for a failing batch action; both constructors only pass the message and
 * optional cause to the superclass.
 */
package cz.talretro.net.server.services.rest.batch;

/**
 * An exception triggered during each batch action.
 *
 */
public class BatchActionException extends BatchException {

	private static final long serialVersionUID = -3198551178139795319L;

	public BatchActionException(String message) {
		super(message);
	}

	public BatchActionException(String message, Throwable cause) {
		super(message, cause);
	}

}
