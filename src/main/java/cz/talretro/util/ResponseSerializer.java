/*
 * Serializes a TalretroWrapper to a string, as JSON when the media type is JSON and as formatted
 * JAXB XML otherwise; both kinds of serialization failure surface as WSBusinessException.
 */
package cz.talretro.util;

import com.fasterxml.jackson.core.JsonProcessingException;

import cz.talretro.api.ApiHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.vo.TalretroWrapper;

import java.io.StringWriter;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;

public interface ResponseSerializer {
    public default String serializeResponse(TalretroWrapper wrapper, MediaType mediaType) throws WSBusinessException {
        try {
            String output;
            if (ImportResultWriter.isJson(mediaType)) {
                WSJSONSerializer serializer = new WSJSONSerializer();
                // Outside API v2, numbers and booleans are written as JSON strings, so 5 becomes
                // "5" and true becomes "true"; the JSON output is always wrapped as {"talretro":
                // ...}.
                if (ApiHelper.isV2() == false) {
                    serializer = serializer.valuesAsString();
                }
                output = serializer.serialize(wrapper);
            } else {
                // A JAXB context is built on every call from the wrapper's runtime class, so
                // subclasses are marshalled with their own mapping.
                JAXBContext jaxbContext = JAXBContext.newInstance(wrapper.getClass());
                Marshaller marshaller = jaxbContext.createMarshaller();
                marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
                StringWriter writer =  new StringWriter();
                marshaller.marshal(wrapper, writer);
                output = writer.toString();
            }
            return output;
        } catch (JsonProcessingException | JAXBException e) {
            throw new WSBusinessException(e);
        }
    }
}
