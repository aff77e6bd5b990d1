/*
 * Wraps a socket and a handler into a Runnable with a random per-instance id, so the handler can
 * run on another thread while its failures and duration are logged.
 */
package cz.talretro.net.server.http;

import java.net.Socket;
import java.util.UUID;
import java.util.function.Consumer;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DispatchedSocketAction implements Runnable {
	private static final Logger LOG = LoggerFactory.getLogger(DispatchedSocketAction.class);

	private final UUID actionId = UUID.randomUUID();
	private final Socket socket;
	private final Consumer<Socket> action;

	public DispatchedSocketAction(final Socket socket, final Consumer<Socket> action) {
		LOG.debug("DispatchedSocketAction(socket={}, action={})", socket, action);

		this.socket = socket;
		this.action = action;
	}

	public UUID getActionId() {
		return this.actionId;
	}

	public Socket getSocket() {
		return this.socket;
	}

	@Override
	public void run() {
		LOG.debug("Action {}: run()", this);

		final long startedAt = System.currentTimeMillis();
		// Any Exception from the handler is logged and swallowed, so the running thread goes on.
		// run itself never closes the socket.
		try {
			action.accept(this.socket);
		} catch (Exception e) {
			LOG.error("Dispatched action " + this + " failed!", e);
		} finally {
			LOG.debug("Dispatched action {} ended after {} ms", this, System.currentTimeMillis() - startedAt);
		}
	}

	@Override
	public String toString() {
		// Lists the instance fields actionId, socket and action by reflection, which puts the id
		// into every log line.
		return ReflectionToStringBuilder.toString(this);
	}
}
