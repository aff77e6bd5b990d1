/*
 * Lets JAX-RS build a UserInfo request body from JSON. readFrom reads the whole stream into bytes
 * and WSFromJSON turns them into an XML stream. WSXMLLoader then parses that stream into a DOM,
 * and the root element is unmarshalled into the requested type.
 */
package cz.talretro.net.server.services.readers;

import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSFromJSON;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.UserInfo;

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
import javax.xml.bind.JAXBException;

/**
 * UserInfo data provider from JSON data.
 * 
 */
@Provider
@Consumes({"application/json", "text/javascript"})
public class UserInfoJsonReaderProvider implements MessageBodyReader<UserInfo> {

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Accepts UserInfo or any subtype without looking at the media type, because @Consumes
		// already limits this reader to JSON content types.
		return UserInfo.class.isAssignableFrom(type);
	}

	@Override
	public UserInfo readFrom(Class<UserInfo> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws WebApplicationException {
		try {
			InputStream xml = WSFromJSON.fromJsonToXmlStream(entityStream.readAllBytes());
			return (UserInfo) WSXMLLoader.unmarshalValidated(WSXMLLoader.getDOM(xml).getDocumentElement(), type);
		} catch (WSBusinessException | WSXMLUncorrectException | IOException | JAXBException ex) {
			// Any conversion, read, parse or binding failure becomes a 400 Bad Request, with the
			// original exception kept as the cause.
			throw new WebApplicationException(ex, Response.Status.BAD_REQUEST);
		}
	}
}
