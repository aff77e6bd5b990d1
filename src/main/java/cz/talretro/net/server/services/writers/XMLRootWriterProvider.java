/*
 * Marshals JAXB-annotated entities as XML for the xml and rss media types, using WriterProvider to
 * accept the entity and build its Marshaller. The whole document is marshalled into memory through
 * a stream writer from WSToXml. The resulting bytes and the request's UriInfo are then passed to
 * XPathHandler.handle, which writes to the response. JAXB, stream-writer and I/O failures all come
 * out as an IOException that keeps the original cause.
 */
package cz.talretro.net.server.services.writers;

import com.sun.jersey.core.util.ThrowHelper;
import com.sun.jersey.impl.ImplMessages;

import cz.talretro.util.WSToXml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Works as standard JAXB writer. Supports ?xpath property.
 * 
 */
@Provider
@Produces({ "application/xml", "text/xml", "application/rss+xml" })
public class XMLRootWriterProvider extends WriterProvider {
    private static final Logger LOG = LoggerFactory.getLogger(XMLRootWriterProvider.class);

    @Override
    public void writeTo(Object object, Class<?> clazz, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        LOG.debug(
                "writeTo(object={}, clazz={}, genericType={}, annotations={}, mediaType={}, httpHeaders={}, entityStream={})",
                object, clazz, genericType, annotations, mediaType, httpHeaders, entityStream);
        try {
            Marshaller marshaller = createMarshaller(object, clazz);
            // Buffering is needed because XPathHandler.handle takes a complete byte array. This
            // method writes nothing to the response until marshalling has finished.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            marshaller.marshal(object, WSToXml.createXMLStreamWriter(out));
            // Unlike InputStreamToXMLWriter, there is no hasXpath check here, so every response
            // goes through handle.
            XPathHandler.handle(uriInfo, entityStream, out.toByteArray());
        } catch (IOException cause) {
            // All three catch blocks build the same message from the entity's runtime class.
            throw ThrowHelper.<IOException> withInitCause(cause,
                    new IOException(ImplMessages.ERROR_MARSHALLING_JAXB(object.getClass())));
        } catch (JAXBException cause) {
            throw ThrowHelper.<IOException> withInitCause(cause,
                    new IOException(ImplMessages.ERROR_MARSHALLING_JAXB(object.getClass())));
        } catch (XMLStreamException cause) {
            throw ThrowHelper.<IOException> withInitCause(cause,
                    new IOException(ImplMessages.ERROR_MARSHALLING_JAXB(object.getClass())));
        }
    }
}
