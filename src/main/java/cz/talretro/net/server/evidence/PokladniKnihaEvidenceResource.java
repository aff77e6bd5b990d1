/*
 * Provides an HTML form and a PDF output for the kniha report over PoklOrBanKnihaEvidence. The
 * HTML GET shows the form filled with the evidence's default date range and default pokladna. The
 * HTML POST parses the submitted form and calls the inherited kniha; on a business or parse error
 * it re-renders the same form with the message and the user's raw input. The PDF GET takes query
 * parameters and substitutes a default for each one that is missing. Every form rendering goes
 * through showTemplate.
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
import javax.ws.rs.core.Response;

public class PokladniKnihaEvidenceResource
        extends PokladniOrBankovniKnihaEvidenceResource
{

    @GET
    @Produces("text/html")
    public Object htmlGet(@Context Formats formats) throws WSAccessDeniedException {
        // The default dates are objects whose getTime() result is formatted with the request's
        // date format, so the form shows them in that format.
        PoklOrBanKnihaEvidence evidence = getEv();
        return showTemplate(
                null,
                formats.date().format(evidence.getVychoziDatVystOd().getTime()),
                formats.date().format(evidence.getVychoziDatVystDo().getTime()),
                evidence.getVychoziBsp(getRequestContext()),
                evidence.getBsps(getRequestContext()));
    }

    @POST
    public Object htmlPost(@FormParam("datVystOd") String datVystOdStr,
            @FormParam("datVystDo") String datVystDoStr,
            @FormParam("pokladna") String pokladna,
            @FormParam("report-lang") String reportLang,
            @Context Formats formats,
            @Context Locale locale
    ) throws WSAccessDeniedException {
        // chyba stays null on success, because kniha's result is returned directly.
        String chyba = null;
        try {
            // Either date failing to parse throws LocalizedParseException, which is caught below
            // along with business errors.
            return kniha(parseDate(formats, datVystOdStr), parseDate(formats, datVystDoStr), pokladna, reportLang);
        } catch (WSBusinessException exc) {
            chyba = exc.getLocalizedMessage();
        } catch (AbstractEvidenceResource.LocalizedParseException exc) {
            chyba = exc.getLocalizedMessage();
        }
        PoklOrBanKnihaEvidence evidence = getEv();
        // The form is rendered again with the submitted strings rather than the defaults, so the
        // user sees what they entered, and the pokladna list is reloaded.
        return showTemplate(chyba, datVystOdStr, datVystDoStr, pokladna, evidence.getBsps(getRequestContext()));
    }

    @GET
    @Produces("application/pdf")
    public Object pokladniKnihaPdf(@QueryParam("datVystOd") String datVystOdStr,
            @QueryParam("datVystDo") String datVystDoStr,
            @QueryParam("pokladna") String pokladna,
            @QueryParam("report-lang") String reportLang,
            @Context Formats formats,
            @Context Locale locale) throws WSBusinessException {
        // PDF variant: unlike the form, it has no error page, so every failure must surface as an
        // exception.
        PoklOrBanKnihaEvidence evidence = getEv();
        try {
            // Only a null parameter is replaced by its default; any supplied string goes through
            // parseDate or is used as the pokladna.
            return kniha(
                    datVystOdStr == null ? evidence.getVychoziDatVystOd() : parseDate(formats, datVystOdStr),
                    datVystDoStr == null ? evidence.getVychoziDatVystDo() : parseDate(formats, datVystDoStr),
                    pokladna == null ? evidence.getVychoziBsp(getRequestContext()) : pokladna,
                    reportLang);
        } catch (AbstractEvidenceResource.LocalizedParseException exc) {
            // A date parse error becomes a WSBusinessException carrying the localized message.
            throw new WSBusinessException(exc.getLocalizedMessage());
        }
    }

    /**
     * Builds the template model; the keys must match those the template reads.
     */
    private Object showTemplate(String chyba, String datVystOd, String datVystDo, String pokladna, List<SimpleValue> pokladny) {
        Map<String, Object> model = newFmModel();
        // The resource itself is exposed to the template as "it", wrapped in FakeRAH.
        model.put("it", new FakeRAH(this));
        model.put("chyba", chyba);
        model.put("datVystOd", datVystOd);
        model.put("datVystDo", datVystDo);
        model.put("vybranaPokladna", pokladna);
        model.put("pokladny", pokladny);
        // The form is always answered with 200, even when chyba holds an error message.
        return Response.ok().entity(new Viewable("/evidence/pokladni-kniha/pokladni-kniha", model)).build();
    }

}
