package cz.talretro.net.connector;

import cz.talretro.vo.UserInfo;

/**
 * Ticket handed to a client after a successful login: the user and the auth session it may use
 * in later calls instead of the password.
 */
public class ClientAuthenticator extends Authenticator {
	private static final long serialVersionUID = 1L;

	public ClientAuthenticator() {
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setAuthSessionId(AuthSessionId authSessionId) {
		this.authSessionId = authSessionId;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}
}
