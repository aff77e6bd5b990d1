package cz.talretro.service;

/**
 * The user's role gives no access to the evidence or action. Without a message, the mapper uses
 * the generic bundle text.
 */
public class WSAccessDeniedException extends WSBusinessException {

	private static final long serialVersionUID = -4575405127339850519L;

	public WSAccessDeniedException() {
		super((String) null);
	}
}
