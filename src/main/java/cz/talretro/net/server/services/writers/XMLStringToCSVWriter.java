/*
 * Converts the XML in an XmlContentWrapper to CSV for text/csv responses. It configures an
 * Xml2CsvWriter from query parameters and wraps the response in a UTF-8 PrintStream before the
 * base class writes the selected element.
 */
package cz.talretro.net.server.services.writers;

import cz.talretro.net.server.action.ActionTool;
import cz.talretro.stapler.export.XmlConversionWriter;
import cz.talretro.stapler.export.xml2csv.Xml2CsvWriter;

import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import javax.ws.rs.Produces;
import javax.ws.rs.ext.Provider;

/**
 * Writes content to CSV.
 * 
 * 
 */
@Provider
@Produces({ "text/csv" })
public class XMLStringToCSVWriter extends XMLStringToFormatWriter {

    @Override
    protected String getErrorTagName() {
        // Names the element that XMLStringToFormatWriter exports instead of the whole document
        // when the content reports success false.
        return "errorsx";
    }

    @Override
    protected OutputStream wrap(OutputStream outputStream) throws UnsupportedEncodingException {
        // The PrintStream encodes text as UTF-8 and has autoflush switched off.
        return new PrintStream(outputStream, false, StandardCharsets.UTF_8.name());
    }

    @Override
    protected XmlConversionWriter createWriter() {
        // The csv-attrs query flag, read through ActionTool.getBoolean, goes to the Xml2CsvWriter
        // constructor.
        boolean attr_mode = ActionTool.getBoolean(uriInfo, "csv-attrs");
        Xml2CsvWriter xmlWriter = new Xml2CsvWriter(attr_mode);
        String delimeter = ActionTool.getStringFromQuery(uriInfo, "delimeter");
        // Only the first character of the delimeter parameter is used, so delimeter=;; gives a
        // semicolon; an absent or empty value keeps the writer's default.
        if (delimeter != null && delimeter.length() > 0) {
            xmlWriter.setDelimeter(delimeter.charAt(0));
        }
        String encoding = ActionTool.getStringFromQuery(uriInfo, "encoding");
        // An unknown charset name makes Charset.forName throw an unchecked exception, which passes
        // through writeTo's catch blocks unchanged.
        if (encoding != null && encoding.length() > 0) {
            xmlWriter.setEncoding(Charset.forName(encoding));
        }
        return xmlWriter;
    }

}
