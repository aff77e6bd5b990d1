/*
 * Result of an action, with a success flag and an optional message, built so the same object can
 * be written as XML or JSON. The main constructor parses message and detail into a MessageCode and
 * copies its text, detail and code into the JSON-only strings. In translation mode it also adds
 * the original message and a raw message map. The shorter constructors all delegate to it, while
 * the no-argument constructor only sets success to true and leaves message and all JSON strings
 * null.
 */
package cz.talretro.net.server.services.data;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.MessageCode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * Root element "talretro". JAXB writes the XML from message. Jackson writes the JSON from the flat
 * *Json strings under "message@..." keys. Each format ignores the other's fields.
 */
@XmlRootElement(name = "talretro")
@ImplicitProduces(MediaType.TEXT_HTML)
/**
 *
 * Vysledek provedeni akce s volitelnou zpravou
 * - obsahuje pouze success a message element
 * - success="true" 
 */
public class StatusResponse implements Serializable, Documentable {
	private static final long serialVersionUID = 1L;
	
	@JsonProperty("@version")
	@XmlAttribute
	public String version = "1.0";
	
	/**
	 * Mapped by both JAXB and Jackson, as it carries no ignore or transient annotation.
	 */
	public boolean success;

	@JsonProperty("message@messageCode")
	@XmlTransient
	public String messageCodeJson;
	
	@JsonProperty("message")
	@XmlTransient
	public String messageJson;
	
	@JsonProperty("message@detail")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@XmlTransient
	public String detailJson;
	
        @JsonProperty("message@messageParts")
        @JsonInclude(JsonInclude.Include.NON_NULL)
        @XmlTransient
	public String messagePartsJson;
	
	@JsonProperty("message@messagesRaw")
	@JsonInclude(JsonInclude.Include.NON_NULL)
	@XmlTransient
	public String messagesRawJson;

	@JsonIgnore
	public MessageCode message;

	@JsonIgnore
	private Throwable origException;
	
	public MessageCode getMessage() {
		return message;
	}
	
	public String getMessageCodeJson() {
		return messageCodeJson;
	}

	public String getMessageJson() {
		return messageJson;
	}

	public String getDetailJson() {
		return detailJson;
	}

        public String getMessagePartsJson() {
          return messagePartsJson;
        }
	
	public String getMessagesRawJson() {
		return messagesRawJson;
	}
	

	public boolean getSuccess() {
		return success;
	}

	public StatusResponse() {
		this.success = true;
	}

	public StatusResponse(boolean success) {
		// Passes an empty message, not null, to the parser.
		this(null, success, "");
	}

	public StatusResponse(boolean success, String message) {
		this(null, success, message);
	}

	public StatusResponse(Throwable origException, boolean success, String message) {
		this(origException, success, message, null);
	}

	public StatusResponse(Throwable origException, boolean success, String message, String detail) {
		// Every field below reads from msgCode, so the constructor relies on the parser returning
		// a non-null MessageCode.
		MessageCode msgCode = WSUtils.parseMessageCode(message, detail);
		
		this.success = success;
		this.message = msgCode;
		
		// for JSON we need to set fields
		this.messageJson = this.message.getMsg();
		this.detailJson = this.message.getDetail();
		this.messageCodeJson = this.message.getCode();
		
		if (ApiHelper.isTranslationMode()) {
		  // The original text goes to messagePartsJson only when it exists and differs from the
		  // parsed message; otherwise the field stays null and NON_NULL drops the key.
		  if (this.message.getOriginalMessage() != null && !this.message.getOriginalMessage().equals(this.message.getMsg())) {
		    this.messagePartsJson = this.message.getOriginalMessage();
		  }
       
		  // A failure while building the raw-message JSON is swallowed and leaves the field null,
		  // so the response is still produced, just without that key.
		  if (this.message.getMessagesRawMap() != null && !this.message.getMessagesRawMap().isEmpty()) {
			try {
				this.messagesRawJson = this.message.createMessagesRawJson().toString();
			} catch (Exception e) {
				this.messagesRawJson = null;
			}
		  }
		}
		
		this.origException = origException;
	}
	
	public Throwable getOrigException() {
		return origException;
	}
	
	@JsonIgnore
	@GET
	public StatusResponse getXml() {
		return this;
	}

	@JsonIgnore
	@Override
	public String getName() {
		// Puts one of two fixed words, chosen by success, in front of the MessageCode's string
		// form.
		if (this.success) {
			return "V\u00fdsledek " + message;
		} else {
			return "Chyba " + message;
		}
	}

	@JsonIgnore
	@Override
	public String getShortName() {
		return getName();
	}

	@JsonIgnore
	@Override
	public Collection<DataType> getSupportedFormats() {
		// A new list on each call, with XML and JSON.
		return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
	}
}
