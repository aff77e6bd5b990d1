package cz.talretro.vo;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlTransient;
import javax.xml.bind.annotation.XmlValue;

import org.json.JSONObject;

/**
 * A user message split into its text, its message code (which identifies it for clients) and
 * an optional detail. In translation mode it also keeps the message as it was before
 * translation and the raw (untranslated) texts of its parts, keyed by their codes.
 * <p>
 * In XML it is written as the text with the code and detail as attributes.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class MessageCode implements Serializable {
	private static final long serialVersionUID = 1L;

	@XmlAttribute(name = "messageCode")
	private String code;
	@XmlValue
	private String msg;
	@XmlAttribute
	private String detail;
	@XmlTransient
	private String originalMessage;
	@XmlTransient
	private Map<String, String> messagesRawMap;

	/** For JAXB only. */
	MessageCode() {
	}

	public MessageCode(String code, String msg, String detail) {
		this(code, msg, detail, null, null);
	}

	/**
	 * @param code message code, or null
	 * @param msg the message text
	 * @param detail detail, or null
	 * @param originalMessage the message before translation, or null
	 * @param messagesRawMap raw texts of the message parts by code, or null
	 */
	public MessageCode(String code, String msg, String detail, String originalMessage, Map<String, String> messagesRawMap) {
		this.code = code;
		this.msg = msg;
		this.detail = detail;
		this.originalMessage = originalMessage;
		this.messagesRawMap = messagesRawMap == null ? null : Collections.unmodifiableMap(new LinkedHashMap<>(messagesRawMap));
	}

	public String getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}

	public String getDetail() {
		return detail;
	}

	public String getOriginalMessage() {
		return originalMessage;
	}

	public Map<String, String> getMessagesRawMap() {
		return messagesRawMap;
	}

	/** The raw texts as a JSON object {code: text}; empty when there are none. */
	public JSONObject createMessagesRawJson() {
		return messagesRawMap == null ? new JSONObject() : new JSONObject(messagesRawMap);
	}

	@Override
	public String toString() {
		return msg;
	}
}
