/*
 * Sets up the evidence from query parameters before it is listed. analyzovat is required. Dates
 * and flags fall back to evidence defaults when absent. Monthly summation is refused unless
 * accounting dates are used. Finally, everything is passed to init.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.AnalyzaNakupuProdejeEvidence;
import cz.talretro.net.server.http.error.IncompatibleParameterValuesException;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.http.error.UnsupportedParameterValueException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.service.UnsupportedListValueException;
import cz.talretro.service.WSBusinessException;

import java.util.Calendar;
import java.util.List;

import javax.ws.rs.core.Request;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.DatatypeConverter;

public class AnalyzaNakupuProdejeEvidenceResource extends EvidenceResource<AnalyzaNakupuProdejeEvidence> {
	@Override
	protected void initBLFromParams(final Request request, final UriInfo uriInfo) throws WSBusinessException {
		// The base setup must run first, because getEvidence and getRequestContext are used below.
		super.initBLFromParams(request, uriInfo);

		final AnalyzaNakupuProdejeEvidence ev = getEvidence();

		// parse parameters
		final String analyzovat = uriInfo.getQueryParameters().getFirst("analyzovat");
		// This is the only parameter without a fallback, so its absence stops the request.
		if (analyzovat == null) {
			throw new MissingParameterException("analyzovat");
		}
		// clenit, firma and cenik may be null and are passed to init unchanged.
		final String clenit = uriInfo.getQueryParameters().getFirst("clenit");

		final String datumOdStr = uriInfo.getQueryParameters().getFirst("datumOd");
		final String datumDoStr = uriInfo.getQueryParameters().getFirst("datumDo");
		final String datumyUcetneStr = uriInfo.getQueryParameters().getFirst("datumyUcetne");

		// get returns every stredisko value in order, or null when none were sent.
		final List<String> strediska = uriInfo.getQueryParameters().get("stredisko");
		final String nekatalogovePolozkyStr = uriInfo.getQueryParameters().getFirst("nekatalogovePolozky");
		final String neucetniDokladyStr = uriInfo.getQueryParameters().getFirst("neucetniDoklady");
		final String mesicniSumaceStr = uriInfo.getQueryParameters().getFirst("mesicniSumace");

		final String firma = uriInfo.getQueryParameters().getFirst("firma");
		final String cenik = uriInfo.getQueryParameters().getFirst("cenik");

		// get parameters value
		final Calendar datumOd = datumOdStr != null ? DatatypeConverter.parseDate(datumOdStr) : ev.getDefaultDatumOd();
		final Calendar datumDo = datumDoStr != null ? DatatypeConverter.parseDate(datumDoStr) : ev.getDefaultDatumDo();
		// A flag present in the query (for example true or 1) overrides the evidence default; an
		// absent flag takes the default.
		final boolean datumyUcetne = datumyUcetneStr != null ? DatatypeConverter.parseBoolean(datumyUcetneStr) : ev.getDefaultDatumyUcetne();
		final boolean nekatalogovePolozky = nekatalogovePolozkyStr != null ? DatatypeConverter.parseBoolean(nekatalogovePolozkyStr) : ev.getDefaultNekatalogovePolozky();
		final boolean neucetniDoklady = neucetniDokladyStr != null ? DatatypeConverter.parseBoolean(neucetniDokladyStr) : ev.getDefaultNeucetniDoklady();
		final boolean mesicniSumace = mesicniSumaceStr != null ? DatatypeConverter.parseBoolean(mesicniSumaceStr) : ev.getDefaultMesicniSumace();

		// The check uses the effective values, defaults included; for example, mesicniSumace=true
		// with datumyUcetne absent and a default of false is rejected.
		if (mesicniSumace && !datumyUcetne) {
			throw new IncompatibleParameterValuesException("datumyUcetne", "mesicniSumace");
		}

		// init BL object
		try {
			ev.init(analyzovat, clenit, datumOd, datumDo, datumyUcetne, strediska, firma, cenik, nekatalogovePolozky, neucetniDoklady, mesicniSumace, getRequestContext());
		} catch (final UnsupportedListValueException ex) {
			// The list property named group1 maps to analyzovat and any other maps to clenit, so
			// the error names the query parameter and lists the allowed options.
			throw new UnsupportedParameterValueException("group1".equals(ex.getPropertyId()) ? "analyzovat" : "clenit", ex.getOptions());
		}
	}
}
