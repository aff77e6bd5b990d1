package cz.talretro.net.connector;

import cz.talretro.vo.UserInfo;

import java.io.Serializable;

/**
 * Credentials and session identity of a client, passed with every call of the connector API.
 * Subclasses decide where the values come from (client login, server side session, tunnel).
 */
public abstract class Authenticator implements Serializable {
	private static final long serialVersionUID = 1L;

	protected String user;
	protected String password;
	protected String clientId;
	protected AuthSessionId authSessionId;
	protected CompanySessionId companySessionId;
	protected UserInfo userInfo;
	protected RefreshToken refreshToken;

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public String getClientId() {
		return clientId;
	}

	public AuthSessionId getAuthSessionId() {
		return authSessionId;
	}

	public CompanySessionId getCompanySessionId() {
		return companySessionId;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	public RefreshToken getRefreshToken() {
		return refreshToken;
	}

	public void setRefreshToken(RefreshToken refreshToken) {
		this.refreshToken = refreshToken;
	}

	@Override
	public String toString() {
		// The password and the full session id stay out of logs.
		return getClass().getSimpleName() + "[user=" + user + ", authSession=" + authSessionId
				+ ", companySession=" + companySessionId + "]";
	}
}
