package cz.talretro.service.mail;

import cz.talretro.api.SmtpConf;

/**
 * Sends e-mails through the server's SMTP settings. The server loads the implementation by name.
 */
public interface ServerMailer {

	String IMPLEMENTATION_CLASS_NAME = "cz.talretro.service.mail.SmtpServerMailer";

	/**
	 * @param mail the whole message (RFC 822: headers, empty line, body)
	 * @param smtpConf the SMTP server; null when none is configured
	 */
	void send(String mail, SmtpConf smtpConf) throws MailException;
}
