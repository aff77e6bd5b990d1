package cz.talretro.net.brotherdiscovery;

import cz.talretro.net.server.services.data.Status;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * Result of the last health check of a cluster node: its state and, once it has answered, the
 * status it reported (version, uuid, watcher priority).
 */
@XmlAccessorType(XmlAccessType.NONE)
public class HostState implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum State {
		/** Not checked yet. */
		UNKNOWN,
		/** Answered and runs the same version. */
		OK,
		/** Answered, but runs another version. */
		VERSION_MISMATCH,
		/** Did not answer, or answered with an error. */
		UNREACHABLE
	}

	/**
	 * The status the node reported last; kept when a later check fails.
	 */
	public Status es;

	private State state = State.UNKNOWN;
	private Date lastCheck;
	private String message;

	public HostState() {
	}

	HostState(State state, Status es, String message) {
		this.state = state;
		this.es = es;
		this.message = message;
		this.lastCheck = new Date();
	}

	@XmlElement
	public Status getEs() {
		return es;
	}

	@XmlElement
	public State getState() {
		return state;
	}

	@XmlElement
	public Date getLastCheck() {
		return lastCheck;
	}

	/**
	 * Why the node is not OK, when it is not.
	 */
	@XmlElement
	public String getMessage() {
		return message;
	}

	@XmlElement
	public boolean isOk() {
		return state == State.OK;
	}

	@Override
	public String toString() {
		return message != null ? state + " (" + message + ")" : String.valueOf(state);
	}
}
