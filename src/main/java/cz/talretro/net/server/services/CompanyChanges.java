/*
 * Serves a company's change log over HTTP: GET returns the recorded changes as XML or JSON,
 * PUT/POST switch logging on or off, /status reports the state and /control renders an HTML toggle
 * page. Both change-listing GETs first check that the log is enabled, then buffer output into a
 * byte stream through a DataWriter. They pass the query values to exportChanges, which turns
 * evidence names into EvidenceTypes, asks ChangesHelper for the list and hands it to
 * generateOutput. The /control POST fills the pageInfo field, which the HTML view reads back
 * through getPageInfo because the resource itself is the view model.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.JavaScriptContentWrapper;
import cz.talretro.api.UserContext;
import cz.talretro.api.XmlContentWrapper;
import cz.talretro.api.changes.Change;
import cz.talretro.api.changes.ChangeList;
import cz.talretro.api.changes.ChangesHelper;
import cz.talretro.io.ByteArrayIfExceedFileOutputStream;
import cz.talretro.net.server.action.Companyable;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.action.OwnUrlable;
import cz.talretro.net.server.action.UserContextable;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.DataWriter;
import cz.talretro.stapler.export.JSONDataWriter;
import cz.talretro.stapler.export.XMLDataWriter;
import cz.talretro.util.WSToXml;
import cz.talretro.util.WSUtils;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyChanges implements Companyable, UserContextable, Documentable,
        OwnUrlable {
    private static final Logger LOG = LoggerFactory.getLogger(CompanyChanges.class);
    private final AbstractCompanyResource companyResource;
    private final CompanyManager companyManager;
    private final ChangesHelper changesHelper;
    /**
     * Null until a /control request runs; each such request replaces it with a fresh map holding
     * success, action and, after a toggle attempt, message.
     */
    private HashMap<String, Object> pageInfo;

    public CompanyChanges(AbstractCompanyResource companyResource,
            CompanyManager companyManager, ChangesHelper changesHelper) {
        this.companyResource = companyResource;
        this.companyManager = companyManager;
        this.changesHelper = changesHelper;
    }

    /**
     * Evidence names are matched after ApiHelper.translateEvidencePath, first by path and then by
     * alias; a null name set gives an empty type set.
     */
    private void exportChanges(Long sinceVersion, Integer changesCount, Set<String> evidenceTypesStr,
            DataWriter writer) throws IOException {
        Set<EvidenceType> evidenceTypes = new HashSet<EvidenceType>();

        if (evidenceTypesStr != null) {
            for (String evidenceTypeStr : evidenceTypesStr) {
                String translatedPath = ApiHelper.translateEvidencePath(evidenceTypeStr);
                EvidenceResourceMapping.EvidenceResourceDescriptor descriptor = EvidenceResourceMapping.REAL.getDescriptorForPath(translatedPath);
                if (descriptor == null) {
                    descriptor = EvidenceResourceMapping.REAL.getDescriptorForAliases(translatedPath);
                }

                // Names matching neither a path nor an alias are dropped silently, with no error
                // to the caller.
                if (descriptor != null) {
                    evidenceTypes.add(descriptor.getEvidenceType());
                }
            }
        }

        ChangeList changes = changesHelper.listChanges(sinceVersion, changesCount, evidenceTypes);

        generateOutput(writer, changes);
    }

    /**
     * Public and static, so it can be called without a resource instance; it emits one of two
     * layouts depending on the writer. If supportsMoreElementsOfTheSameName is true, each change
     * is an object named by its evidence path and ids repeat as "id" values. Otherwise changes sit
     * in a "changes" array of "change" objects carrying an "evidence" attribute, with ids in an
     * "external-ids" array.
     */
    public static void generateOutput(DataWriter writer, ChangeList changes) throws IOException {
        writer.startObject("talretro");
        writer.writeAttribute("globalVersion", changes.getCurrentGlobalVersion());
        if (!writer.supportsMoreElementsOfTheSameName()) {
            writer.startArray("changes", "change");
        }

        for (Change change : changes) {
            // Changes without an evidence type have no path to name them by, so they are left out
            // of the output.
            if (change.evidenceType == null) {
                continue;
            }
            String name = ApiHelper.getEvidencePath(change.evidenceType);
            if (!writer.supportsMoreElementsOfTheSameName()) {
                writer.startObject("change");
                writer.writeAttribute("evidence", name);
            } else {
                writer.startObject(name);
            }
            writer.writeAttribute("in-version", change.inVersion);
            // Lowercased enum name of the operation.
            writer.writeAttribute("operation", change.operation.name().toLowerCase());
            writer.writeAttribute("timestamp", change.datCas);

            writer.value("id", change.id);
            if (!writer.supportsMoreElementsOfTheSameName()) {
                writer.startArray("external-ids", "id");
            }
            for (String extId : change.extIds) {
                writer.value("id", extId);
            }
            // Must mirror the startArray above under the same condition, or the array nesting
            // breaks.
            if (!writer.supportsMoreElementsOfTheSameName()) {
                writer.endArray();
            }
            writer.endObject();
        }

        if (!writer.supportsMoreElementsOfTheSameName()) {
            writer.endArray();
        }

        // Holds the next change version when the list is truncated, else the literal "none".
        writer.value("next", changes.hasMoreChanges() ? changes.getNextChangeVersion() : "none");

        writer.endObject();
        // Closing here ends the output before the callers read the buffered bytes with getData
        // right after this returns.
        writer.close();
    }

    @GET
    @Produces({ "application/xml", "text/xml" })
    public Object getChangesXml(@QueryParam("start") Long start,
            @QueryParam("since") Long since,
            @QueryParam("limit") Integer limit,
            @QueryParam("count") Integer count,
            @QueryParam("evidence") Set<String> evidenceTypesStr) throws WSBusinessException {
        // The enabled check uses the helper from CompanyManager.instance(), not the injected
        // changesHelper field.
        if (!CompanyManager.instance().getChangesHelper().isChangelogEnabled()) {
            String error = getMessage("changelogNotEnabled", "Changelog is not enabled");
            throw new WSBusinessException(error);
        }

        // All output is buffered first, then wrapped whole as the response entity.
        ByteArrayIfExceedFileOutputStream out = new ByteArrayIfExceedFileOutputStream();
        try {
            DataWriter writer = new XMLDataWriter(WSToXml.createXMLStreamWriter(out),
                    null, null);
            // start/since and limit/count are alternative parameter names, merged by
            // WSUtils.defaultIfNull with start and limit passed first.
            exportChanges((Long) WSUtils.defaultIfNull(start, since), (Integer) WSUtils.defaultIfNull(limit, count), evidenceTypesStr, writer);
            return new XmlContentWrapper(out.getData());
        } catch (IOException e) {
            // Checked I/O and XML stream failures are rethrown unchecked.
            throw new RuntimeException(e);
        } catch (XMLStreamException e) {
            throw new RuntimeException(e);
        } finally {
            // Failures while closing the buffer are ignored; the data was already taken or the
            // request already failed.
            try {
                out.close();
            } catch (IOException e) {
                ;
            }
        }
    }

    @GET
    @Produces({ "application/json", "text/javascript" })
    public Object getChangesJson(@QueryParam("start") Long start,
            @QueryParam("since") Long since,
            @QueryParam("limit") Integer limit,
            @QueryParam("count") Integer count,
            @QueryParam("evidence") Set<String> evidenceTypesStr) throws WSBusinessException {
        if (!CompanyManager.instance().getChangesHelper().isChangelogEnabled()) {
            throw new WSBusinessException(getMessage("changelogNotEnabled", "Changelog is not enabled"));
        }

        ByteArrayIfExceedFileOutputStream outStream = new ByteArrayIfExceedFileOutputStream();
        try {
            // JSON text is encoded as UTF-8 into the buffer.
            Writer out = new OutputStreamWriter(outStream, "utf-8");
            DataWriter writer = new JSONDataWriter(out, null, null);
            exportChanges((Long) WSUtils.defaultIfNull(start, since), (Integer) WSUtils.defaultIfNull(limit, count), evidenceTypesStr, writer);
            return new JavaScriptContentWrapper(outStream.getData());
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            try {
                outStream.close();
            } catch (IOException e) {
                ;
            }
        }
    }

    @PUT
    @Path("/enable")
    @Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
    public Response enableChangelog() {
        // Enabling is only requested when the log is off, so repeating the call is harmless;
        // disableChangelog below is called unconditionally.
        if (!changesHelper.isChangelogEnabled()) {
            changesHelper.enableChangelog();
        }
        return Response.ok().build();
    }

    @POST
    @Path("/enable")
    @Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
    public Response enableChangelogPost() {
        // POST twin of the PUT endpoint, with identical behaviour.
        return enableChangelog();
    }

    @PUT
    @Path("/disable")
    @Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
    public Response disableChangelog() {
        changesHelper.disableChangelog();
        return Response.ok().build();
    }

    @GET
    @Path("/status")
    @Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
    public Response statusChangeLog() {
        final boolean chlEnabled = changesHelper.isChangelogEnabled();
        // Builds "Changelog is enabled." or "Changelog is disabled." from a shared stem.
        final String msg = "Changelog is " + (chlEnabled ? "en" : "dis") + "abled.";
        return Response.ok(new StatusResponse(chlEnabled, msg)).build();
    }

    /**
     * Passes a null action, which never equals the available action, so nothing changes state.
     */
    @GET
    @Path("/control")
    @Produces("text/html")
    public Response getStatusHtml(@Context HttpParams params) {
        // A GET only shows the state; the page's form posts the toggle.
        return getStatusHtml(params, null);
    }

    @POST
    @Path("/control")
    @Produces("text/html")
    public Response getStatusHtml(@Context HttpParams params,
            @FormParam("action") String action) {
        // The REST API licence check runs before any state is read or changed.
        CsLicenseHelper.instance(companyResource.getSecurityContext()).checkRestApi();
        // Reset on every call; success stays false unless a toggle completes.
        pageInfo = new HashMap<String, Object>();
        pageInfo.put("success", false);

        boolean changelogEnabled = changesHelper.isChangelogEnabled();

        // Only the opposite of the current state is accepted: with the log enabled, only
        // action=disable toggles; action=enable is ignored and no message is set.
        String availableAction = changelogEnabled ? "disable" : "enable";
        String message = null;
        if (availableAction.equals(action)) {
            try {
                if ("enable".equals(action)) {
                    changesHelper.enableChangelog();
                    message = getMessage("changesApi.enableSuccess");
                } else {
                    changesHelper.disableChangelog();
                    message = getMessage("changesApi.disableSuccess");
                }
                // Re-read after the toggle so the page offers the action that matches the new
                // state.
                availableAction = changesHelper.isChangelogEnabled() ? "disable" : "enable";
                pageInfo.put("success", true);
            } catch (Exception e) {
            	LOG.error("Changes API activation / deactivation failed: " + e.getMessage(), e);
                message = getMessage("changesApi.actionFailed") + ": "
                        + e.getLocalizedMessage();
            }
            pageInfo.put("message", message);
        }
        // Always set, so the page can render the button even when no action was posted.
        pageInfo.put("action", availableAction);

        // The template path uses the runtime simple class name, and this resource is passed as the
        // model so the view can read getPageInfo.
        return Response.ok()
                .variant(JerseyConfig.HTML_TEXT_VARIANT)
                .entity(new Viewable("/cz/talretro/net/server/services/" + getClass().getSimpleName() + "/control",
                        this))
                        .build();
    }

    @POST
    @Path("/disable")
    @Produces({ "application/xml", "text/xml", "application/json", "text/javascript" })
    public Response disableChangelogPost() {
        return disableChangelog();
    }

    /**
     * Looks the key up in the "messages" bundle in the user's language; any extra arguments go to
     * getText as args, not as a fallback text.
     */
    private String getMessage(String msg, Object... args) {
        return companyManager.getText(getUserContext().getLangCode(), "messages", msg, args);
    }

    public HashMap<String, Object> getPageInfo() {
        return pageInfo;
    }

    @Override
    public String getCompanyId() {
        return companyResource.getCompanyId();
    }

    @Override
    public UserContext getUserContext() {
        return companyResource.getUserContext();
    }

    @Override
    public String getName() {
        // Returns a message key, not display text.
        return "changesApi.title";
    }

    @Override
    public String getShortName() {
        return getName();
    }

    @Override
    public Collection<DataType> getSupportedFormats() throws WSBusinessException {
        // Only XML and JSON are advertised, matching the two listing methods.
        return Arrays.asList(DataType.xml, DataType.json);
    }

    @Override
    public URI getOwnURI(UriInfo uriInfo) {
        // Nests the endpoint under the owning company's URI as "/changes".
        return UriBuilder.fromUri(companyResource.getOwnURI(uriInfo))
                .path("/changes")
                .build();
    }

}
