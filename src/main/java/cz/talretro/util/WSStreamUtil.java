package cz.talretro.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

/**
 * Stream helpers; both close the input stream when done.
 */
public final class WSStreamUtil {

	private WSStreamUtil() {
	}

	/**
	 * Copies everything from in to out and closes in; out stays open.
	 */
	public static long copy(InputStream in, OutputStream out) throws IOException {
		try (InputStream input = in) {
			return IOUtils.copyLarge(input, out);
		}
	}

	public static byte[] readWholeStream(InputStream in) throws IOException {
		try (InputStream input = in) {
			return IOUtils.toByteArray(input);
		}
	}
}
