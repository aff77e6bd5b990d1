/*
 * Base for writers that turn the XML held in an XmlContentWrapper into another file format.
 * writeTo parses the content into a DOM, asks the subclass for a configured XmlConversionWriter
 * and chooses which element to export. It then passes that element and the response stream,
 * possibly wrapped, to the writer. Subclasses supply the error element name, the writer and
 * optionally a stream wrapper. Both createWriter and wrap run inside every writeTo call, after
 * UriInfo has been injected.
 */
package cz.talretro.net.server.services.writers;

import com.sun.jersey.core.util.ThrowHelper;
import com.sun.jersey.impl.ImplMessages;

import cz.talretro.api.XmlContentWrapper;
import cz.talretro.stapler.export.XmlConversionWriter;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.MessageBodyWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Writes content to different file format (such as CSV or DBF).
 * 
 * 
 */
public abstract class XMLStringToFormatWriter implements MessageBodyWriter<Object> {
    private static final Logger LOG = LoggerFactory.getLogger(XMLStringToFormatWriter.class);

    /**
     * Name of the element exported in place of the document root when a success element reads
     * false.
     */
    protected abstract String getErrorTagName();

    @Context
    protected UriInfo uriInfo;

    @Context
    protected SecurityContext securityContext;

    @Override
    public boolean isWriteable(Class<?> clazz, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        // Applies to any XmlContentWrapper; the subclass's Produces media type decides which
        // format is chosen.
        return XmlContentWrapper.class.isAssignableFrom(clazz);
    }

    @Override
    public long getSize(Object object, Class<?> type, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        return -1;
    }

    @Override
    public void writeTo(Object object, Class<?> clazz, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        LOG.debug(
                "writeTo(object={}, clazz={}, genericType={}, annotations={}, mediaType={}, httpHeaders={}, entityStream={})",
                object, clazz, genericType, annotations, mediaType, httpHeaders, entityStream);
        try {
            InputStream xml = ((XmlContentWrapper) object).getContent();
            Document doc = WSXMLLoader.getDOM(xml, true);

            XmlConversionWriter xmlWriter = createWriter();
            Element element = doc.getDocumentElement();
            // Only the first success element is examined; getElementsByTagName searches the whole
            // tree in document order, not just direct children.
            NodeList list = element.getElementsByTagName("success");
            if (list.getLength() > 0) {
                String val = WSXMLLoader.getNodeContent(list.item(0));
                // Example: for r containing success=false and an errorsx child, the CSV writer
                // exports errorsx instead of r. If success is true or missing, or no error element
                // exists, the whole root is exported.
                if ("false".equalsIgnoreCase(val)) {
                    list = element.getElementsByTagName(getErrorTagName());
                    if (list.getLength() > 0) {
                        element = (Element) list.item(0);
                    }
                }
            }
            // wrap is called once per response, so a subclass that wraps the stream creates a
            // fresh wrapper each time.
            xmlWriter.write(element, wrap(entityStream));
            return;
        } catch (IOException cause) {
            // Both failure kinds become an IOException with Jersey's JAXB marshalling message,
            // keeping the original exception as its cause.
            throw ThrowHelper.<IOException> withInitCause(cause,
                    new IOException(ImplMessages.ERROR_MARSHALLING_JAXB(object.getClass())));
        } catch (WSXMLUncorrectException e) {
            throw ThrowHelper.<IOException> withInitCause(e,
                    new IOException(ImplMessages.ERROR_MARSHALLING_JAXB(object.getClass())));
        }
    }

    /**
     * The default returns the response stream itself; subclasses can return a wrapping stream, as
     * the CSV writer does with a PrintStream.
     */
    protected OutputStream wrap(OutputStream outputStream) throws IOException {
        return outputStream;
    }

    /**
     * This should be implemented by subclass.
     * 
     * @return instance of <tt>XmlConversionWriter</tt> initialized with prefered configuration
     */
    protected abstract XmlConversionWriter createWriter();

}
