package cz.talretro.util;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.Deflater;

/**
 * Writes data in deflated blocks: each block is an 8-byte header (compressed length, then plain
 * length, both big-endian ints) followed by an independent zlib stream of at most blockSize plain
 * bytes. A block is written when the buffer is full and on {@link #flush()}. This is the format
 * that DeflatedPostgresCallback of the Jetty tunnel reads and writes.
 */
public class CompressedBlockOutputStream extends FilterOutputStream {

	private final byte[] buffer;

	private int count;

	private final Deflater deflater = new Deflater(Deflater.DEFAULT_COMPRESSION);

	private byte[] compressed;

	private final DataOutputStream dataOut;

	public CompressedBlockOutputStream(OutputStream out, int blockSize) {
		super(out);
		this.buffer = new byte[blockSize];
		this.compressed = new byte[blockSize + 64];
		this.dataOut = new DataOutputStream(out);
	}

	@Override
	public void write(int b) throws IOException {
		if (count == buffer.length) {
			writeBlock();
		}
		buffer[count++] = (byte) b;
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			if (count == buffer.length) {
				writeBlock();
			}
			final int n = Math.min(len, buffer.length - count);
			System.arraycopy(b, off, buffer, count, n);
			count += n;
			off += n;
			len -= n;
		}
	}

	@Override
	public void flush() throws IOException {
		writeBlock();
		out.flush();
	}

	@Override
	public void close() throws IOException {
		try {
			flush();
		} finally {
			deflater.end();
			out.close();
		}
	}

	private void writeBlock() throws IOException {
		if (count == 0) {
			return;
		}
		deflater.reset();
		deflater.setInput(buffer, 0, count);
		deflater.finish();
		int length = 0;
		while (!deflater.finished()) {
			if (length == compressed.length) {
				final byte[] bigger = new byte[compressed.length * 2];
				System.arraycopy(compressed, 0, bigger, 0, length);
				compressed = bigger;
			}
			length += deflater.deflate(compressed, length, compressed.length - length);
		}
		dataOut.writeInt(length);
		dataOut.writeInt(count);
		dataOut.write(compressed, 0, length);
		count = 0;
	}
}
