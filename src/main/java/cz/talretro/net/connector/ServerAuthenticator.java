package cz.talretro.net.connector;

import cz.talretro.vo.UserInfo;

/**
 * Authenticator created inside the server (from a web session, the JDBC tunnel handshake or a
 * server task). The mini-RMI servlet refuses it in remote calls, so its flags can only be set by
 * the server itself.
 */
public class ServerAuthenticator extends Authenticator {
	private static final long serialVersionUID = 1L;

	private String serverName;
	private String serverPort;
	private boolean serverAuth;
	private boolean alreadyAuthenticated;
	private boolean externalAppAuth;

	public ServerAuthenticator() {
	}

	public void setUser(String user) {
		this.user = user;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}

	public void setAuthSessionId(AuthSessionId authSessionId) {
		this.authSessionId = authSessionId;
	}

	public void setCompanySessionId(CompanySessionId companySessionId) {
		this.companySessionId = companySessionId;
	}

	public String getServerName() {
		return serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	/**
	 * The port as the client sent it in the tunnel handshake (text).
	 */
	public String getServerPort() {
		return serverPort;
	}

	public void setServerPort(String serverPort) {
		this.serverPort = serverPort;
	}

	/**
	 * Instance administrator (server authentication), trusted without a user session.
	 */
	public boolean isServerAuth() {
		return serverAuth;
	}

	public void setServerAuth(boolean serverAuth) {
		this.serverAuth = serverAuth;
	}

	public boolean isAlreadyAuthenticated() {
		return alreadyAuthenticated;
	}

	public void setAlreadyAuthenticated(boolean alreadyAuthenticated) {
		this.alreadyAuthenticated = alreadyAuthenticated;
	}

	/**
	 * The request was authenticated for an external application (add-on), not by the user.
	 */
	public boolean isExternalAppAuth() {
		return externalAppAuth;
	}

	public void setExternalAppAuth(boolean externalAppAuth) {
		this.externalAppAuth = externalAppAuth;
	}
}
