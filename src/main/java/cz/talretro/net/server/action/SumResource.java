/*
 * Serves an evidence's sums as an HTML view, as XML or as JSON, and forwards URI, company, user
 * and evidence lookups to the RestActionHelper given at construction. Both data formats follow one
 * path: getSumace asks the current evidence for its sum groups, writeSumace lays them out under a
 * single "sum" object, and writeGroupContent writes each group's headers and values. getXML and
 * getJSON differ only in the stream writer they give to the same XMLDataWriter and in how the
 * finished output is wrapped. The no-argument constructor leaves actionList unassigned, and every
 * delegating method and getSumace dereference it, so it must be set before they run.
 */
package cz.talretro.net.server.action;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.DataType;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.ListParameters;
import cz.talretro.api.SumaceEvidence;
import cz.talretro.api.SumaceGroup;
import cz.talretro.api.SumaceHeader;
import cz.talretro.api.SumaceValue;
import cz.talretro.api.UserContext;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.error.ActionNotSupportedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.SimpleJSONWriter;
import cz.talretro.util.WSToXml;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.ws.rs.GET;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Collecting and listing sums at Talretro level
 */
@ImplicitProduces( "text/html" )
public class SumResource implements OwnUrlable, Companyable, UserContextable, Evidenceable, Documentable {

    /**
     * Matches a single whitespace character of any kind, so each one is replaced separately: "a
     * b" becomes "a--b".
     */
    private static final Pattern SPACE_PATTERN = Pattern.compile("\\s");
    /**
     * Supplies the evidence, request arguments, parameters, URI, company and user context that
     * this resource forwards or uses.
     */
    protected RestActionHelper actionList;

    public SumResource(RestActionHelper actionList) {
        this.actionList = actionList;
    }

    public SumResource() {
    }

    @Override
    public URI getOwnURI(UriInfo uriInfo) {
        return actionList.getOwnURI(uriInfo);
    }

    @Override
    public String getCompanyId() {
        return actionList.getCompanyId();
    }

    @Override
    public UserContext getUserContext() {
        return actionList.getUserContext();
    }

    @Override
    public EvidenceType getEvidenceType() {
        return actionList.getEvidenceType();
    }

    @Override
    public String getName() {
        // A fixed key string, the same for every instance.
        return "sum.title";
    }

    @Override
    public String getShortName() {
        return "sum.goBack";
    }

    @Override
    public Collection<DataType> getSupportedFormats() throws WSBusinessException {
        // A new list on each call with only xml and json; HTML is served by getHtml but is not
        // listed here.
        Collection<DataType> sf = new ArrayList<DataType>();
        sf.add(DataType.xml);
        sf.add(DataType.json);
        return sf;
    }

    /**
     * HTML stranka se sumou
     */
    @GET
    @Produces( { MediaType.TEXT_HTML } )
    public Response getHtml() {
        // Renders the template at this path with this resource as the model object.
        return Response.ok().variant(JerseyConfig.HTML_TEXT_VARIANT).entity(new Viewable("/cz/talretro/net/server/services/SumResource/index", this)).build();
    }

    protected void writeGroupContent(DataWriter writer, SumaceGroup sg) throws IOException {
        // The group id is written first as a plain value, then each header becomes an object named
        // by its hyphenated id, carrying type and msg.
        writer.value("id", sg.getId());
        for (SumaceHeader header : sg.getHeaders()) {
            writer.startObject(replaceSpacesWithHyphens(header.getId()));
            writer.value("type", header.getType());
            writer.value("msg", header.getMsg());
            writer.endObject();
        }
        // All values sit in one "values" object, each named by its raw id, which is not hyphenated
        // as header ids are, then msg, every extra field as a key/value pair, and the number last.
        writer.startObject("values");
        for (SumaceValue sv : sg.getValues()) {
            writer.startObject(sv.getId());
            writer.value("msg", sv.getMsg());
            for (Map.Entry<String, String> entry : sv.getFields().entrySet()) {
                writer.value(entry.getKey(), entry.getValue());
            }
            // Any Number subtype is written as a double.
            writer.value("value", sv.getValue().doubleValue());
            writer.endObject();
        }
        writer.endObject();
    }

    /**
     * A null sumGroups, from an evidence without sums, is written as no groups. Groups of type
     * "bsp" (any letter case) are always written first, nested under one "bsp" object that exists
     * only when at least one such group exists. Other groups follow in input order.
     */
    protected void writeSumace(DataWriter writer, Collection<SumaceGroup> sumGroups) throws IOException {
        if (sumGroups == null) {
            sumGroups = new ArrayList<SumaceGroup>();
        }
        // Opens an array named "sum" that holds a single "sum" object containing every group.
        writer.startArray( null, "sum" );
        writer.startObject("sum");
        boolean hasBsp = false;
        // A separate pass is needed because the wrapper must be opened before its first child; the
        // loop stops at the first match.
        for (SumaceGroup sg : sumGroups) {
            if ("bsp".equalsIgnoreCase(sg.getType())) {
                hasBsp = true;
                break;
            }
        }
        if (hasBsp) {
            writer.startObject("bsp");
            for (SumaceGroup sg : sumGroups) {
                if ("bsp".equalsIgnoreCase(sg.getType())) {
                    // Inside the wrapper, bsp groups are keyed by id with spaces hyphenated, so id
                    // "A 1" becomes "A-1"; two groups with equal ids give two objects of the same
                    // name.
                    writer.startObject(replaceSpacesWithHyphens(sg.getId()));
                    writeGroupContent(writer, sg);
                    writer.endObject();
                }
            }
            writer.endObject();
        }
        for (SumaceGroup sg : sumGroups) {
            if (!"bsp".equalsIgnoreCase(sg.getType())) {
                // Other groups are keyed by their type as it is, not by id and not hyphenated, so
                // two groups of one type give sibling objects with the same name.
                writer.startObject(sg.getType());
                writeGroupContent(writer, sg);
                writer.endObject();
            }
        }
        writer.endObject();
        writer.endArray();
    }

