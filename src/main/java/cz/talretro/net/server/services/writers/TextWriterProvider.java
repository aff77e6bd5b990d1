/*
 * Writes the same JAXB-bound objects as getJAXBContext in the JavaScript writer accepts, as bare
 * JSON under text/plain with no callback wrapper. isWriteable gates the types, and writeTo
 * resolves a context through getJAXBContext (resolver first, then a static per-class cache) and
 * marshals to JSON. That cache is this class's own static map, separate from the JavaScript
 * writer's, so each class may get one context per writer.
 */
package cz.talretro.net.server.services.writers;

import com.sun.jersey.core.util.ThrowHelper;
import com.sun.jersey.impl.ImplMessages;
import com.sun.jersey.impl.json.JSONMarshaller;
import com.sun.jersey.impl.json.writer.JsonXmlStreamWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.util.Map;
import java.util.WeakHashMap;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.MessageBodyWriter;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBElement;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlRootElement;

@Provider
@Produces("text/plain")
public class TextWriterProvider implements MessageBodyWriter<Object> {

    /**
     * Weakly keyed by class and guarded by synchronizing on the map, since WeakHashMap is not
     * thread-safe.
     */
    private static Map<Class, JAXBContext> jaxbContexts = new WeakHashMap<Class, JAXBContext>();

    @Context
    private ContextResolver<JAXBContext> cr;

    @Context
    UriInfo uriInfo;

    /**
     * The injected resolver's non-null answer is used as is; otherwise a context is built once per
     * class and reused.
     */
    protected final JAXBContext getJAXBContext(Class type) throws JAXBException {
        if (cr != null) {
            JAXBContext c = cr.getContext(type);
            if (c != null)
                return c;
        }

        JAXBContext context;
        // Check and put share one lock, so the same class never gets two contexts stored.
        synchronized (jaxbContexts) {
            JAXBContext existingContext = jaxbContexts.get(type);
            if (existingContext == null) {
                existingContext = JAXBContext.newInstance(type);
                jaxbContexts.put(type, existingContext);
            }
            context = existingContext;
        }
        return context;
    }

    public boolean isWriteable(Class<?> c, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return  (c.getAnnotation(XmlRootElement.class) != null) ||
                (JAXBElement.class.isAssignableFrom(c));
    }

    /**
     * -1 means the length is unknown before writing.
     */
    public long getSize(Object t, Class<?> type, Type genericType, Annotation[] annotations, MediaType mediaType) {
        return -1;
    }

    public void writeTo(Object o, Class<?> clazz, Type genericType, Annotation[] annotations, MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream) throws IOException, WebApplicationException {
        boolean isJaxbElementCase = JAXBElement.class.isAssignableFrom(clazz);
        try {
            // JAXBElement values are bound through their declared type; other objects through
            // their runtime class.
            JAXBContext context = (isJaxbElementCase) ? getJAXBContext(((JAXBElement) o).getDeclaredType()) : getJAXBContext(o.getClass());
            Marshaller marshaller = context.createMarshaller();
            // Jersey's JSON marshaller emits JSON itself after both properties are set; any other
            // marshaller goes through JsonXmlStreamWriter, which converts XML events to JSON.
            if (marshaller instanceof JSONMarshaller) {
                marshaller.setProperty("com.sun.jersey.impl.json.enabled", Boolean.TRUE);
                marshaller.setProperty("com.sun.jersey.impl.json.root.unwrapping", Boolean.TRUE);
                marshaller.marshal(o, new OutputStreamWriter(entityStream, "UTF-8"));

            } else {
                marshaller.marshal(o, JsonXmlStreamWriter.createWriter(new OutputStreamWriter(entityStream, "UTF-8"), true));

            }
        } catch (JAXBException cause) {
            // The JAXBException stays attached as the cause of the thrown IOException.
            throw ThrowHelper.withInitCause(cause, new IOException(ImplMessages.ERROR_MARSHALLING_JAXB(o.getClass())));
        }
    }
}
