package cz.talretro.service.mail;

import cz.talretro.service.WSBusinessException;

/**
 * An e-mail cannot be sent (missing recipient, SMTP not configured or refused).
 */
public class MailException extends WSBusinessException {

	private static final long serialVersionUID = -7046355040564580213L;

	public MailException(String message) {
		super(message);
	}

	public MailException(String message, Throwable cause) {
		super(message, cause);
	}
}
