package cz.talretro.net.connector;

import java.io.Serializable;

/**
 * Answer to a client's keep-alive: go on, or quit with a message to show.
 */
public class KeepAliveResponse implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status {
		/** The session is alive. */
		OK,
		/** The user logged in elsewhere; the client asks whether to take the session back. */
		OBSOLETE,
		/** The session was logged out; the client quits. */
		QUIT_LOGOUT,
		/** The server is in maintenance or runs another version; the client quits. */
		QUIT_MAINTANANCE
	}

	private final Status status;
	private final String message;

	public KeepAliveResponse(Status status) {
		this(status, null);
	}

	public KeepAliveResponse(Status status, String message) {
		this.status = status;
		this.message = message;
	}

	public Status getStatus() {
		return status;
	}

	public String getMessage() {
		return message;
	}
}
