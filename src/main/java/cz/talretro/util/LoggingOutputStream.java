/*
 * Wraps an output stream and traces each chunk before passing it on, labelled with the prefix.
 * Both write overrides share log, which is a no-op unless trace is enabled.
 */
package cz.talretro.util;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs at trace level every chunk written to the stream (as text and in hex), with a prefix.
 */
public class LoggingOutputStream extends FilterOutputStream {

	private static final Logger LOG = LoggerFactory.getLogger(LoggingOutputStream.class);

	private final String prefix;

	public LoggingOutputStream(String prefix, OutputStream out) {
		super(out);
		this.prefix = prefix;
	}

	@Override
	public void write(int b) throws IOException {
		// Logged before writing, so a byte shows in the log even when the write then fails.
		log(new byte[] { (byte) b }, 0, 1);
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		// FilterOutputStream's own array write goes byte by byte; overriding it keeps the chunk
		// whole, logs it once and hands it to out in one call.
		log(b, off, len);
		out.write(b, off, len);
	}

	private void log(byte[] b, int off, int len) {
		if (LOG.isTraceEnabled()) {
			final ByteBuffer buffer = ByteBuffer.wrap(b, off, len);
			LOG.trace("{} {} [B]: {}", prefix, WSUtils.bufferToUnicodeString(buffer), WSUtils.bufferToString(buffer));
		}
	}
}
