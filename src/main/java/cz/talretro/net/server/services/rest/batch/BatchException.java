package cz.talretro.net.server.services.rest.batch;

/**
 * Failure of the admin batch: either of its format or of one of its actions.
 */
public class BatchException extends Exception {

	private static final long serialVersionUID = -2203870329357209811L;

	public BatchException(String message) {
		super(message);
	}

	public BatchException(String message, Throwable cause) {
		super(message, cause);
	}

}
