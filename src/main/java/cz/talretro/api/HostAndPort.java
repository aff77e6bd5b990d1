/*
 * Holds an immutable host and port, parsed from and printed as "host:port", with IPv6 hosts in
 * brackets. from validates the text and throws WSBusinessException, while uncheckedFrom rethrows
 * that failure as IllegalArgumentException. Equality, hashing and ordering all ignore the letter
 * case of the host.
 */
package cz.talretro.api;

import cz.talretro.service.WSBusinessException;

import java.io.Serializable;

/**
 * Network address given as host and port, written "host:port".
 */
public class HostAndPort implements Serializable, Comparable<HostAndPort> {

	private static final long serialVersionUID = 1L;

	private final String host;
	private final int port;

	public HostAndPort(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/**
	 * Parses "host:port" (an IPv6 host in brackets, "[::1]:5434").
	 *
	 * @throws WSBusinessException when the text is not a host:port reference
	 */
	public static HostAndPort from(String hostAndPort) throws WSBusinessException {
		if (hostAndPort == null) {
			throw new WSBusinessException("Missing host:port");
		}
		String s = hostAndPort.trim();
		// lastIndexOf puts the split at the final colon, so for "[::1]:5434" the separator is
		// index 5, which gives host "[::1]" and port "5434".
		int separator = s.lastIndexOf(':');
		// Rejects text with no colon (-1), a colon at index 0 (empty host) and a colon at the end
		// (empty port).
		if (separator <= 0 || separator == s.length() - 1) {
			throw new WSBusinessException("Invalid host:port '" + hostAndPort + "'");
		}
		String host = s.substring(0, separator);
		// Brackets are removed. A host without brackets that still contains a colon is rejected,
		// for example "::1:80", which would split into "::1" and "80".
		if (host.startsWith("[") && host.endsWith("]")) {
			host = host.substring(1, host.length() - 1);
		} else if (host.indexOf(':') >= 0) {
			throw new WSBusinessException("Invalid host:port '" + hostAndPort + "'");
		}
		int port;
		try {
			port = Integer.parseInt(s.substring(separator + 1));
		} catch (NumberFormatException e) {
			throw new WSBusinessException("Invalid port in '" + hostAndPort + "'");
		}
		// This check runs after the brackets are removed, so "[]:80" fails on the empty host.
		// parseInt accepts a sign, so "-1" gets through parsing and fails here.
		if (host.isEmpty() || port < 0 || port > 65535) {
			throw new WSBusinessException("Invalid host:port '" + hostAndPort + "'");
		}
		return new HostAndPort(host, port);
	}

	/**
	 * Same as {@link #from(String)}, for values that are known to be valid.
	 *
	 * @throws IllegalArgumentException when the text is not a host:port reference
	 */
	public static HostAndPort uncheckedFrom(String hostAndPort) {
		try {
			return from(hostAndPort);
		} catch (WSBusinessException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof HostAndPort)) {
			return false;
		}
		HostAndPort other = (HostAndPort) obj;
		// The public constructor accepts a null host, so equality handles null explicitly.
		return port == other.port && (host == null ? other.host == null : host.equalsIgnoreCase(other.host));
	}

	@Override
	public int hashCode() {
		return 31 * (host == null ? 0 : host.toLowerCase().hashCode()) + port;
	}

	@Override
	public int compareTo(HostAndPort o) {
		// String.valueOf turns a null host into "null", so comparing two null hosts does not
		// throw. A tie on the host falls back to the port.
		int c = String.valueOf(host).compareToIgnoreCase(String.valueOf(o.host));
		return c != 0 ? c : Integer.compare(port, o.port);
	}

	@Override
	public String toString() {
		// Hosts that contain a colon are put back in brackets so that the output parses again with
		// from.
		return (host != null && host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
	}
}
