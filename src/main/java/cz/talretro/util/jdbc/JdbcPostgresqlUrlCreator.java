/*
 * Builds a jdbc:postgresql URL from host, port and database, then appends whichever of the
 * application name and the two timeouts are set as query parameters, always in that order.
 */
package cz.talretro.util.jdbc;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * Builds pgjdbc connection URLs carrying the application name and the optional timeouts (in
 * seconds).
 */
public class JdbcPostgresqlUrlCreator {

	private final String applicationName;
	private final Integer connectTimeout;
	private final Integer loginTimeout;

	public JdbcPostgresqlUrlCreator(String applicationName, Integer connectTimeout, Integer loginTimeout) {
		this.applicationName = applicationName;
		this.connectTimeout = connectTimeout;
		this.loginTimeout = loginTimeout;
	}

	public String createFor(String host, int port, String database) {
		StringBuilder url = new StringBuilder("jdbc:postgresql://");
		// an IPv6 address must be bracketed
		if (host.indexOf(':') >= 0 && !host.startsWith("[")) {
			url.append('[').append(host).append(']');
		} else {
			url.append(host);
		}
		url.append(':').append(port).append('/').append(encode(database));
		// The first parameter appended gets '?' and each later one '&', so a creator with only
		// loginTimeout 5 ends the URL with "?loginTimeout=5".
		char separator = '?';
		if (applicationName != null) {
			url.append(separator).append("ApplicationName=").append(encode(applicationName));
			separator = '&';
		}
		if (connectTimeout != null) {
			url.append(separator).append("connectTimeout=").append(connectTimeout);
			separator = '&';
		}
		if (loginTimeout != null) {
			url.append(separator).append("loginTimeout=").append(loginTimeout);
		}
		return url.toString();
	}

	private static String encode(String value) {
		// URLEncoder turns a space into '+', which is replaced by "%20", so "Talre Tro" becomes
		// "Talre%20Tro".
		return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
	}
}
