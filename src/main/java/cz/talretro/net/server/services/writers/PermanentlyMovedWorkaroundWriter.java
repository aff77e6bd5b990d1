package cz.talretro.net.server.services.writers;

import com.sun.jersey.api.core.HttpContext;

import cz.talretro.net.server.services.data.PermanentlyMoved;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Turns a PermanentlyMoved entity, which resources return in place of their normal answer, into a
 * 301 redirect with an empty body. Works because the status and headers are sent only when the
 * first byte of the body is written.
 */
@Provider
@Produces("*/*")
public class PermanentlyMovedWorkaroundWriter implements MessageBodyWriter<PermanentlyMoved> {

	@Context
	HttpContext httpContext;

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return PermanentlyMoved.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(PermanentlyMoved t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return 0;
	}

	@Override
	public void writeTo(PermanentlyMoved t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		httpContext.getResponse().setStatus(Response.Status.MOVED_PERMANENTLY.getStatusCode());
		httpHeaders.putSingle(HttpHeaders.LOCATION, t.getLocation());
	}
}
