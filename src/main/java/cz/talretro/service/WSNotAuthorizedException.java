package cz.talretro.service;

import cz.talretro.WSApplicationException;

/**
 * The caller is not authenticated or may not do the operation.
 */
public class WSNotAuthorizedException extends WSApplicationException {

	private static final long serialVersionUID = -1934617022870466316L;

	public WSNotAuthorizedException() {
		super("Not authorized");
	}

	public WSNotAuthorizedException(String message) {
		super(message);
	}
}
