/*
 * Replaces both socket streams with compressed-block streams over the underlying socket's streams,
 * buffering output in 4096-byte blocks. When trace logging is on at construction, each stream is
 * further wrapped in a logging stream labelled IN: or OUT:. JettyConnector puts a buffering
 * wrapper over it so the decompressed content can be sniffed again.
 */
package cz.talretro.net.server.http.socket;

import cz.talretro.util.CompressedBlockInputStream;
import cz.talretro.util.CompressedBlockOutputStream;
import cz.talretro.util.LoggingInputStream;
import cz.talretro.util.LoggingOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GzipFlexibeeSocket extends SocketWrapper {

	private static final Logger LOG = LoggerFactory.getLogger(GzipFlexibeeSocket.class);
	private InputStream in;
	private OutputStream out;

	public GzipFlexibeeSocket(final Socket socket) throws IOException {
		super(socket);
		this.in = new CompressedBlockInputStream(socket.getInputStream());
		 this.out = new CompressedBlockOutputStream(socket.getOutputStream(), 4096);
		// The trace level is checked once here, so changing it later does not affect sockets that
		// already exist.
		if (LOG.isTraceEnabled())
			this.in = new LoggingInputStream("IN:", this.in);

		if (LOG.isTraceEnabled())
			this.out = new LoggingOutputStream("OUT:", this.out);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return this.in;
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return this.out;
	}

}
