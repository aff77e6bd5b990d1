package cz.talretro.api;

import cz.talretro.util.WSUtils;
import cz.talretro.vo.MessageCode;

import java.util.Collections;
import java.util.Set;

/**
 * One error, warning or info message of an import result.
 */
public class ImportResultMessage {

	/** Property the message is about, null for the whole record. */
	private final String forProperty;
	/** Value of the property that caused the message. */
	private final String value;
	private final String message;
	private String messageCode;
	/** Row of the imported record, null when not known. */
	private final Integer row;
	/** Further properties the message is about. */
	private final Set<String> relatedProperties;

	/**
	 * @param message the message; a message code contained in it is separated from the text
	 */
	public ImportResultMessage(String message) {
		this(null, null, message, null, Collections.<String>emptySet());
	}

	public ImportResultMessage(String forProperty, String value, String message) {
		this(forProperty, value, message, null, Collections.<String>emptySet());
	}

	public ImportResultMessage(String forProperty, String value, String message, Integer row, Set<String> relatedProperties) {
		this.forProperty = forProperty;
		this.value = value;
		if (message != null) {
			MessageCode mc = WSUtils.parseMessageCode(message);
			this.message = mc.getMsg();
			this.messageCode = mc.getCode();
		} else {
			this.message = null;
		}
		this.row = row;
		this.relatedProperties = relatedProperties != null ? relatedProperties : Collections.<String>emptySet();
	}

	public String getFor() {
		return forProperty;
	}

	public String getValue() {
		return value;
	}

	public String getMessage() {
		return message;
	}

	public String getMessageCode() {
		return messageCode;
	}

	public void clearMessageCode() {
		this.messageCode = null;
	}

	public Integer getRow() {
		return row;
	}

	public Set<String> getRelatedProperties() {
		return relatedProperties;
	}

	@Override
	public String toString() {
		return forProperty != null ? forProperty + ": " + message : String.valueOf(message);
	}
}
