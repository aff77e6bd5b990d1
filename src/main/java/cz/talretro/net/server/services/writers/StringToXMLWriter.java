/*
 * JAX-RS writer for plain String entities on XML media types. It encodes the string as UTF-8 and
 * passes the bytes, with the injected request URI info, to XPathHandler. XPathHandler either
 * copies the bytes unchanged or writes only the part picked by the xpath query parameter.
 */
package cz.talretro.net.server.services.writers;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes a String holding an XML document as UTF-8, applying the "xpath" query parameter like the
 * other XML writers.
 */
@Provider
@Produces({ "application/xml", "text/xml" })
public class StringToXMLWriter implements MessageBodyWriter<String> {

	// Injected for each request; XPathHandler treats a null value as no xpath.
	@Context
	UriInfo uriInfo;

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Uses equals rather than isAssignableFrom; because String is final, both give the same
		// answer.
		return String.class.equals(type);
	}

	@Override
	public long getSize(String t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return -1;
	}

	@Override
	public void writeTo(String t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		XPathHandler.handle(uriInfo, entityStream, t.getBytes(StandardCharsets.UTF_8));
	}
}
