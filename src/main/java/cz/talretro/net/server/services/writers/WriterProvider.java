/*
 * Base for the JAXB-based XML and JSON writers. It decides which entities they accept and builds a
 * Marshaller for each one, leaving writeTo to subclasses. createMarshaller chooses the class to
 * bind. getJAXBContext then asks the injected ContextResolver first and falls back to the shared
 * JAXB cache.
 */
package cz.talretro.net.server.services.writers;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Common support for XML/JSON writing.
 * 
 */
abstract class WriterProvider implements MessageBodyWriter<Object> {
    private static final Logger LOG = LoggerFactory.getLogger(WriterProvider.class);

    @Context
    protected ContextResolver<JAXBContext> cr;
    @Context
    protected UriInfo uriInfo;
    @Context
    protected SecurityContext securityContext;

    @Override
    public boolean isWriteable(Class<?> clazz, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        // Accepts classes that carry the XmlRootElement annotation, and any JAXBElement.
        return clazz.getAnnotation(XmlRootElement.class) != null
                || JAXBElement.class.isAssignableFrom(clazz);
    }

    @Override
    public long getSize(Object t, Class<?> clazz, Type genericType, Annotation[] annotations,
            MediaType mediaType) {
        return -1;
    }

    private final JAXBContext getJAXBContext(Class<?> clazz) throws JAXBException {
        // cr is injected by JAX-RS and may be null, or it may return null for a class it does not
        // handle; both cases fall back to JAXB.getJAXBContext.
        if (cr != null) {
            final JAXBContext context = cr.getContext(clazz);
            if (context != null) {
                return context;
            }
        }
        return JAXB.getJAXBContext(clazz);
    }

    protected Marshaller createMarshaller(final Object object, final Class<?> clazz)
            throws JAXBException {
        LOG.debug("createMarshaller(object={}, clazz={})", object, clazz);
        final boolean isJaxbElementCase = JAXBElement.class.isAssignableFrom(clazz);
        // For a JAXBElement the context is built for its declared type, because the wrapper class
        // itself is not a bound type. Otherwise the object's runtime class is used rather than the
        // clazz argument.
        final JAXBContext context = getJAXBContext(isJaxbElementCase ? ((JAXBElement<?>) object)
                .getDeclaredType() : object.getClass());
        return context.createMarshaller();
    }

}
