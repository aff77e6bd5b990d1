/*
 * Decodes a stream of deflated blocks, each headed by two big-endian ints giving the compressed
 * and plain lengths, back into plain bytes. readBlock reads one block fully, inflates it into
 * plain and resets position and limit. The read methods serve bytes from plain between those two
 * and call readBlock only once they meet. Both buffers grow to the largest block seen and are
 * reused.
 */
package cz.talretro.util;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the deflated blocks written by {@link CompressedBlockOutputStream}. The end of the
 * underlying stream between blocks is the end of this stream.
 */
public class CompressedBlockInputStream extends FilterInputStream {

	private final DataInputStream dataIn;

	private final Inflater inflater = new Inflater();

	private byte[] compressed = new byte[0];

	private byte[] plain = new byte[0];

	private int position;

	private int limit;

	public CompressedBlockInputStream(InputStream in) {
		super(in);
		this.dataIn = new DataInputStream(in);
	}

	@Override
	public int read() throws IOException {
		// An end of stream before a header gives -1, but one inside a header or block throws
		// EOFException.
		if (position == limit && !readBlock()) {
			return -1;
		}
		return plain[position++] & 0xff;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) {
			return 0;
		}
		if (position == limit && !readBlock()) {
			return -1;
		}
		// At most the rest of the current block: with 5 bytes left and len 100 this returns 5.
		final int n = Math.min(len, limit - position);
		System.arraycopy(plain, position, b, off, n);
		position += n;
		return n;
	}

	@Override
	public int available() throws IOException {
		// Only inflated bytes of the current block are counted, not the data still waiting in the
		// underlying stream.
		return limit - position;
	}

	@Override
	public boolean markSupported() {
		return false;
	}

	@Override
	public void close() throws IOException {
		inflater.end();
		super.close();
	}

	/**
	 * Reads and inflates the next block; false at the end of the stream.
	 */
	private boolean readBlock() throws IOException {
		final int compressedLength;
		try {
			compressedLength = dataIn.readInt();
		} catch (EOFException e) {
			return false;
		}
		final int plainLength = dataIn.readInt();
		if (compressedLength < 0 || plainLength < 0) {
			throw new IOException("Invalid compressed block header: " + compressedLength + "/" + plainLength);
		}
		if (compressed.length < compressedLength) {
			compressed = new byte[compressedLength];
		}
		if (plain.length < plainLength) {
			plain = new byte[plainLength];
		}
		dataIn.readFully(compressed, 0, compressedLength);
		// Each block is an independent zlib stream, so the inflater must be reset after the
		// previous one finished.
		inflater.reset();
		inflater.setInput(compressed, 0, compressedLength);
		try {
			int inflated = 0;
			while (inflated < plainLength && !inflater.finished()) {
				final int n = inflater.inflate(plain, inflated, plainLength - inflated);
				// Without this break, a block that runs out of data would loop forever; the length
				// check below then rejects it.
				if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
					break;
				}
				inflated += n;
			}
			if (inflated != plainLength) {
				throw new IOException("Compressed block holds " + inflated + " bytes instead of " + plainLength);
			}
		} catch (DataFormatException e) {
			throw new IOException("Invalid compressed block", e);
		}
		position = 0;
		limit = plainLength;
		return true;
	}
}
