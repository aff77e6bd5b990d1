/*
 * JAX-RS writer for StatusResponse entities on JSON media types. It serializes them through
 * WSJSONSerializer into a UTF-8 byte array and writes that array to the response stream. A new
 * serializer is built on each call, and its mode depends on ApiHelper's API version check, so the
 * same entity can give differently typed JSON from one request to another.
 */
package cz.talretro.net.server.services.writers;

import com.fasterxml.jackson.core.JsonProcessingException;

import cz.talretro.api.ApiHelper;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.util.WSJSONSerializer;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

/**
 * Writes a StatusResponse as JSON by its Jackson mapping ({"talretro": {"success": ..., "message":
 * ..., "message@messageCode": ...}}). Outside API v2 numbers and booleans are written as strings,
 * like the other JSON answers.
 */
@Provider
@Produces({ "application/json", "text/javascript" })
public class StatusResponseWriter implements MessageBodyWriter<StatusResponse> {

	@Override
	public boolean isWriteable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		return StatusResponse.class.isAssignableFrom(type);
	}

	@Override
	public long getSize(StatusResponse t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// -1 means the length is not known in advance.
		return -1;
	}

	@Override
	public void writeTo(StatusResponse t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType,
			MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
		WSJSONSerializer serializer = new WSJSONSerializer();
		// valuesAsString returns the serializer to use, so the result is assigned back; otherwise
		// the mode would not take effect.
		if (!ApiHelper.isV2()) {
			serializer = serializer.valuesAsString();
		}
		try {
			entityStream.write(serializer.serialize(t).getBytes(StandardCharsets.UTF_8));
		} catch (JsonProcessingException e) {
			// A Jackson failure becomes an IOException, the type writeTo declares, and keeps the
			// original cause.
			throw new IOException("Cannot write status response as JSON", e);
		}
	}
}
