/*
 * javax.mail Authenticator that answers each login request of a mail session with the username and
 * password fixed in the constructor. SmtpConf carries it, and it is null there when no login is
 * needed.
 */
package cz.talretro.api;

import java.io.Serializable;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * SMTP login ("smtp.auth.user", "smtp.auth.password").
 */
public class SmtpAuthenticator extends Authenticator implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String username;
	private final String password;

	public SmtpAuthenticator(String username, String password) {
		this.username = username;
		this.password = password;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication() {
		// Builds a new PasswordAuthentication on each call from the stored values.
		return new PasswordAuthentication(username, password);
	}

	@Override
	public String toString() {
		// Shows only the username, so the password never appears in log output.
		return "SmtpAuthenticator[" + username + "]";
	}
}
