package cz.talretro.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.output.DeferredFileOutputStream;

/**
 * Collects output in memory and moves it into a temporary file once it exceeds the threshold.
 * After {@link #close()} the data are read back by {@link #getData()}; closing that stream
 * deletes the temporary file.
 */
public class ByteArrayIfExceedFileOutputStream extends OutputStream {

	/** Bytes kept in memory before the data move into a file. */
	public static final int DEFAULT_THRESHOLD = 1024 * 1024;

	private final DeferredFileOutputStream out;

	public ByteArrayIfExceedFileOutputStream() {
		this.out = DeferredFileOutputStream.builder()
				.setThreshold(DEFAULT_THRESHOLD)
				.setPrefix("talretro-out")
				.setSuffix(".tmp")
				.get();
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	/**
	 * Number of bytes written.
	 */
	public long length() {
		return out.getByteCount();
	}

	/**
	 * The written data; call after {@link #close()}.
	 */
	public InputStream getData() throws IOException {
		if (out.isInMemory()) {
			return new ByteArrayInputStream(out.getData());
		}
		final File file = out.getFile();
		return new FilterInputStream(new FileInputStream(file)) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					file.delete();
				}
			}
		};
	}
}
