/*
 * Immutable holder of the URL, login and password a JDBC connection is opened with; the
 * constructor sets each field once and it is only read afterwards.
 */
package cz.talretro.vo;

import java.io.Serializable;

/**
 * JDBC connection data: URL, login and password.
 */
public class ConnectionInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private final String url;
	private final String user;
	private final String password;

	public ConnectionInfo(String url, String user, String password) {
		this.url = url;
		this.user = user;
		this.password = password;
	}

	public String getUrl() {
		return url;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		// Leaves the password out, so only user and URL appear.
		return "ConnectionInfo[" + user + "@" + url + "]";
	}
}
