/*
 * Manages settings records over REST: a logo image, a signature-and-stamp image (podraz), and the
 * SMTP configuration. Each image kind has two styles of endpoints. Multipart form uploads return
 * the new attachment id as plain text. Resource-style GET, PUT/POST and DELETE on /logo and
 * /podpis-razitko redirect to or create attachment records under the company's attachment
 * evidence. Each image operation goes through logoId or podrazId and the NastaveniEvidence with
 * the current request arguments. SMTP settings accept JSON or XML, JSON being converted to XML
 * first, and report an import-style summary in JSON or XML.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.multipart.FormDataBodyPart;
import com.sun.jersey.multipart.FormDataParam;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportStats;
import cz.talretro.api.NastaveniEvidence;
import cz.talretro.api.RequestArgs;
import cz.talretro.api.SmtpNastaveni;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.util.WSFileUtil;
import cz.talretro.util.WSFromJSON;
import cz.talretro.util.WSXMLLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Collections;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLStreamException;

@ImplicitProduces(value = {"text/html"})
public class NastaveniEvidenceResource extends EvidenceResource<NastaveniEvidence> {

    public static final String SMTP_PATH = "/smtp";

    public static final String TEST_MAIL_PARAM = "testMail";

    @POST
    @Path("/{id}/upload-logo")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response uploadLogo(
            @PathParam("id") int nastaveniId,
            @FormDataParam("logo") File logoFile,
            @FormDataParam("logo") FormDataBodyPart logoBodyPart) throws WSBusinessException {
        // The form field "logo" is bound twice: once as the stored File and once as the body part,
        // which supplies the client's original file name for the attachment.
        NastaveniEvidence evidence = getEv();

        int logoId = evidence.createLogo(
                nastaveniId,
                logoFile,
                logoBodyPart.getContentDisposition().getFileName(),
                getRequestArgs());

        // The new attachment id is returned as the whole response body, typed text/html.
        return Response
                .ok()
                .entity("" + logoId)
                .type(MediaType.TEXT_HTML_TYPE)
                .build();
    }

    @POST
    @Path("/{id}/remove-logo")
    public Response removeLogo(@PathParam("id") int nastaveniId) throws WSBusinessException {
        NastaveniEvidence evidence = getEv();
        evidence.deleteLogo(nastaveniId, getRequestArgs());
        return Response.ok().build();
    }

    @POST
    @Path("/{id}/upload-podraz")
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    public Response uploadPodraz(
            @PathParam("id") int nastaveniId,
            @FormDataParam("podraz") File podrazFile,
            @FormDataParam("podraz") FormDataBodyPart podrazBodyPart) throws WSBusinessException {
        NastaveniEvidence evidence = getEv();

        int podrazId = evidence.createPodraz(
                nastaveniId,
                podrazFile,
                podrazBodyPart.getContentDisposition().getFileName(),
                getRequestArgs());

        return Response
                .ok()
                .entity("" + podrazId)
                .type(MediaType.TEXT_HTML_TYPE)
                .build();
    }

    @POST
    @Path("/{id}/remove-podraz")
    public Response removePodraz(@PathParam("id") int nastaveniId) throws WSBusinessException {
        NastaveniEvidence evidence = getEv();
        evidence.deletePodraz(nastaveniId, getRequestArgs());
        return Response.ok().build();
    }

    private static String tempName(String prefix) {
        // The thread id and millisecond clock make the name, e.g. uploadLogo_17_1700000000000.
        return prefix + "_" + Thread.currentThread().getId() + "_" + System.currentTimeMillis(); //musi byt vzdy unikatni pro danne prostredi, tj v ramci threadu a casu
    }

    @GET
    @Path("/{id}/logo")
    public Response getLogo(@PathParam("id") int nastaveniId, @Context MyUriBuilder myUriBuilder) throws WSBusinessException {
        // Looks up the current logo attachment. Null means the settings record has no logo, which
        // is reported as 404.
        Integer logoId = logoId(nastaveniId);
        if (logoId == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        // Builds /c/{companyId}/{attachment evidence path}/{logoId} with encoded values and
        // answers 303 See Other, so the client fetches the image from the attachment evidence.
        URI uri = myUriBuilder.fromPath("/c/{companyId}/{prilohaEvidence}/{id}")
                .buildFromEncoded(companyResource.getCompanyId(), EvidenceType.PRILOHA.getPath(), logoId);
        return Response.seeOther(uri).build();
    }

    @PUT
    @Path("/{id}/logo")
    @Consumes("*/*")
    public Response putLogo(@PathParam("id") int nastaveniId, @Context HttpServletRequest httpRequest, @Context MyUriBuilder myUriBuilder) throws IOException, WSBusinessException {
        // Only one logo is allowed: an existing logo makes PUT answer 400 instead of replacing it,
        // so a client must DELETE first.
        if (logoId(nastaveniId) != null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        // The raw request body is copied to a temp file because createLogo takes a File. The temp
        // file's own name becomes the attachment file name, since no client file name is available
        // here.
        File logoFile = WSFileUtil.createTempFile(tempName("uploadLogo"), httpRequest.getInputStream());
        try {
            // create logo
            NastaveniEvidence evidence = getEv();
            int logoId = evidence.createLogo(nastaveniId, logoFile, logoFile.getName(), getRequestArgs());
            URI uri = myUriBuilder.fromPath("/c/{companyId}/{prilohaEvidence}/{id}")
                    .buildFromEncoded(companyResource.getCompanyId(), EvidenceType.PRILOHA.getPath(), logoId);
            return Response.created(uri).build();
        } finally {
            // The temp file is removed whether creation succeeds or throws, so uploads do not
            // accumulate on disk.
            logoFile.delete();
        }
    }

    @POST
    @Path("/{id}/logo")
    @Consumes("*/*")
    public Response postLogo(@PathParam("id") int nastaveniId, @Context HttpServletRequest httpRequest, @Context MyUriBuilder myUriBuilder) throws IOException, WSBusinessException {
        // POST is an alias of PUT and keeps the same "create only if absent" rule.
        return putLogo(nastaveniId, httpRequest, myUriBuilder);
    }

    @DELETE
    @Path("/{id}/logo")
    public Response deleteLogo(@PathParam("id") int nastaveniId) throws WSBusinessException {
        // Checks existence first so a missing logo gives 404 rather than whatever deleteLogo would
        // do. removeLogo then answers 200 with no body.
        if (logoId(nastaveniId) == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return removeLogo(nastaveniId);
    }

    @GET
    @Path("/{id}/podpis-razitko")
    public Response getPodraz(@PathParam("id") int nastaveniId, @Context MyUriBuilder myUriBuilder) throws WSBusinessException {
        Integer podrazId = podrazId(nastaveniId);
        if (podrazId == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        URI uri = myUriBuilder.fromPath("/c/{companyId}/{prilohaEvidence}/{id}")
                .buildFromEncoded(companyResource.getCompanyId(), EvidenceType.PRILOHA.getPath(), podrazId);
        return Response.seeOther(uri).build();
    }

    @PUT
    @Path("/{id}/podpis-razitko")
    @Consumes("*/*")
    public Response putPodraz(@PathParam("id") int nastaveniId, @Context HttpServletRequest httpRequest, @Context MyUriBuilder myUriBuilder) throws IOException, WSBusinessException {
        // Same rule as for the logo: an existing signature-and-stamp image blocks a new upload
        // with 400.
        if (podrazId(nastaveniId) != null) {
            return Response.status(Response.Status.BAD_REQUEST).build();
        }
        File podrazFile = WSFileUtil.createTempFile(tempName("uploadPodraz"), httpRequest.getInputStream());
        try {
            //create podpis-razitko
            NastaveniEvidence evidence = getEv();
            int podrazId = evidence.createPodraz(nastaveniId, podrazFile, podrazFile.getName(), getRequestArgs());
            URI uri = myUriBuilder.fromPath("/c/{companyId}/{prilohaEvidence}/{id}")
                    .buildFromEncoded(companyResource.getCompanyId(), EvidenceType.PRILOHA.getPath(), podrazId);
            return Response.created(uri).build();
        } finally {
            podrazFile.delete();
        }
    }

    @POST
    @Path("/{id}/podpis-razitko")
    @Consumes("*/*")
    public Response postPodraz(@PathParam("id") int nastaveniId, @Context HttpServletRequest httpRequest, @Context MyUriBuilder myUriBuilder) throws IOException, WSBusinessException {
        return putPodraz(nastaveniId, httpRequest, myUriBuilder);
    }

    @DELETE
    @Path("/{id}/podpis-razitko")
    public Response deletePodraz(@PathParam("id") int nastaveniId) throws WSBusinessException {
        if (podrazId(nastaveniId) == null) {
            return Response.status(Response.Status.NOT_FOUND).build();
        }
        return removePodraz(nastaveniId);
    }

    @DELETE
    @Path(SMTP_PATH)
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public Object deleteSmtp(@Context Request request) throws WSBusinessException {

        // The summary always reports one deleted item, whatever the stored configuration held
        // before.
        getEvidence().deleteSmtpConf(getRequestArgs());
        ImportStats stats = new ImportStats();
        stats.setDeleted(1);
        try {
            // Any failure while writing the summary is rethrown as WSBusinessException with the
            // original as cause.
            return createResponse(stats, request);
        } catch (Exception e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
    }


    @GET
    @Path(SMTP_PATH)
    @Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
    public SmtpNastaveni getSmtp(@QueryParam(TEST_MAIL_PARAM) String testMail) throws WSBusinessException {
        // The optional testMail query value is passed straight to the evidence along with the
        // request arguments; null when the parameter is absent.
        return getEvidence().getSmtpConf(testMail, getRequestArgs());
    }

    @POST
    @Path(SMTP_PATH)
    @Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
    public Object setSmtpJson(byte[] data, @Context Request request) throws WSBusinessException {
        // JSON bodies are converted to an XML stream and sent through the XML path, so validation
        // and saving exist only once.
        return setSmtpXml(WSFromJSON.fromJsonToXmlStream(data), request);
    }

    @PUT
    @Path(SMTP_PATH)
    @Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
    public Object setSmtpJsonPut(byte[] data, @Context Request request) throws WSBusinessException {
        return setSmtpJson(data, request);
    }


    @POST
    @Path(SMTP_PATH)
    @Consumes({MediaType.APPLICATION_XML, "text/xml"})
    public Object setSmtpXml(InputStream data, @Context Request request) throws WSBusinessException {
        try {
            // The XML is unmarshalled with validation, then stored. Parse, validation and storage
            // errors all surface as WSBusinessException carrying the original message.
            SmtpNastaveni conf = WSXMLLoader.unmarshalValidated(data, SmtpNastaveni.class);
            getEvidence().setSmtpConf(conf, getRequestArgs());
            ImportStats stats = new ImportStats();
            // A successful save always reports one updated item.
            stats.setUpdated(1);
            return createResponse(stats, request);
        } catch (Exception e) {
            throw new WSBusinessException(e.getMessage(), e);
        }
    }

    @PUT
    @Path(SMTP_PATH)
    @Consumes({MediaType.APPLICATION_XML, "text/xml"})
    public Object setSmtpXmlPut(InputStream data, @Context Request request) throws WSBusinessException {
        return setSmtpXml(data, request);
    }

    private Response createResponse(ImportStats stats, Request request)
            throws WSBusinessException, XMLStreamException, IOException {
        // Chooses JSON or XML from the request. The result is written as a success with no
        // per-record results, only the counts in stats.
        MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
        String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, Collections.emptyList(), stats, resultType, null, new RequestArgs(getRequestContext()));
        return Response.ok(jsonOrXml).type(resultType).build();
    }

    // Public lookup of the logo attachment id; null means no logo is set. The endpoints use it to
    // decide between 404, 400 and proceeding.
    public Integer logoId(int nastaveniId) throws WSBusinessException {
        NastaveniEvidence evidence = getEv();
        return evidence.logoId(nastaveniId, getRequestArgs());
    }

    public Integer podrazId(int nastaveniId) throws WSBusinessException {
        NastaveniEvidence evidence = getEv();
        return evidence.podrazId(nastaveniId, getRequestArgs());
    }

}
