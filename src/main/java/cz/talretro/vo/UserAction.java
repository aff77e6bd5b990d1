package cz.talretro.vo;

import java.io.Serializable;
import java.time.Instant;

/**
 * A named action (long running database request) that a user started and that is still running.
 */
public class UserAction implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String action;
	private final String user;
	private final Instant started;

	public UserAction(String action, String user, Instant started) {
		this.action = action;
		this.user = user;
		this.started = started;
	}

	public String getAction() {
		return action;
	}

	public String getUser() {
		return user;
	}

	public Instant getStarted() {
		return started;
	}

	@Override
	public String toString() {
		return action + " (" + user + ", " + started + ")";
	}
}
