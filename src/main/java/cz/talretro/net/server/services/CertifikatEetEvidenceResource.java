/*
 * Imports a certificate through CertifikatEetEvidence.createCertifikat for an integer unit number,
 * then reports the outcome as a JSON or XML import summary. The number comes from evidJednotka, or
 * from the provozovna parameter when that is empty. POST delegates to PUT, so both share one path
 * and one error mapping.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.CertifikatEetEvidence;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.error.ErrorParsingFileException;
import cz.talretro.net.server.http.error.IllegalParameterFormatException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;

import java.io.IOException;
import java.net.URI;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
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

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertifikatEetEvidenceResource extends EvidenceResource<CertifikatEetEvidence> {

  private static final Logger LOG = LoggerFactory.getLogger(CertifikatEetEvidenceResource.class);

  @PUT
  @Path("/import")
  @Consumes("*/*")
  public Object putCertifikatEet(
      @QueryParam("heslo") String heslo,
      @QueryParam("evidJednotka") String eetEvidJednotka,
      @QueryParam("provozovna") String provozovna,
      @Context HttpServletRequest httpRequest,
      @Context MyUriBuilder myUriBuilder,
      @Context Request request
  ) throws RuntimeException, WSBusinessException {
    // The provozovna value is used whenever evidJednotka is null or empty. pouzityParametr names
    // the parameter an error should mention: "provozovna" only if that value was actually
    // supplied. Example: evidJednotka "" and provozovna "x" gives a parse failure reported against
    // provozovna. If both are missing, parseInt(null) fails and the error names evidJednotka.
    boolean poStaremNazvu = StringUtils.isEmpty(eetEvidJednotka);
    String pouzityParametr = poStaremNazvu && provozovna != null ? "provozovna" : "evidJednotka";
    // This check sits outside the try, so its exceptions reach the caller unwrapped.
    checkEetEnabled();
    try {
      int evidJednotka = Integer.parseInt(poStaremNazvu ? provozovna : eetEvidJednotka);

      CertifikatEetEvidence evidence = getEvidence();
      MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
      Long id = evidence.createCertifikat(httpRequest, heslo, evidJednotka, getRequestArgs(), myUriBuilder, companyResource.getCompanyId());

      // A null, zero or negative id counts as failure. Then the stats show one failure, the
      // results are empty, the URI is null and the status is 400.
      boolean success = id != null && id > 0;
      ImportStats stats = new ImportStats();
      stats.setCreated(success ? 1 : 0);
      stats.setFailed(success ? 0 : 1);
      URI uri = success ? getDetailURI(String.valueOf(id)) : null;
      List<ImportResult> results = success ? ImportResultWriter.uriIdResult(id, uri, resultType) : Collections.<ImportResult>emptyList();
      String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(success, results, stats, resultType);
      return (success ? Response.created(uri) : Response.status(Response.Status.BAD_REQUEST)).entity(jsonOrXml).type(resultType).build();
    } catch (NumberFormatException e) {
      throw new IllegalParameterFormatException(pouzityParametr, getMessage("eetCertifikatSpatnaProvozovna", "Hodnota musí být celé číslo!"));
    } catch (UnrecoverableKeyException ex) {
      throw new WSBusinessException(getMessage("eetCertifikatSpatneHeslo", "Nesprávné heslo k certifikátu!"));
    } catch (IOException exc) {
      throw new ErrorParsingFileException(getMessage("eetCertifikatSpatnySoubor", "Patrně se nejedná o soubor s certifikátem, nebo uvádíte špatný content-type!"));
    } catch (WSBusinessException exc) {
      // A WSBusinessException is rethrown as it is, so the catch-all below does not wrap it into a
      // RuntimeException.
      throw exc;
    } catch (Exception exc) {
      // Any other exception, unchecked ones from createCertifikat included, is wrapped into a
      // RuntimeException.
      throw new RuntimeException(exc);
    }

  }

  @POST
  @Path("/import")
  @Consumes("*/*")
  public Object postCertifikatEet(
      @QueryParam("heslo") String heslo,
      @QueryParam("evidJednotka") String eetEvidJednotka,
      @QueryParam("provozovna") String provozovna,
      @Context HttpServletRequest httpRequest,
      @Context MyUriBuilder myUriBuilder,
      @Context Request request
  ) throws WSBusinessException {
    return putCertifikatEet(heslo, eetEvidJednotka, provozovna, httpRequest, myUriBuilder, request);
  }

}
