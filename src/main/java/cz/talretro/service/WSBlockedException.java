package cz.talretro.service;

/**
 * The user account is blocked; the message is the block reason stored with the user (may be
 * null).
 */
public class WSBlockedException extends WSNotAuthorizedException {

	private static final long serialVersionUID = 2519790224412400177L;

	public WSBlockedException(String blockedText) {
		super(blockedText);
	}
}
