package cz.talretro.service;

import cz.talretro.WSApplicationException;

/**
 * Server-side failure (license storage, license download, company creation).
 */
public class WSServerException extends WSApplicationException {

	private static final long serialVersionUID = -2740226102633766140L;

	public WSServerException(String message, Throwable cause) {
		super(message, cause);
	}
}
