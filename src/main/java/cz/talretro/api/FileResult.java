package cz.talretro.api;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

/**
 * A file produced by the engine (report, export, attachment) and written to the HTTP response as it is.
 */
public class FileResult {

	/** How the browser should present the file. */
	public enum DispositionType {
		INLINE, ATTACHMENT
	}

	public final String fileName;
	public final String contentType;
	public final InputStream data;
	/** Size of the data in bytes. */
	public final long size;
	public DispositionType dispositionType = DispositionType.ATTACHMENT;

	public FileResult(String fileName, String contentType, InputStream data, long size) {
		this.fileName = fileName;
		this.contentType = contentType;
		this.data = data;
		this.size = size;
	}

	public FileResult(String fileName, String contentType, byte[] data) {
		this(fileName, contentType, new ByteArrayInputStream(data), data.length);
	}

	public void setDispositionType(DispositionType dispositionType) {
		this.dispositionType = dispositionType;
	}
}
