/*
 * Delegating Socket: each overridden method forwards to the wrapped socket, so wrappers can be
 * stacked, and a subclass overrides only what it changes. getOrigSocket walks the chain down to
 * the innermost socket. toString builds its text through appendToString, so subclasses add fields
 * without rewriting the format.
 */
package cz.talretro.net.server.http.socket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * Socket that delegates to an accepted socket; subclasses replace its streams (buffering,
 * counting, compression).
 */
public class SocketWrapper extends Socket {

	/**
	 * The wrapper's own Socket superclass is created unconnected by the implicit no-argument
	 * constructor. Only the methods overridden here reach the real connection; any Socket method
	 * not overridden acts on that unconnected base.
	 */
	private final Socket socket;

	public SocketWrapper(final Socket socket) {
		this.socket = socket;
	}

	/**
	 * The accepted socket under all wrappers, e.g. the SSLSocket of a TLS connection.
	 */
	public Socket getOrigSocket() {
		// This is recursive: for example, a wrapper around an SslSocketWrapper around an SSLSocket
		// returns the SSLSocket.
		return socket instanceof SocketWrapper ? ((SocketWrapper) socket).getOrigSocket() : socket;
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	@Override
	public void close() throws IOException {
		// Closing passes down through each wrapper layer to the innermost socket.
		socket.close();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public InetAddress getLocalAddress() {
		return socket.getLocalAddress();
	}

	@Override
	public int getLocalPort() {
		return socket.getLocalPort();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public SocketAddress getLocalSocketAddress() {
		return socket.getLocalSocketAddress();
	}

	@Override
	public void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	@Override
	public int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
	}

	@Override
	public void setSoLinger(boolean on, int linger) throws SocketException {
		socket.setSoLinger(on, linger);
	}

	@Override
	public void shutdownInput() throws IOException {
		socket.shutdownInput();
	}

	@Override
	public void shutdownOutput() throws IOException {
		socket.shutdownOutput();
	}

	@Override
	public boolean isInputShutdown() {
		return socket.isInputShutdown();
	}

	@Override
	public boolean isOutputShutdown() {
		return socket.isOutputShutdown();
	}

	/**
	 * Subclasses append their own state.
	 */
	public StringBuilder appendToString(StringBuilder sb) {
		return sb.append("socket=").append(socket);
	}

	@Override
	public String toString() {
		// Produces text such as "SslSocketWrapper[socket=...]", using the runtime class name, with
		// subclass state appended inside the brackets.
		return appendToString(new StringBuilder(getClass().getSimpleName()).append('[')).append(']').toString();
	}
}
