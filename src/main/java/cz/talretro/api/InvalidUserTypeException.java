package cz.talretro.api;


/**
 * A user type that does not exist, or a system one that cannot be set by hand.
 */
public class InvalidUserTypeException extends IllegalArgumentException {

	private static final long serialVersionUID = 1L;

	private final String value;
	private final boolean systemType;

	public InvalidUserTypeException(String value, boolean systemType) {
		super((systemType ? "System user type cannot be used: " : "Invalid user type: ") + value);
		this.value = value;
		this.systemType = systemType;
	}

	public String getValue() {
		return value;
	}

	public boolean isSystemType() {
		return systemType;
	}
}
