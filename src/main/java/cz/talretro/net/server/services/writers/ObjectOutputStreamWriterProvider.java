/*
 * JAX-RS message body writer that answers any Serializable entity with standard Java object
 * serialization when the negotiated type is JerseyConfig.TYPE_JOBJ. isWriteable checks only the
 * entity's class, getSize does not predict a length, and writeTo wraps the response stream in an
 * ObjectOutputStream.
 */
package cz.talretro.net.server.services.writers;

import cz.talretro.net.server.http.JerseyConfig;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes a Serializable answer (for instance an exception) by Java serialization, for clients
 * asking for application/x-java-serialize.
 */
@Provider
@Produces(JerseyConfig.TYPE_JOBJ)
public class ObjectOutputStreamWriterProvider implements MessageBodyWriter<Object> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return Serializable.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 tells JAX-RS that the length is not known in advance.
		return -1;
	}

	@Override
	public void writeTo(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		ObjectOutputStream out = new ObjectOutputStream(entityStream);
		out.writeObject(t);
		// Flushes the serialized bytes through to the entity stream without closing it.
		out.flush();
	}
}
