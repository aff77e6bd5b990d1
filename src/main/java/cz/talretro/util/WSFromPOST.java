/*
 * Builds a talretro XML import document from posted form fields, with one element per property
 * under <talretro><tagName>. For each descriptor it takes the first posted value, skips absent
 * fields, and rejects fields a developer descriptor marks as not writable. Date, datetime and
 * number values are converted from the request locale into XML forms, and checkbox-style logic
 * values are mapped to true or false. Problems are added to result.getErrors() instead of being
 * thrown, and the named extra parameters are appended verbatim after all properties.
 */
package cz.talretro.util;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.PropertyDescriptor;
import cz.talretro.api.PropertyDescriptorDeveloper;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.ws.rs.core.MultivaluedMap;
import javax.xml.bind.DatatypeConverter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Turns web form fields into a talretro XML import document.
 */
public final class WSFromPOST {

    private WSFromPOST() {

    }

    /**
     * These patterns only restrict the allowed characters before locale parsing; letters, and spaces
     * outside a date-time, are rejected early.
     */
    private static final Pattern PATTERN_DATE = Pattern.compile("^[0-9\\.\\-]+$");

    /**
     * Adds the colon and space that a date-time needs to the characters allowed for dates.
     */
    private static final Pattern PATTERN_TIME = Pattern.compile("^[0-9:\\.\\- ]+$");

    /**
     * Digits, comma and dot only; whether comma or dot is the decimal separator is left to the
     * locale parser.
     */
    private static final Pattern PATTERN_NUMBER = Pattern.compile("^[0-9,\\.]+$");

    /**
     * Converts posted form values into a talretro XML document; invalid values are reported into the result.
     *
     * @return the XML document as bytes
     * @throws XMLStreamException
     */
    public static byte[] convertFromPost(String tagName,
            Locale locale,
            MultivaluedMap<String, String> values,
            Collection<PropertyDescriptor> properties,
            ImportResult result,
            Collection<String> additionalParamsForWeb)
            throws XMLStreamException {
        // The document is built in memory and returned as bytes once the writer is closed.
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        final XMLStreamWriter writer = WSToXml.createXMLStreamWriter(out);
        writer.writeStartDocument();
        writer.writeStartElement("talretro");
        writer.writeStartElement(tagName);
        for (PropertyDescriptor pd : properties) {
            String pn = pd.getPropertyName();
            // Only the first of several values posted under the same name is used.
            String strValue = values.getFirst(pn);
            // An empty or missing field is skipped unless a companion "<name>-hadValue" key was
            // posted, which lets a cleared field still be written as an empty element.
            if (((strValue == null) || strValue.isEmpty()) && (values.get(pn + "-hadValue") == null)) {
                continue;
            }
            // Only developer descriptors carry a writability flag; others are never rejected here.
            if (pd instanceof PropertyDescriptorDeveloper) {
                PropertyDescriptorDeveloper pdd = (PropertyDescriptorDeveloper) pd;
                if (!pdd.getIsWritable()) {
                    result.getErrors().add(new ImportResultMessage(pn, strValue, "Nemáte právo měnit tuto položku"));
                    continue;
                }
            }
            // A null value gets past this point only for logic, where an unchecked checkbox posts
            // nothing; an empty string continues for every type.
            if ((strValue == null) && !pd.getType().equals(PropertyDescriptor.PropertyType.logic)) {
                continue;
            }
            String value = "";
            if (strValue != null) {
                strValue = strValue.trim();
            }
            switch (pd.getType()) {
                case date:
                    try {
                        // An empty value leaves value as "", so an empty element is written.
                        if (!strValue.isEmpty()) {
                            if (!PATTERN_DATE.matcher(strValue).matches()) {
                                result.getErrors().add(new ImportResultMessage(pn, strValue, "Položka obsahuje neplatné znaky"));
                                break;
                            }
                            // Parsed with the locale's SHORT date style, then printed in XML
                            // Schema date form through a Calendar in the default time zone.
                            Date dt = DateFormat.getDateInstance(DateFormat.SHORT, locale).parse(strValue);
                            Calendar c = Calendar.getInstance();
                            c.setTime(dt);
                            value = DatatypeConverter.printDate(c);
                        }
                    } catch (ParseException e) {
                        result.getErrors().add(new ImportResultMessage(pn, strValue, e.getLocalizedMessage()));
                    }
                    break;
                case datetime:
                    try {
                        if (!strValue.isEmpty()) {
                            if (!PATTERN_TIME.matcher(strValue).matches()) {
                                result.getErrors().add(new ImportResultMessage(pn, strValue, "Položka obsahuje neplatné znaky"));
                                break;
                            }
                            // Uses the locale's SHORT date and SHORT time styles together, so the
                            // input needs both parts.
                            Date dt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale).parse(strValue);
                            Calendar c = Calendar.getInstance();
                            c.setTime(dt);
                            value = DatatypeConverter.printDateTime(c);
                        }
                    } catch (ParseException e) {
                        result.getErrors().add(new ImportResultMessage(pn, strValue, e.getLocalizedMessage()));
                    }
                    break;
                case numeric:
                case integer:
                    try {
                        if (strValue.isEmpty()) {
                            break;
                        }
                        if (!PATTERN_NUMBER.matcher(strValue).matches()) {
                            result.getErrors().add(new ImportResultMessage(pn, strValue, "Položka obsahuje neplatné znaky"));
                            break;
                        }
                        // The locale decides the separators: "1,5" gives 1.5 where comma is the
                        // decimal separator, and 15 where comma is grouping.
                        Number n = NumberFormat.getNumberInstance(locale).parse(strValue);
                        value = n.toString();
                    } catch (ParseException e) {
                        result.getErrors().add(new ImportResultMessage(pn, strValue, e.getLocalizedMessage()));
                    }
                    break;
                case logic:
                    // Reached only when "-hadValue" was posted; a "-present" companion turns the
                    // missing checkbox into false, otherwise an empty element is written.
                    if (strValue == null) {
                        if (values.get(pn + "-present") != null) {
                            value = "false";
                        }
                    } else if ("yes".equalsIgnoreCase(strValue) || "true".equalsIgnoreCase(strValue)
                            || "ano".equalsIgnoreCase(strValue) || "t".equalsIgnoreCase(strValue)
                            || strValue.equalsIgnoreCase(pn)) {
                        // "yes", "true", "ano" and "t" count as true in any case, as does a value
                        // equal to the property name itself; any other text is false.
                        value = "true";
                    } else {
                        value = "false";
                    }
                    break;
                default:
                    // Other types pass through trimmed but otherwise unchanged.
                    value = strValue;
            }
            writer.writeStartElement(pn);
            // The stream writer escapes markup characters, so a posted "<" cannot open an element.
            writer.writeCharacters(value);
            writer.writeEndElement();
        }

        // Extra parameters are written only when posted, untrimmed and unvalidated, after all
        // property elements.
        for (String additionalParam : additionalParamsForWeb) {
            String paramValue = values.getFirst(additionalParam);
            if (paramValue != null) {
                writer.writeStartElement(additionalParam);
                writer.writeCharacters(paramValue);
                writer.writeEndElement();
            }
        }
        // Closes tagName and then talretro.
        writer.writeEndElement();
        writer.writeEndElement();
        writer.writeEndDocument();
        // The writer is closed before the bytes are read, so everything buffered is flushed into
        // out.
        writer.close();
        return out.toByteArray();
    }
}
