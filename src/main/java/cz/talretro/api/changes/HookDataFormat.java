package cz.talretro.api.changes;


/**
 * Format of the data sent to a web hook.
 */
public enum HookDataFormat {
	XML("application/xml"),
	JSON("application/json");

	private final String contentType;

	HookDataFormat(String contentType) {
		this.contentType = contentType;
	}

	public String getContentType() {
		return contentType;
	}
}
