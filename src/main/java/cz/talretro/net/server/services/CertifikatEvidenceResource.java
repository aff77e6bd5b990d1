/*
 * Two REST endpoint pairs for CertifikatEvidence, with each POST delegating to its PUT. The import
 * pair passes the uploaded body, password and ucel to createCertifikat and answers with a 201
 * import summary in JSON or XML. The sign pair looks up an existing record by id and returns the
 * result of the evidence's sign call.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.CertifikatEvidence;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.ErrorParsingFileException;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.vo.WSIdable;

import java.io.IOException;
import java.net.URI;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertifikatEvidenceResource extends EvidenceResource<CertifikatEvidence> {

  private static final Logger LOG = LoggerFactory.getLogger(CertifikatEvidenceResource.class);

  @PUT
  @Path("/import")
  @Consumes("*/*")
  public Object putCertifikat(
      @QueryParam("heslo") String heslo,
      @QueryParam("ucel") String ucel,
      @Context HttpServletRequest httpRequest,
      @Context MyUriBuilder myUriBuilder,
      @Context Request request
  ) throws RuntimeException, WSBusinessException, XMLStreamException {
    // The returned id is used without any check: the stats always report one created and the
    // status is always 201. A wrong password becomes a WSBusinessException and an IOException
    // becomes a file-parsing error. XMLStreamException and unchecked exceptions pass through
    // unchanged.
    try {
      CertifikatEvidence evidence = getEvidence();
      MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
      Long id = evidence.createCertifikat(httpRequest, heslo, ucel, getRequestArgs());

      ImportStats stats = new ImportStats();
      stats.setCreated(1);
      URI uri = getDetailURI(String.valueOf(id));
      List<ImportResult> results = ImportResultWriter.uriIdResult(id, uri, resultType);
      String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, results, stats, resultType);
      return Response.created(uri).entity(jsonOrXml).type(resultType).build();
    } catch (UnrecoverableKeyException ex) {
      throw new WSBusinessException(getMessage("eetCertifikatSpatneHeslo", "Nesprávné heslo k certifikátu!"));
    } catch (IOException exc) {
      throw new ErrorParsingFileException(getMessage("eetCertifikatSpatnySoubor", "Patrně se nejedná o soubor s certifikátem, nebo uvádíte špatný content-type!"));
    }
  }

  @POST
  @Path("/import")
  @Consumes("*/*")
  public Object postCertifikat(
      @QueryParam("heslo") String heslo,
      @QueryParam("ucel") String ucel,
      @Context HttpServletRequest httpRequest,
      @Context MyUriBuilder myUriBuilder,
      @Context Request request
  ) throws WSBusinessException, XMLStreamException {
    return putCertifikat(heslo, ucel, httpRequest, myUriBuilder, request);
  }

  @PUT
  @Path("/{id}/sign")
  @Consumes("*/*")
  @Produces("*/*")
  public Object putSign(
      @PathParam("id") String id,
      @QueryParam("output") String output,
      @Context HttpServletRequest httpRequest,
      @Context Request request
  ) throws IOException, WSBusinessException {
    // uriInfo is inherited from EvidenceResource, not taken from this method's parameters.
    Object instance = getInstanceObject(id, request, uriInfo, false);
    if (instance instanceof PermanentlyMoved) {
      // A PermanentlyMoved result is returned to the client unchanged, and no signing happens.
      return instance;
    }
    // The cast assumes that every result other than PermanentlyMoved implements WSIdable.
    return getEvidence().sign((WSIdable) instance, httpRequest, output, getRequestArgs());
  }

  @POST
  @Path("/{id}/sign")
  @Consumes("*/*")
  @Produces("*/*")
  public Object postSign(
      @PathParam("id") String id,
      @QueryParam("output") String output,
      @Context HttpServletRequest httpRequest,
      @Context Request request
  ) throws IOException, WSBusinessException {
    return putSign(id, output, httpRequest, request);
  }


}
