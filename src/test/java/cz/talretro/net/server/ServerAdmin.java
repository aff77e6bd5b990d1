package cz.talretro.net.server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Sessions of the first administrator ({@link ServerProcess#ensureAdmin()}).
 */
final class ServerAdmin {

	static final String USERNAME = ServerProcess.ADMIN;
	static final String PASSWORD = ServerProcess.ADMIN_PASSWORD;

	/**
	 * The Cookie header value of a new administrator session (other tests may end older ones).
	 */
	static String sessionCookie(ServerProcess server) throws Exception {
		return "authSessionId=" + server.adminSession();
	}

	static String encode(String value) {
		return URLEncoder.encode(value, StandardCharsets.UTF_8);
	}
}
