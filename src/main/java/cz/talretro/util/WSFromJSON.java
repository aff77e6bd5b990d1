/*
 * Converts JSON text into XML with org.json: a JSONTokener reads a single value and XML.toString
 * renders it. The byte variant decodes and encodes as UTF-8 and reports parse failures as
 * WSBusinessException.
 */
package cz.talretro.util;

import cz.talretro.service.WSBusinessException;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONTokener;
import org.json.XML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class WSFromJSON {

    private static final Logger LOG = LoggerFactory.getLogger(WSFromJSON.class);
    
    private WSFromJSON() {
        // prevent instance creation
    }

    public static String fromJSONToXML(String json) throws JSONException  {
        // Input that looks like XML is only logged; parsing still goes ahead.
        if ((json != null) && json.startsWith("<")) {
            LOG.error("Ocekavan JSON: {}", json);
        }
        Object o = new JSONTokener(json).nextValue();
        return XML.toString(o);
    }

    public static InputStream fromJsonToXmlStream(byte[] json) throws WSBusinessException {
        try {
            // Both directions use UTF-8, so multi-byte characters survive the round trip.
            byte[] xml = fromJSONToXML(new String(json, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
            return new ByteArrayInputStream(xml);
        } catch (JSONException e) {
            throw new WSBusinessException(e);
        }
    }
}
