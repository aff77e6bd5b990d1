/*
 * Exception holding the rejected raw value; it sets no message, so callers must read the value
 * through getValue.
 */
package cz.talretro.net.server.services.rest.batch;

public class UnknownEnumTypeValueException extends Exception {

	private static final long serialVersionUID = 264916154789282458L;

	private final String value;

	public UnknownEnumTypeValueException(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
