package cz.talretro.api;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-level login from server-auth.xml ("username", "password"). It gives all rights on the
 * server and is used for administration of the server and of the cloud.
 */
public class ServerAuthConf {

	private static final Logger LOG = LoggerFactory.getLogger(ServerAuthConf.class);

	private final String username;
	private final String password;

	public ServerAuthConf(String username, String password) {
		this.username = username;
		this.password = password;
	}

	/**
	 * @param uri requested URI, for the log
	 * @return true when the credentials are the server ones
	 */
	public boolean authenticate(String username, String password, String uri) {
		return authenticate(username, password, uri, true);
	}

	/**
	 * @param uri requested URI, for the log
	 * @param logFailure whether a wrong password is logged as a warning
	 * @return true when the credentials are the server ones
	 */
	public boolean authenticate(String username, String password, String uri, boolean logFailure) {
		if (this.username == null || this.password == null || username == null || password == null) {
			return false;
		}
		if (!this.username.equals(username)) {
			return false;
		}
		boolean ok = MessageDigest.isEqual(this.password.getBytes(StandardCharsets.UTF_8), password.getBytes(StandardCharsets.UTF_8));
		if (ok) {
			LOG.debug("Server authentication of '{}' for {}", username, uri);
		} else if (logFailure) {
			LOG.warn("Wrong server authentication password of '{}' for {}", username, uri);
		}
		return ok;
	}

	public String getUsername() {
		return username;
	}

	@Override
	public String toString() {
		return "ServerAuthConf[username=" + username + "]";
	}
}
