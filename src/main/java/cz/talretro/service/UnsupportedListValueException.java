package cz.talretro.service;

import java.util.List;

/**
 * A list property got a value outside its options; the resource maps it back to the query
 * parameter and lists the options.
 */
public class UnsupportedListValueException extends WSUserErrorException {

	private static final long serialVersionUID = -1796905346151730911L;

	private final String propertyId;
	private final List<String> options;

	public UnsupportedListValueException(String propertyId, List<String> options) {
		super(String.format("Unsupported value of '%s', allowed: %s", propertyId, options));
		this.propertyId = propertyId;
		this.options = options;
	}

	public String getPropertyId() {
		return propertyId;
	}

	public List<String> getOptions() {
		return options;
	}
}
