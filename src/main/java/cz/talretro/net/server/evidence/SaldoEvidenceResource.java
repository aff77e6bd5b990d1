/*
 * Turns the query string of a request for this evidence into filter settings on the SaldoEvidence
 * before its business logic starts. initBLFromParams lets the parent class run its own setup
 * first. It then copies text, list, date-range and amount-range parameters onto the evidence, and
 * calls initBL with the request context only after every filter is set. Amount parameters are
 * parsed with number formats chosen from the locale in the request headers. A non-finite or
 * unparsable amount, or an unknown posting-state value, throws before initBL is reached.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.SaldoEvidence;
import cz.talretro.api.StavZauctovani;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.http.FormatsProvider;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.net.server.services.AbstractEvidenceResource;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.WSBusinessException;

import java.util.List;

import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;

/**
 * @see SaldoEvidence
 */
public class SaldoEvidenceResource extends EvidenceResource<SaldoEvidence> {

    @Override
    protected void initBLFromParams(Request request, UriInfo uriInfo)
            throws WSBusinessException {
        super.initBLFromParams(request, uriInfo);
        MultivaluedMap<String, String> htp = uriInfo.getQueryParameters();
        SaldoEvidence ev = getEvidence();

        // Formats follow the locale resolved from the HTTP headers, so amount parameters are read
        // according to the client's locale rather than one fixed format.
        Formats formats = FormatsProvider.createFormats(LocaleResolver
                .getLocale(companyResource.getHttpHeaders()));

        // getFirst returns null for an absent parameter, so a missing single-value filter is set
        // to null. If a parameter repeats, only its first value counts.
        ev.setStavUhrady(htp.getFirst("stavUhrady"));
        ev.setFiltrUcty(htp.getFirst("filtrUcty"));
        ev.setFiltrProtiucty(htp.getFirst("filtrProtiucty"));
        // Date ranges are passed on as the raw from/to strings; either end may be null, and no
        // parsing happens here.
        ev.setFiltrDatumUctovani(htp.getFirst("datumUctovaniOd"),
                htp.getFirst("datumUctovaniDo"));
        ev.setFiltrDatumVystaveni(htp.getFirst("datumVystaveniOd"),
                htp.getFirst("datumVystaveniDo"));
        // get returns every value of a repeated parameter (modul=A&modul=B gives both), or null
        // when the parameter is absent.
        ev.setFiltrModuly(htp.get("modul"));

        // Each bound is parsed on its own, so a bad value at either end of any amount range fails
        // the whole request before initBL.
        ev.setFiltrCastkaMD(getDoubleParam(htp, "castkaMDOd", formats),
                getDoubleParam(htp, "castkaMDDo", formats));
        ev.setFiltrCastkaMDMen(getDoubleParam(htp, "castkaMDMenOd", formats),
                getDoubleParam(htp, "castkaMDMenDo", formats));
        ev.setFiltrCastkaDal(getDoubleParam(htp, "castkaDalOd", formats),
                getDoubleParam(htp, "castkaDalDo", formats));
        ev.setFiltrCastkaDalMen(getDoubleParam(htp, "castkaDalMenOd", formats),
                getDoubleParam(htp, "castkaDalMenDo", formats));

        ev.setFiltrStrediska(htp.get("stredisko"));
        ev.setFiltrZakazky(htp.get("zakazka"));
        ev.setFiltrFirmy(htp.get("firma"));
        // The posting state is set only when the parameter is present; otherwise whatever the
        // evidence already holds is left alone.
        String stavZauct = htp.getFirst("stavZauctovani");
        if (stavZauct != null)
            ev.setStavZauctovani(getStavZauctovaniParam(stavZauct));
        ev.setFiltrPopis(htp.getFirst("popis"));
        ev.setFiltrCisloDokladu(htp.getFirst("cisloDokladu"));
        ev.setFiltrVarSymbol(htp.getFirst("varSymbol"));
        ev.setFiltrParSymbol(htp.getFirst("parSymbol"));

        // initBL runs last, so the business logic starts with the complete set of filters.
        ev.initBL(getRequestContext());
    }

    /**
     * @param stavZauctovaniStr hodnota parametru, ktera muze byt
     *            "zauctovano","nezauctovano" anebo "vse"
     * @return enum {@link StavZauctovani}
     */
    private StavZauctovani getStavZauctovaniParam(String stavZauctovaniStr) {
        // Matching ignores case, so "Zauctovano" or "VSE" are accepted. Any other text, including
        // an empty string, throws an exception that lists the three allowed values.
        if ("zauctovano".equalsIgnoreCase(stavZauctovaniStr))
            return StavZauctovani.POSTED;
        if ("nezauctovano".equalsIgnoreCase(stavZauctovaniStr))
            return StavZauctovani.UNPOSTED;
        if ("vse".equalsIgnoreCase(stavZauctovaniStr))
            return StavZauctovani.ALL;

        throw new UnsupportedParameterValueException("stavZauctovani",
                "zauctovano", "nezauctovano", "vse");
    }

    /**
     * Reads the first value of the parameter and parses it with the locale formats. NaN or
     * infinite values are rejected the same way as text that fails to parse; a null result is
     * returned unchanged.
     */
    private Double getDoubleParam(MultivaluedMap<String, String> htp,
                                  String paramName,
                                  Formats formats) throws WSBusinessException {
        final String param = htp.getFirst(paramName);

        try {
            final Double result = parseDouble(formats, param);

            // isFinite catches values that parse successfully but are NaN or infinite, which are
            // not accepted as amounts here.
            if (result != null && !Double.isFinite(result)) {
                throw createInvalidDoubleParamException(paramName, param);
            }

            return result;
        } catch (AbstractEvidenceResource.LocalizedParseException e) {
            throw createInvalidDoubleParamException(paramName, param, e);
        }
    }

    /**
     * Variant without a cause, used when the text parsed but was not finite.
     */
    private WSBusinessException createInvalidDoubleParamException(final String paramName,
                                                                  final String param) {
        return createInvalidDoubleParamException(paramName, param, null);
    }

    private WSBusinessException createInvalidDoubleParamException(final String paramName,
                                                                  final String param,
                                                                  Exception e) {
        // The message is looked up by key in the evidence's bundle for the user's language. The
        // two %p placeholders take the parameter name and the raw value in that order, for example
        // castkaMDOd and abc.
        final String errMsg = getEvidence().getBundleAccesor(getUserContext().getLangCode()).getMessage("parseParameterNumberError",
                "V parametru %p očekáváno číslo, ale nalezeno %p.", new Object[]{paramName, param});

        // A cause is attached only when one was given.
        return e == null ? new WSBusinessException(errMsg) : new WSBusinessException(errMsg, e);
    }
}
