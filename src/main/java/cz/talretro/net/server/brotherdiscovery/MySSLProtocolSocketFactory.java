package cz.talretro.net.server.brotherdiscovery;

import cz.talretro.net.server.tcp.SslHolder;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

/**
 * HTTPS sockets for calls between cluster brothers. Brothers use self-signed certificates, so the
 * certificate is not checked against a CA; instead ClusterCertificateVerifier pins the first
 * certificate seen for each brother and refuses a different one later.
 */
public class MySSLProtocolSocketFactory implements SecureProtocolSocketFactory {

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return verified(SslHolder.getSSF().createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
		return verified(SslHolder.getSSF().createSocket(host, port, localAddress, localPort));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localAddress, int localPort, HttpConnectionParams params)
			throws IOException {
		int timeout = params != null ? params.getConnectionTimeout() : 0;
		if (timeout == 0) {
			return createSocket(host, port, localAddress, localPort);
		}
		Socket socket = SslHolder.getSSF().createSocket();
		try {
			socket.bind(new InetSocketAddress(localAddress, localPort));
			socket.connect(new InetSocketAddress(host, port), timeout);
		} catch (IOException e) {
			closeQuietly(socket);
			throw e;
		}
		return verified(socket);
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
		return verified(SslHolder.getSSF().createSocket(socket, host, port, autoClose));
	}

	private static Socket verified(Socket socket) throws IOException {
		SSLSocket sslSocket = (SSLSocket) socket;
		try {
			sslSocket.startHandshake();
			ClusterCertificateVerifier.verifyPeer(sslSocket);
		} catch (IOException | RuntimeException e) {
			closeQuietly(sslSocket);
			throw e;
		}
		return sslSocket;
	}

	private static void closeQuietly(Socket socket) {
		try {
			socket.close();
		} catch (IOException ignored) {
			// the original failure is reported instead
		}
	}

	/**
	 * All instances are equal, so HttpClient treats them as one protocol.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj != null && obj.getClass() == MySSLProtocolSocketFactory.class;
	}

	@Override
	public int hashCode() {
		return MySSLProtocolSocketFactory.class.hashCode();
	}
}
