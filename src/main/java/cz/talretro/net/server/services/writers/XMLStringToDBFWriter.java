/*
 * Converts the XML in an XmlContentWrapper to DBF for application/dbf responses. It supplies an
 * error element name and an Xml2DbfWriter to the shared conversion in XMLStringToFormatWriter, and
 * the raw response stream is used without wrapping.
 */
package cz.talretro.net.server.services.writers;

import cz.talretro.net.server.action.ActionTool;
import cz.talretro.stapler.export.XmlConversionWriter;
import cz.talretro.stapler.export.xml2dbf.Xml2DbfWriter;

import java.nio.charset.Charset;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

/**
 * Writes content to DBF.
 * 
 * 
 */
@Provider
@Produces({ "application/dbf" })
public class XMLStringToDBFWriter extends XMLStringToFormatWriter {

    @Override
    protected String getErrorTagName() {
        // The element exported in place of the root when the content reports success false.
        return "errorsxxx";
    }

    @Override
    protected XmlConversionWriter createWriter() {
        Xml2DbfWriter xmlWriter = new Xml2DbfWriter();
        String encoding = ActionTool.getStringFromQuery(uriInfo, "encoding");
        // An optional encoding query parameter sets the DBF writer's charset; an absent or empty
        // value keeps its default.
        if (encoding != null && encoding.length() > 0) {
            xmlWriter.setEncoding(Charset.forName(encoding));
        }
        return xmlWriter;
    }

}
