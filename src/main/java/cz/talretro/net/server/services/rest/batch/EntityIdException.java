package cz.talretro.net.server.services.rest.batch;

/**
 * Exception thrown on invalid entity ID.
 *
 */
public class EntityIdException extends Exception {

	private static final long serialVersionUID = 7859636888043983994L;

	/**
	 * This is checked and is not a BatchException; XmlBatchProcessor wraps it in
	 * XmlBatchFormatException.
	 */
	public EntityIdException(String message) {
		super(message);
	}
}
