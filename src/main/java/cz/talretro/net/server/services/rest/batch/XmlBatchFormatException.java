package cz.talretro.net.server.services.rest.batch;

/**
 * An exception fired on general problem with format of the batch.
 *
 */
public class XmlBatchFormatException extends BatchException {

	private static final long serialVersionUID = 9060486171171049352L;

	public XmlBatchFormatException(String message) {
		super(message);
	}

	/**
	 * Used when wrapping XML parse or JAXB errors, so their cause is kept.
	 */
	public XmlBatchFormatException(String message, Throwable cause) {
		super(message, cause);
	}
}
