/*
 * JAXB root element that reports a bulk operation: its name, an OperationSuccess verdict supplied
 * by the caller rather than computed here, the references of the objects it produced, and its
 * message and error texts. Each list sits in its own wrapper element (results/result,
 * messages/message, errors/error), in the order fixed by propOrder.
 */
package cz.talretro.net.server.services.data;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Result of a bulk operation: its name, overall success, the objects it produced, and its
 * messages and errors.
 */
@XmlRootElement(name = "talretro")
@XmlType(propOrder = { "operation", "success", "results", "messages", "errors" })
public class OperationResultResponse {

	/**
	 * ok: everything done, partial: done with errors, failed: only errors, unknown: neither.
	 */
	public enum OperationSuccess {
		/**
		 * JAXB writes these constant names as the success value, so renaming a constant changes
		 * the serialized output.
		 */
		ok, partial, failed, unknown
	}

	@XmlAttribute
	public final String version = "1.0";

	private String operation;
	private OperationSuccess success;
	private List<OperationResultInfo> results;
	private List<String> messages;
	private List<String> errors;

	public OperationResultResponse() {
		// JAXB
	}

	// The lists are stored as given, without copying or null checks.
	public OperationResultResponse(String operation, OperationSuccess success, List<OperationResultInfo> results,
			List<String> messages, List<String> errors) {
		this.operation = operation;
		this.success = success;
		this.results = results;
		this.messages = messages;
		this.errors = errors;
	}

	@XmlElement
	public String getOperation() {
		return operation;
	}

	@XmlElement
	public OperationSuccess getSuccess() {
		return success;
	}

	@XmlElementWrapper(name = "results")
	@XmlElement(name = "result")
	public List<OperationResultInfo> getResults() {
		return results;
	}

	@XmlElementWrapper(name = "messages")
	@XmlElement(name = "message")
	public List<String> getMessages() {
		return messages;
	}

	@XmlElementWrapper(name = "errors")
	@XmlElement(name = "error")
	public List<String> getErrors() {
		return errors;
	}

}
