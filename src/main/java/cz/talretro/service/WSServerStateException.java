package cz.talretro.service;

import cz.talretro.WSApplicationException;

/**
 * The server is not in a state to serve the request (not initialised, schema not upgraded,
 * warranty expired); the state text is also the message.
 */
public class WSServerStateException extends WSApplicationException {

	private static final long serialVersionUID = -8794180453560766924L;

	private final String state;

	public WSServerStateException(String state) {
		super(state);
		this.state = state;
	}

	public String getState() {
		return state;
	}
}
