/*
 * JAX-RS writer for FileResult entities. writeTo sets Content-Type from the result and builds a
 * Content-Disposition header, then copies the result's data to the response stream. getSize
 * reports the result's size field as the length.
 */
package cz.talretro.net.server.services.writers;

import com.sun.jersey.core.util.ReaderWriter;

import cz.talretro.api.FileResult;
import cz.talretro.util.WSServerUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes {@link cz.talretro.api.FileResult}.
 * <p>
 * The file data is written as is, with its content type and an inline or attachment content disposition.
 */
@Provider
public class FileResultWriter implements MessageBodyWriter<FileResult> {

	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return FileResult.class.isAssignableFrom(type);
	}

	public long getSize(FileResult fileResult, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return fileResult.size;
	}

	public void writeTo(FileResult fileResult, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
						MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		// Any disposition type other than ATTACHMENT, including null, gives inline.
		String contentDispositionValue = (FileResult.DispositionType.ATTACHMENT == fileResult.dispositionType) ? "attachment" : "inline";
		// For an attachment with the cleaned name report.pdf, the value becomes attachment;
		// filename="report.pdf".
		contentDispositionValue += "; filename=\"" + WSServerUtil.usableAsFileName(fileResult.fileName) + "\"";

		// putSingle replaces any values already set for the header, including the media type
		// chosen by the runtime.
		httpHeaders.putSingle("Content-Type", fileResult.contentType);
		httpHeaders.putSingle("Content-Disposition", contentDispositionValue);

		// The headers are set before this copy because they can no longer change once the body
		// starts to be written.
		ReaderWriter.writeTo(fileResult.data, entityStream);
	}
}
