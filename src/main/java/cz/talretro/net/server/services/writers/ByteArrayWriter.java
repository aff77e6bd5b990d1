/*
 * JAX-RS message body writer that sends a byte array entity unchanged for the PDF, ISDOC, ISDOCX
 * and PNG media types listed in @Produces. isWriteable accepts only byte arrays, and getSize and
 * writeTo cast to byte[] on the basis of that check. getSize reports the array length as the
 * content length.
 */
package cz.talretro.net.server.services.writers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Klasa pro zápis souborů
 */

@Provider
@Produces({
	"application/pdf",
	"application/x-isdoc",
	"application/x-isdocx",
	"image/png"
})
public class ByteArrayWriter implements MessageBodyWriter<Object> {
    
	@Context
	UriInfo uriInfo;

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] aa, MediaType mt) {
		return byte[].class.isAssignableFrom(type);
	}

	@Override
	public long getSize(Object obj, Class<?> type, Type genericType, Annotation[] aa, MediaType mt) {
		return ((byte[])obj).length;
	}

	@Override
	public void writeTo(Object obj, Class<?> type, Type genericType, Annotation[] aa,
						MediaType mt, MultivaluedMap<String, Object> map,
						OutputStream out)
			throws IOException, WebApplicationException {
		// Writes the whole array in one call and leaves flushing and closing to the runtime that
		// owns the stream.
		out.write((byte[])obj);
	}
}
