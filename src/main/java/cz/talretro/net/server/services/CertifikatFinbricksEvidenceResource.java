/*
 * Imports a certificate for a merchantId through CertifikatFinbricksEvidence.createCertifikat and
 * answers 201 with a JSON or XML import summary pointing at the new record. POST delegates to PUT.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.CertifikatFinbricksEvidence;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.ErrorParsingFileException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;

import java.io.IOException;
import java.net.URI;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLStreamException;

public class CertifikatFinbricksEvidenceResource extends EvidenceResource<CertifikatFinbricksEvidence> {

  @PUT
  @Path("/import")
  @Consumes("*/*")
  public Object putCertifikat(
      @QueryParam("merchantId") String merchantId,
      @Context HttpServletRequest httpRequest,
      @Context MyUriBuilder myUriBuilder,
      @Context Request request
  ) throws RuntimeException, WSBusinessException, XMLStreamException {
    try {
      CertifikatFinbricksEvidence evidence = getEvidence();
      MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
      // No password is passed here, unlike the other certificate imports.
      Long id = evidence.createCertifikat(httpRequest, getRequestArgs(), merchantId);

      // Success is assumed whenever createCertifikat returns: the id is not checked and the stats
      // always report one created.
      ImportStats stats = new ImportStats();
      stats.setCreated(1);
      URI uri = getDetailURI(String.valueOf(id));
      List<ImportResult> results = ImportResultWriter.uriIdResult(id, uri, resultType);
      String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, results, stats, resultType);
      return Response.created(uri).entity(jsonOrXml).type(resultType).build();
    } catch (IOException exc) {
      // Reuses the parse-error message key of the EET certificate import.
      throw new ErrorParsingFileException(getMessage("eetCertifikatSpatnySoubor", "Patrně se nejedná o soubor s certifikátem, nebo uvádíte špatný content-type!"));
    } catch (UnrecoverableKeyException e) {
      // Here UnrecoverableKeyException is only wrapped, not turned into a business error about the
      // password.
      throw new RuntimeException(e);
    }
  }

  @POST
  @Path("/import")
  @Consumes("*/*")
  public Object postCertifikat(
      @QueryParam("merchantId") String merchantId,
      @Context HttpServletRequest httpRequest,
      @Context MyUriBuilder myUriBuilder,
      @Context Request request
  ) throws WSBusinessException, XMLStreamException {
    return putCertifikat(merchantId, httpRequest, myUriBuilder, request);
  }

}
