/*
 * JSON login credentials, plus the JAX-RS reader that builds them from a request body. Jackson
 * fills the private fields directly through their @JsonProperty annotations, since there are no
 * setters, and it ignores unknown fields. The nested Reader parses with one shared ObjectMapper
 * and turns JSON errors into a 400 plain-text response.
 */
package cz.talretro.net.server.services;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;

/**
 * Credentials of a JSON login: {"username": ..., "password": ..., "otp": ...}.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonCreds {

	@JsonProperty("username")
	private String username;

	@JsonProperty("password")
	private String password;

	@JsonProperty("otp")
	private String otp;

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

	public String getOtp() {
		return otp;
	}

	@Override
	public String toString() {
		// the password and the one-time code are left out
		return "JsonCreds[username=" + username + "]";
	}

	/**
	 * Reads the JSON login body; malformed JSON is answered with 400.
	 */
	@Provider
	@Consumes(MediaType.APPLICATION_JSON)
	public static class Reader implements MessageBodyReader<JsonCreds> {

		/**
		 * An ObjectMapper can be shared across threads once configured, so one static instance
		 * serves all requests.
		 */
		private static final ObjectMapper MAPPER = new ObjectMapper();

		@Override
		public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
			// isAssignableFrom also accepts subclasses, but readFrom always creates a plain
			// JsonCreds.
			return JsonCreds.class.isAssignableFrom(type);
		}

		@Override
		public JsonCreds readFrom(Class<JsonCreds> type, Type genericType, Annotation[] annotations, MediaType mediaType,
				MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws IOException {
			try {
				return MAPPER.readValue(entityStream, JsonCreds.class);
			} catch (com.fasterxml.jackson.core.JsonProcessingException e) {
				// JsonProcessingException covers both parse and mapping errors; other IOExceptions
				// from the stream propagate unchanged. getOriginalMessage leaves out the location
				// suffix.
				throw new WebApplicationException(e, Response.status(Response.Status.BAD_REQUEST)
						.entity("Invalid login JSON: " + e.getOriginalMessage()).type(MediaType.TEXT_PLAIN).build());
			}
		}
	}
}
