/*
 * Serves the bank book report in three ways: a GET HTML form filled with the default date range
 * and default bank, a form POST that produces the book, and a PDF GET. All three use the inherited
 * kniha and parseDate. The request's Formats date format is used both to fill the form and to read
 * it back. Errors go back into the form, or become WSBusinessException for PDF.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.PoklOrBanKnihaEvidence;
import cz.talretro.api.SimpleValue;
import cz.talretro.net.server.action.FakeRAH;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.services.AbstractEvidenceResource;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class BankovniKnihaEvidenceResource extends PokladniOrBankovniKnihaEvidenceResource {

  /**
   * The default dates are formatted with the request's date format, the same format htmlPost later
   * reads them back with.
   */
  @GET
  @Produces(MediaType.TEXT_HTML)
  public Object htmlGet(@Context Formats formats) throws WSAccessDeniedException {
    PoklOrBanKnihaEvidence evidence = getEv();
    return showTemplate(null, formats.date().format(evidence.getVychoziDatVystOd().getTime()), formats.date().format(evidence.getVychoziDatVystDo().getTime()),
        evidence.getVychoziBsp(getRequestContext()), evidence.getBsps(getRequestContext()));
  }

  /**
   * On success it returns whatever kniha produces. On a business or parse error it shows the form
   * again with the message and the user's own strings, so typed values are kept even when they
   * failed to parse.
   */
  @POST
  public Object htmlPost(@FormParam("datVystOd") String datVystOdStr, @FormParam("datVystDo") String datVystDoStr, @FormParam("banka") String banka,
      @FormParam("report-lang") String reportLang, @Context Formats formats, @Context Locale locale) throws WSAccessDeniedException {
    String chyba = null;
    try {
      return kniha(parseDate(formats, datVystOdStr), parseDate(formats, datVystDoStr), banka, reportLang);
    }
    catch (WSBusinessException exc) {
      chyba = exc.getLocalizedMessage();
    }
    catch (AbstractEvidenceResource.LocalizedParseException exc) {
      chyba = exc.getLocalizedMessage();
    }
    PoklOrBanKnihaEvidence evidence = getEv();
    return showTemplate(chyba, datVystOdStr, datVystDoStr, banka, evidence.getBsps(getRequestContext()));
  }

  /**
   * Each missing query parameter falls back to the evidence default; for example a request with
   * only banka uses the default dates. A parse error becomes a WSBusinessException because there
   * is no form to show it in.
   */
  @GET
  @Produces("application/pdf")
  public Object bankovniKnihaPdf(@QueryParam("datVystOd") String datVystOdStr, @QueryParam("datVystDo") String datVystDoStr, @QueryParam("banka") String banka,
      @QueryParam("report-lang") String reportLang, @Context Formats formats, @Context Locale locale) throws WSBusinessException {
    PoklOrBanKnihaEvidence evidence = getEv();
    try {
      return kniha((datVystOdStr == null) ? evidence.getVychoziDatVystOd() : parseDate(formats, datVystOdStr),
          (datVystDoStr == null) ? evidence.getVychoziDatVystDo() : parseDate(formats, datVystDoStr), (banka == null) ? evidence.getVychoziBsp(getRequestContext())
              : banka, reportLang);
    }
    catch (AbstractEvidenceResource.LocalizedParseException exc) {
      throw new WSBusinessException(exc.getLocalizedMessage());
    }
  }

  /**
   * Builds the form model: FakeRAH wraps this resource as "it", and banka marks the selected entry
   * in the banky list.
   */
  private Object showTemplate(String chyba, String datVystOd, String datVystDo, String banka, List<SimpleValue> banky) {
    Map<String, Object> model = newFmModel();
    model.put("it", new FakeRAH(this));
    model.put("chyba", chyba);
    model.put("datVystOd", datVystOd);
    model.put("datVystDo", datVystDo);
    model.put("vybranaBanka", banka);
    model.put("banky", banky);
    return Response.ok().entity(new Viewable("/evidence/bankovni-kniha/bankovni-kniha", model)).build();
  }

}
