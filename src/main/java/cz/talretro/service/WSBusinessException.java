package cz.talretro.service;

import cz.talretro.WSApplicationException;

/**
 * Business error: the request cannot be done as asked. Checked, the callers declare it.
 */
public class WSBusinessException extends WSApplicationException {

	private static final long serialVersionUID = 4165279425010384711L;

	public WSBusinessException(String message) {
		super(message);
	}

	public WSBusinessException(Throwable cause) {
		super(cause);
	}

	public WSBusinessException(String message, Throwable cause) {
		super(message, cause);
	}
}
