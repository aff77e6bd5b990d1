/*
 * Streams the content of an XmlContentWrapper response entity as XML. Jersey calls isWriteable to
 * choose this writer. writeTo then takes the wrapper's input stream and handles it in one of two
 * ways. If XPathHandler.hasXpath returns true for the injected UriInfo, it buffers the whole
 * stream and passes the bytes to XPathHandler.handle; otherwise it copies the stream directly to
 * the response. The content stream is closed in the finally block on both paths.
 */
package cz.talretro.net.server.services.writers;

import com.sun.jersey.core.util.ThrowHelper;
import com.sun.jersey.impl.ImplMessages;

import cz.talretro.api.XmlContentWrapper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes {@link InputStream} to entity stream.
 * 
 * 
 */
@Provider
@Produces({ "application/xml", "text/xml", "application/rss+xml" })
public class InputStreamToXMLWriter implements MessageBodyWriter<Object> {
    private static final Logger LOG = LoggerFactory.getLogger(InputStreamToXMLWriter.class);

    @Context
    UriInfo uriInfo;
    @Context
    SecurityContext securityContext;

    @Override
    public boolean isWriteable(Class<?> type, Type genericType,
            Annotation annotations[], MediaType mediaType) {
        // Selection depends only on the entity class: XmlContentWrapper and its subtypes qualify
        // whatever the media type or annotations.
        return XmlContentWrapper.class.isAssignableFrom(type);
    }

    @Override
    public long getSize(Object t, Class<?> type, Type genericType,
            Annotation[] annotations, MediaType mediaType) {
        // Returning -1 tells JAX-RS the length is not known in advance, because the content is a
        // stream.
        return -1;
    }

    @Override
    public void writeTo(Object o, Class<?> clazz, Type genericType,
            Annotation[] annotations, MediaType mediaType,
            MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        XmlContentWrapper xcw = (XmlContentWrapper) o;
        InputStream is = xcw.getContent();
        try {
            if (XPathHandler.hasXpath(uriInfo)) {
                // XPathHandler.handle needs the complete document as a byte array, so the whole
                // content is read into memory first.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                IOUtils.copy(is, baos);
                XPathHandler.handle(uriInfo, entityStream, baos.toByteArray());
            } else {
                IOUtils.copy(is, entityStream);
            }
        } catch (IOException cause) {
            // Copy failures are rethrown as an IOException carrying Jersey's JAXB marshalling
            // message for the entity class, with the original exception as its cause.
            throw ThrowHelper
                    .<IOException> withInitCause(
                            cause,
                            new IOException(ImplMessages.ERROR_MARSHALLING_JAXB(o
                                    .getClass())));
        } finally {
            // The close runs whether copying succeeded or threw, so this writer both consumes and
            // closes the wrapper's stream.
            if (is != null) {
                is.close();
            }
        }
    }
}
