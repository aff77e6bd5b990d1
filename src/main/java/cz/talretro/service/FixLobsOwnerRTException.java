package cz.talretro.service;

/**
 * Fixing the owner of the large objects (attachments) after a schema upgrade failed.
 */
public class FixLobsOwnerRTException extends WSServerRTException {

	private static final long serialVersionUID = 1268011427355532541L;

	public FixLobsOwnerRTException(String message, Throwable cause) {
		super(message, cause);
	}
}
