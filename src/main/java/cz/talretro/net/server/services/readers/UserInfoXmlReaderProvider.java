/*
 * Lets JAX-RS build a UserInfo request body from XML. The stream is parsed into a DOM by
 * WSXMLLoader, and its root element is unmarshalled into the requested type, with
 * ALLOWED_ROOT_ELEMENTS passed along so that a user or userInfo root can be accepted.
 */
package cz.talretro.net.server.services.readers;

import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;
import cz.talretro.vo.UserInfo;

import java.io.InputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Set;

import javax.ws.rs.Consumes;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.MessageBodyReader;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBException;

import org.w3c.dom.Element;

/**
 * UserInfo data provider from XML data.
 * 
 */
@Provider
@Consumes({"application/xml", "text/xml"})
public class UserInfoXmlReaderProvider implements MessageBodyReader<UserInfo> {

	/**
	 * Allowed XML elements used as the root of the input XML data.
	 */
	public static final Set<String> ALLOWED_ROOT_ELEMENTS = Set.of("user", "userInfo");

	@Override
	public boolean isReadable(Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
		// Same type test as the JSON reader; which of the two readers runs is chosen by the
		// request content type declared in @Consumes.
		return UserInfo.class.isAssignableFrom(type);
	}

	@Override
	public UserInfo readFrom(Class<UserInfo> type, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, String> httpHeaders, InputStream entityStream) throws WebApplicationException {
		try {
			Element root = WSXMLLoader.getDOM(entityStream).getDocumentElement();
			return (UserInfo) WSXMLLoader.unmarshalValidated(root, type, ALLOWED_ROOT_ELEMENTS);
		} catch (WSXMLUncorrectException | JAXBException | WSBusinessException ex) {
			// Parse and binding errors map to 400 Bad Request; no IOException is caught here
			// because the stream goes straight to getDOM instead of being read into bytes first.
			throw new WebApplicationException(ex, Response.Status.BAD_REQUEST);
		}
	}
}
