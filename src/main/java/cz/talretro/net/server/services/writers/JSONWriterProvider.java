/*
 * Marshals JAXB-annotated entities as JSON, reusing WriterProvider's applicability check and
 * marshaller creation. Wrapping happens only when the DatabaseManagerFactory instance allows
 * cross-domain access and the request has a callback parameter made of letters, digits,
 * underscores, dollars or dots. In that case the output is wrapped as callback(...), the JSONP
 * form. ApiHelper.isV2 chooses between a Jettison mapped-convention stream writer and
 * SimpleJSONWriter. JAXB and I/O errors both become an IOException that keeps the original as its
 * cause.
 */
package cz.talretro.net.server.services.writers;

import com.sun.jersey.core.util.ThrowHelper;
import com.sun.jersey.impl.ImplMessages;

import cz.talretro.api.ApiHelper;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.util.SimpleJSONWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.codehaus.jettison.mapped.MappedXMLStreamWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provider that wraps output with callback if request parameter callback is present.
 * 
 */
@Provider
@Produces({ "application/json", "text/javascript" })
public class JSONWriterProvider extends WriterProvider {
    private static final Logger LOG = LoggerFactory.getLogger(JSONWriterProvider.class);

    @Override
    public void writeTo(Object object, Class<?> clazz, Type genericType, Annotation[] annotations,
            MediaType mediaType, MultivaluedMap<String, Object> httpHeaders, OutputStream entityStream)
            throws IOException, WebApplicationException {
        LOG.debug(
                "writeTo(object={}, clazz={}, genericType={}, annotations={}, mediaType={}, httpHeaders={}, entityStream={})",
                object, clazz, genericType, annotations, mediaType, httpHeaders, entityStream);
        try {
            Marshaller marshaller = createMarshaller(object, clazz);
            String fcName = null;
            // The callback is read only when cross-domain access is allowed; otherwise fcName
            // stays null and the output is plain JSON.
            if (DatabaseManagerFactory.instance().getAllowCrossDomain()) {
                fcName = uriInfo.getQueryParameters().getFirst("callback");
                // only plain identifiers are accepted as callback name
                if (fcName != null && !fcName.matches("[A-Za-z0-9_$.]+")) {
                    // Example: callback=jQuery_12.cb passes the check, but callback=alert(1)
                    // contains parentheses and is cleared. The response is then sent unwrapped
                    // rather than rejected.
                    fcName = null;
                }
                if (fcName != null) {
                    // The prefix is written as UTF-8 bytes straight to the raw entity stream,
                    // before the character writer wrapping that stream is created.
                    entityStream.write((fcName + "(").getBytes(StandardCharsets.UTF_8));
                }
            }
            Writer writer = new OutputStreamWriter(entityStream, StandardCharsets.UTF_8);
            // V2 output goes through Jettison's MappedXMLStreamWriter with a default namespace
            // convention; every other version uses SimpleJSONWriter over the same writer.
            if (ApiHelper.isV2()) {
                marshaller.marshal(object, new MappedXMLStreamWriter(
                        new MappedNamespaceConvention(), writer));
            } else {
                marshaller.marshal(object, SimpleJSONWriter.getJSONWriter(writer));
            }
            // The closing parenthesis is written only if a prefix was written. Cross-domain
            // permission is queried again here, so it must still hold for the suffix to match the
            // prefix.
            if (fcName != null && DatabaseManagerFactory.instance().getAllowCrossDomain()) {
                entityStream.write(")".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException cause) {
            // Both catch blocks build the same message from the entity's runtime class.
            throw ThrowHelper.<IOException> withInitCause(cause,
                    new IOException(ImplMessages.ERROR_MARSHALLING_JAXB(object.getClass())));
        } catch (JAXBException cause) {
            throw ThrowHelper.<IOException> withInitCause(cause,
                    new IOException(ImplMessages.ERROR_MARSHALLING_JAXB(object.getClass())));
        }
    }
}
