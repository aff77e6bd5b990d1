/*
 * Parses raw message text into a javax.mail message and sends it over SMTP, building fresh session
 * properties from the SmtpConf on every call. The configuration sets the host, an optional port,
 * the login and the encryption mode. A message without a From header gets the configured default
 * sender, and a message must name at least one recipient. All failures come out as MailException.
 */
package cz.talretro.service.mail;

import cz.talretro.api.SmtpConf;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import javax.mail.Address;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Sends the message through javax.mail with the configured SMTP server (host, port, STARTTLS or
 * SSL/TLS from the start, login). A message without a From header gets the configured default sender.
 */
public class SmtpServerMailer implements ServerMailer {

	private static final Logger LOG = LoggerFactory.getLogger(SmtpServerMailer.class);

	@Override
	public void send(String mail, SmtpConf smtpConf) throws MailException {
		// A null configuration fails at once, before any session is built or any text is parsed.
		if (smtpConf == null) {
			throw new MailException("SMTP is not configured (smtp.host and smtp.defaultFrom)");
		}
		final Properties properties = new Properties();
		properties.put("mail.smtp.host", smtpConf.getHost());
		// A blank port is skipped, so the library's default port applies.
		if (smtpConf.getPort() != null && !smtpConf.getPort().trim().isEmpty()) {
			properties.put("mail.smtp.port", smtpConf.getPort().trim());
		}
		// Login is requested only when an authenticator is present; the same authenticator is
		// handed to the session below.
		properties.put("mail.smtp.auth", String.valueOf(smtpConf.getAuthenticator() != null));
		// STARTTLS is also marked required, so a server that does not offer it makes the send fail
		// rather than go out unencrypted.
		if (smtpConf.getEncryptionMode() == SmtpConf.EncryptionMode.STARTTLS) {
			properties.put("mail.smtp.starttls.enable", "true");
			properties.put("mail.smtp.starttls.required", "true");
		} else if (smtpConf.getEncryptionMode() == SmtpConf.EncryptionMode.SSL) {
			properties.put("mail.smtp.ssl.enable", "true");
		}
		final Session session = Session.getInstance(properties, smtpConf.getAuthenticator());
		try {
			final MimeMessage message = new MimeMessage(session,
					new ByteArrayInputStream(mail.getBytes(StandardCharsets.UTF_8)));
			if (message.getFrom() == null || message.getFrom().length == 0) {
				message.setFrom(new InternetAddress(smtpConf.getDefaultFrom()));
			}
			final Address[] recipients = message.getAllRecipients();
			// This MailException is not a MessagingException, so it passes the catch below
			// unwrapped.
			if (recipients == null || recipients.length == 0) {
				throw new MailException("E-mail has no recipient");
			}
			Transport.send(message);
			LOG.debug("E-mail sent to {} through {}", (Object) recipients, smtpConf.getHost());
		} catch (MessagingException e) {
			throw new MailException("E-mail cannot be sent: " + e.getMessage(), e);
		}
	}
}
