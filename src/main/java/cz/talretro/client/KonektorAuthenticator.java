package cz.talretro.client;

import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.Authenticator;

/**
 * Login data that a client sends to authenticate: user name, password, second-factor code and
 * the client's time, or an earlier session to reuse.
 */
public class KonektorAuthenticator extends Authenticator {

	private static final long serialVersionUID = 1L;

	private String otp;

	/** Client time in epoch milliseconds, 0 when not known. */
	private long time;

	private String language;

	/** Epoch milliseconds until which the credential is valid, 0 when not limited. */
	protected long validTill;

	public KonektorAuthenticator(String user, String password) {
		this(user, password, null);
	}

	public KonektorAuthenticator(String user, String password, String otp) {
		this(user, password, otp, 0L, null);
	}

	public KonektorAuthenticator(String user, String password, String otp, long time, AuthSessionId authSessionId) {
		this.user = user;
		this.password = password;
		this.otp = otp;
		this.time = time;
		this.authSessionId = authSessionId;
	}

	public String getOTP() {
		return otp;
	}

	public long getTime() {
		return time;
	}

	public String getLanguage() {
		return language;
	}

	public long getValidTill() {
		return validTill;
	}

	/**
	 * Whether this authenticates by a refresh token instead of the password.
	 */
	public boolean isForRefreshToken() {
		return false;
	}
}
