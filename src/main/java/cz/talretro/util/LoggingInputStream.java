/*
 * Wraps an input stream and traces each chunk actually read, labelled with the prefix given at
 * construction. Both read overrides route through log, which does nothing unless trace is enabled.
 */
package cz.talretro.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs at trace level every chunk read from the stream (as text and in hex), with a prefix.
 */
public class LoggingInputStream extends FilterInputStream {

	private static final Logger LOG = LoggerFactory.getLogger(LoggingInputStream.class);

	private final String prefix;

	public LoggingInputStream(String prefix, InputStream in) {
		super(in);
		this.prefix = prefix;
	}

	@Override
	public int read() throws IOException {
		final int b = super.read();
		// -1 marks the end of the stream, so nothing is logged then.
		if (b >= 0) {
			log(new byte[] { (byte) b }, 0, 1);
		}
		return b;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		final int n = super.read(b, off, len);
		// A count of 0 or -1 carries no bytes, so only real data is logged.
		if (n > 0) {
			log(b, off, n);
		}
		return n;
	}

	private void log(byte[] b, int off, int len) {
		// Checked first so the text and hex strings are not built when trace is off.
		if (LOG.isTraceEnabled()) {
			final ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
			LOG.trace("{} {} [B]: {}", prefix, WSUtils.bufferToUnicodeString(buffer), WSUtils.bufferToString(buffer));
		}
	}
}
