/*
 * Wraps a socket so its input goes through a 4096-byte BufferedInputStream, giving the mark/reset
 * that JettyConnector's protocol sniffing relies on; only the input stream is replaced.
 */
package cz.talretro.net.server.http.socket;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

/**
 * Default SocketWrapper, serving just for buffered stream input.
 */
public class BufferingFlexibeeSocket extends SocketWrapper {

	/**
	 * The same stream is returned on every call, so a mark survives between callers.
	 */
	private final InputStream in;

	public BufferingFlexibeeSocket(final Socket attemptedSocket) throws IOException {
		super(attemptedSocket);
		this.in = new BufferedInputStream(attemptedSocket.getInputStream(), 4096);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return this.in;
	}

}
