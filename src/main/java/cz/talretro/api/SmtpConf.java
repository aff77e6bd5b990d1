package cz.talretro.api;

import java.io.Serializable;

/**
 * SMTP server of the application server (keys "smtp.*"); also handed to the desktop client.
 */
public class SmtpConf implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum EncryptionMode {
		/** plain connection */
		NONE,
		/** plain connection upgraded by STARTTLS */
		STARTTLS,
		/** SSL/TLS from the start (SMTPS) */
		SSL
	}

	private final String host;
	private final String port;
	private final String defaultFrom;
	private final EncryptionMode encryptionMode;
	private final SmtpAuthenticator authenticator;

	/**
	 * @param port may be null for the default port of the encryption mode
	 * @param authenticator null when the server needs no login
	 */
	public SmtpConf(String host, String port, String defaultFrom, EncryptionMode encryptionMode, SmtpAuthenticator authenticator) {
		this.host = host;
		this.port = port;
		this.defaultFrom = defaultFrom;
		this.encryptionMode = encryptionMode == null ? EncryptionMode.NONE : encryptionMode;
		this.authenticator = authenticator;
	}

	public String getHost() {
		return host;
	}

	public String getPort() {
		return port;
	}

	public String getDefaultFrom() {
		return defaultFrom;
	}

	public EncryptionMode getEncryptionMode() {
		return encryptionMode;
	}

	public SmtpAuthenticator getAuthenticator() {
		return authenticator;
	}

	@Override
	public String toString() {
		return "SmtpConf[" + host + ":" + port + ", from=" + defaultFrom + ", " + encryptionMode
				+ (authenticator != null ? ", auth=" + authenticator.getUsername() : "") + "]";
	}
}
