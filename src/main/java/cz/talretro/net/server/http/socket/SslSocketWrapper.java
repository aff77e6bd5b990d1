package cz.talretro.net.server.http.socket;

import javax.net.ssl.SSLSocket;

/**
 * Wrapper of the TLS layer of a connection; getOrigSocket gives the SSLSocket with its session.
 */
public class SslSocketWrapper extends SocketWrapper {

	public SslSocketWrapper(final SSLSocket socket) {
		super(socket);
	}
}