    protected String replaceSpacesWithHyphens(String text) {
        // Each whitespace character becomes one hyphen; a null text throws NullPointerException
        // from the matcher.
        return SPACE_PATTERN.matcher(text).replaceAll("-");
    }

    /**
     * Podpora Json/Xml
     * @param acceptableMediaTypes
     * @throws WSBusinessException
     */
    public Object getResponseForMediaType(List<MediaType> acceptableMediaTypes) throws WSBusinessException {
        // The list must contain a MediaType equal to application/json; any other list, including
        // an empty one, gets XML.
        if (acceptableMediaTypes.contains(MediaType.APPLICATION_JSON_TYPE)) {
            return getJSON();
        } else
            return getXML();
    }

    /**
     * Suma v xml formatu
     *
     * @return sumy v xml formatu
     */
    @GET
    @Produces( { MediaType.APPLICATION_XML, MediaType.TEXT_XML } )
    public Object getXML() throws WSBusinessException {
        try {
            // Holds the written document until out.getData() hands it to the wrapper.
            ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
            XMLStreamWriter file = WSToXml.createXMLStreamWriter( out );
            DataWriter writer = new XMLDataWriter( file, null, null );
            // The root element "talretro" with version 1.0 wraps the sum array, as it does in
            // getJSON.
            writer.startObject("talretro");
            writer.writeAttribute("version", "1.0");
            // Sums are fetched after the root is opened, so a WSBusinessException from the
            // evidence leaves the method and the partial document is dropped.
            Collection<SumaceGroup> sumGroups = getSumace();
            writeSumace(writer, sumGroups);
            writer.endObject();
            // The writer is closed before getData so everything written has reached out.
            writer.close();
            return new XmlContentWrapper(out.getData());
        } catch (IOException ex) {
            // Checked I/O and XML stream errors are rethrown unchecked; WSBusinessException is not
            // caught and keeps its type.
            throw new RuntimeException(ex);
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Suma s json podporou
     *
     * @return sumy v json formatu
     */
    @GET
    @Produces( { MediaType.APPLICATION_JSON, "text/javascript" } )
    public Object getJSON() throws WSBusinessException {
        try {
            StringWriter sw = new StringWriter();
            // The JSON writer works over an in-memory StringWriter and, unlike the XML path, needs
            // explicit start and end document calls and a flush before the text is read.
            XMLStreamWriter file = SimpleJSONWriter.getJSONWriter(sw);
            file.writeStartDocument("1.0");
            DataWriter writer = new XMLDataWriter( file, null, null );
            writer.startObject("talretro");
            writer.writeAttribute("version", "1.0");
            Collection<SumaceGroup> sumGroups = getSumace();
            writeSumace(writer, sumGroups);
            writer.endObject();
            writer.close();
            file.writeEndDocument();
            file.flush();
            // The text is encoded as UTF-8 bytes and returned in the JavaScript wrapper.
            return new JavaScriptContentWrapper(new ByteArrayInputStream(sw.toString().getBytes("utf-8")));
        } catch (IOException ex) {
            throw new RuntimeException(ex);
        } catch (XMLStreamException ex) {
            throw new RuntimeException(ex);
        }
    }

    /**
     * Sumy evidence, null pokud evidence sumy nepodporuje
     * @throws WSBusinessException
     */
    public Collection<SumaceGroup> getSumace() throws WSBusinessException {
        // Only a SumaceEvidence can compute sums; any other evidence yields null, which
        // writeSumace treats as no groups.
        Evidence e = actionList.getEvidenceResource().getEvidence();
        // List parameters of the current request, passed unchanged to the evidence together with
        // the request arguments.
        ListParameters listParameters = (ListParameters) actionList.getParameterHolder().getParameter(ListParameters.class);
        if (e instanceof SumaceEvidence) {
            return ((SumaceEvidence) e).getSumace(actionList.getEvidenceResource().getRequestArgs(), listParameters);
        } else {
            return null;
        }
    }

    /**
     * Zjisti, jestli je nad evidenci podporovana sumace bez parametru
     * @throws WSBusinessException
     */
    public boolean isSumaceBezParametruSupported() throws WSBusinessException {
        // Returns false when the evidence has no sum support, or throws. The whole sum is computed just to
        // find out. The evidence is fetched before the try so the message can name its path.
        Evidence e = actionList.getEvidenceResource().getEvidence();
        try {
            // Any non-null result, an empty collection included, counts as supported.
            return getSumace() != null;
        } catch (ActionNotSupportedException ex) {
            // Only ActionNotSupportedException is translated: the message comes from the
            // evidence's bundle in the user's language, with the evidence type's path as its
            // single argument and the given text as the default.
            throw new WSBusinessException(e.getBundleAccesor(getUserContext().getLangCode()).getMessage("sumNepodporovanaEvidence",
                    "Nad evidencí %p není sumace bez parametrů podporována.", new Object[] {e.getEvidenceType().getPath() }));
        }
    }

}
