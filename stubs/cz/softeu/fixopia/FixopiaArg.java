/*
 * Stand-in for the maker's fixopia error-report library (not served by any registry): one named
 * value of an error report.
 */
package cz.softeu.fixopia;

public class FixopiaArg {

	private final String name;
	private final String description;
	private final Object value;
	private final boolean send;

	/**
	 * @param send whether the value goes into the report
	 */
	public FixopiaArg(String name, String description, Object value, boolean send) {
		this.name = name;
		this.description = description;
		this.value = value;
		this.send = send;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Object getValue() {
		return value;
	}

	public boolean isSend() {
		return send;
	}
}
