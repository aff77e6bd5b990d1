package cz.talretro.service;

/**
 * The named user already has an application connected.
 */
public class WSAlreadyAuthenticatedException extends WSNotAuthorizedException {

	private static final long serialVersionUID = 7329513771658035570L;

	public WSAlreadyAuthenticatedException() {
		super("User is already authenticated from another application");
	}
}
