/*
 * Exposes PriznaniDphEvidence over HTTP: an HTML form (GET renders the defaults, POST submits it),
 * XML and PDF outputs chosen by the produced media type, plus the kodZdanovacihoObdobi, form-data
 * and reports sub-paths. Every generating path ends in priznaniDph, which parses the numeric
 * strings with the request's Formats, fills in kodZdanObd when it is absent, and hands everything
 * to the evidence, wrapping its FileResult in a 200 response. The period travels as one string,
 * either a month number or Q1-Q4. mesicFromStr and ctvrtletiFromStr split it so that, for any
 * accepted non-null value, exactly one of month and quarter is non-null, and mesicFromStr does the
 * validating. The only shared state is YEAR_QUARTER, which is written only in the static
 * initializer.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.FileResult;
import cz.talretro.api.FormData;
import cz.talretro.api.PriznaniDphEvidence;
import cz.talretro.api.ReportDescriptor;
import cz.talretro.api.RequestContext;
import cz.talretro.net.server.action.FakeRAH;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.services.AbstractEvidenceResource;
import cz.talretro.net.server.services.JsonResponseFactory;
import cz.talretro.net.server.services.VirtualEvidenceResource;
import cz.talretro.net.server.services.data.ReportDescriptors;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;

public class PriznaniDphEvidenceResource extends VirtualEvidenceResource<PriznaniDphEvidence> {

	/**
	 * Maps quarter codes to quarter numbers. The keys are upper case, so callers must uppercase
	 * the input before a lookup, as ctvrtletiFromStr and mesicFromStr do.
	 */
	private static final Map<String, Integer> YEAR_QUARTER = new HashMap<>();

	static {
		YEAR_QUARTER.put("Q1", 1);
		YEAR_QUARTER.put("Q2", 2);
		YEAR_QUARTER.put("Q3", 3);
		YEAR_QUARTER.put("Q4", 4);
	}

	@GET
	@Path("/kod-zdanovaciho-obdobi")
	public Object ajaxKodZdanovacihoObdobi(
			@QueryParam("rok") Integer rok,
			@QueryParam("mesic") String mesicNeboCtvrtleti) throws WSBusinessException {
		// mesicFromStr runs first and throws for anything that is neither Q1-Q4 (in any case) nor
		// 1-12. For example, mesic=Q3 gives month null and quarter 3, while mesic=5 gives month 5
		// and quarter null.
		final PriznaniDphEvidence evidence = getEv();
		String kodZdanovacihoObdobi = evidence.kodZdanovacihoObdobi(rok,
				mesicFromStr(mesicNeboCtvrtleti), ctvrtletiFromStr(mesicNeboCtvrtleti),
                getRequestContext());
		// The code is sent as a bare text/plain body, not wrapped in JSON or XML.
		return Response.ok().type("text/plain").entity(kodZdanovacihoObdobi).build();
	}

	@GET
	@Produces(MediaType.TEXT_HTML)
	public Object htmlGet(@Context Formats formats) throws WSAccessDeniedException {
		final PriznaniDphEvidence evidence = getEv();
		RequestContext requestContext = getRequestContext();
		final ReportDescriptor vychoziReport = evidence.vychoziReport(requestContext);
		Map<String, Object> model = newFmModel();
		model.put("it", new FakeRAH(this));
		model.put("slovenskaLegislativa", evidence.jeSlovenskaLegislativa(requestContext));
		model.put("roky", evidence.roky(requestContext));
		model.put("vybranyRok", evidence.vychoziRok(requestContext));
		model.put("mesice", evidence.mesice(requestContext));
		model.put("ctvrtleti", evidence.ctvrtleti(requestContext));
		// A fresh form always opens in quarter mode with pdf as the format, and the defaults for
		// both month and quarter are supplied whichever mode is shown.
		model.put("perioda", "ctvrtleti");
		model.put("vybranyMesic", evidence.vychoziMesic());
		model.put("vybranyCvrtleti", evidence.vychoziCtvrtleti());
		// The default coefficient is formatted with the request's Formats, the same object
		// priznaniDph later parses the submitted string with.
		model.put("vybranyKoeficient", formats.decimal().format(evidence.vychoziKoeficient(requestContext)));
		model.put("reporty", evidence.getReports(requestContext));
		// The evidence may have no default report, in which case the selected output is null
		// rather than an error.
		model.put("vybranyVystup", vychoziReport != null ? vychoziReport.getReportId() : null);
		model.put("vybranyFormat", "pdf");
		return Response.ok().entity(
				new Viewable("/evidence/priznani-dph/priznani-dph", model)).build();
	}

	/**
	 * Handles the form submit: it checks the period fields according to perioda, then produces the
	 * output through priznaniDph. On a WSBusinessException it rethrows, answers with JSON for the
	 * v2 API, or re-renders the form with the error and the submitted inputs.
	 */
	@POST
	public Object htmlPost(
			@FormParam("rok") Integer rok,
			@FormParam("mesic") Integer mesic,
			@FormParam("ctvrtleti") String ctvrtleti,
			@FormParam("perioda") String perioda,

			@FormParam("koeficient") String koeficientStr,
			@FormParam("vyporadaciKoeficient") String vyporadaciKoeficientStr,
			@FormParam("zmenaOdpoctu") String zmenaOdpoctuStr,
			@FormParam("kodZdanObd") String kodZdanObd,
			@FormParam("druh") String druh,
			@FormParam("dodatecneOproti") Integer dodatecneOproti,
			@FormParam("datumZjisteni") String datumZjisteni,
			@FormParam("duvodyProDodatecne") String duvodyProDodatecne,
			@FormParam("stat") String stat,
			@FormParam("danKUhrade") double danKUhrade,
			@FormParam("splneniPodminek") boolean splneniPodminek,
			@FormParam("ulozit") boolean ulozit,
			@FormParam("vystup") String vystup,
			@FormParam("format") String format,
			@Context Formats formats,
			@Context HttpServletRequest request
	)
			throws WSBusinessException {
		final BundleAccessor ba = getBundleAccessor();
		String mesicNeboCtvrtleti = null;
		String chyba = null;
		try {
			// parse perioda
			if (perioda == null) perioda = "ctvrtleti";
			// A missing perioda counts as quarter mode. Only 'mesic' and 'ctvrtleti' are accepted,
			// and either branch leaves mesicNeboCtvrtleti holding the single period string that
			// priznaniDph expects. For example, mesic=3 becomes "3" and ctvrtleti=Q2 stays "Q2".
			switch (perioda) {
				case "mesic":
					assertNotNull(mesic, "mesic");
					if (mesic < 1 || mesic > 12) {
						String errMsg = ba.getMessage("parseParameterOnlyMesicError",
								"V parametru %p očekáváno číslo měsíce (1-12), ale nalezeno %p.",
								new Object[]{"mesic", mesic});
						throw new WSBusinessException(errMsg);
					} else {
						mesicNeboCtvrtleti = mesic.toString();
					}
					break;
				case "ctvrtleti":
					assertNotNull(ctvrtleti, "ctvrtleti");
					// The check is case-sensitive, so 'q2' fails here even though ctvrtletiFromStr
					// would accept it.
					if (!YEAR_QUARTER.containsKey(ctvrtleti)) {
						String errMsg = ba.getMessage("parseParameterCtvrtletiError",
								"V parametru %p očekáváno čtvrtletí (Q1-Q4), ale nalezeno %p.",
								new Object[]{"ctvrtleti", ctvrtleti});
						throw new WSBusinessException(errMsg);
					} else {
						mesicNeboCtvrtleti = ctvrtleti;
					}
					break;
				default:
					String errMsg = ba.getMessage("parseParameterValueError",
							"V parametru %p očekávána jedna z hodnot (%p), ale nalezeno %p.",
							new Object[]{"perioda", "mesic, ctvrtleti", perioda});
					throw new WSBusinessException(errMsg);
			}
			// On success the method returns from inside the try, so the model building below runs
			// only after an error was caught. The form's format and vystup pass through, and no
			// report language is given.
			return priznaniDph(rok, mesicNeboCtvrtleti,
					koeficientStr, vyporadaciKoeficientStr, zmenaOdpoctuStr,
					kodZdanObd, druh, dodatecneOproti,
					datumZjisteni, duvodyProDodatecne, stat,
					danKUhrade, splneniPodminek, ulozit,
					format, vystup, null, formats
			);
		} catch (WSBusinessException e) {
			// The response depends on where 'json', 'xml' and 'html' first occur in the Accept
			// header, and an absent token counts as Integer.MAX_VALUE so it never wins. If JSON or
			// XML comes before HTML, the exception goes to the normal error handling; for example,
			// 'application/json, text/html' has json at 12 and html at 24. With no header,
			// StringUtils.indexOfIgnoreCase returns -1 for all three, so the HTML page is shown.
			final String accept = request.getHeader("Accept");
			int jsonIndex = StringUtils.indexOfIgnoreCase(accept, "json");
			int xmlIndex = StringUtils.indexOfIgnoreCase(accept, "xml");
			int htmlIndex = StringUtils.indexOfIgnoreCase(accept, "html");
			jsonIndex = (jsonIndex == -1 ? Integer.MAX_VALUE : jsonIndex);
			xmlIndex = (xmlIndex == -1 ? Integer.MAX_VALUE : xmlIndex);
			htmlIndex = (htmlIndex == -1 ? Integer.MAX_VALUE : htmlIndex);
			if (jsonIndex < htmlIndex || xmlIndex < htmlIndex) {
				throw e;
			}
			// Under the v2 API a client that prefers HTML still gets a JSON failure body instead
			// of the page.
			if (ApiHelper.isV2()) {
				return JsonResponseFactory.jsonFailMessageResponse(e.getMessage()).build();
			}
			chyba = e.getMessage();
		}

		// Re-renders the same view as htmlGet but fills it with the submitted values, with numbers
		// kept as the raw strings, and adds the error text under chyba.
		final PriznaniDphEvidence evidence = getEv();
		Map<String, Object> model = newFmModel();
		model.put("it", new FakeRAH(this));
		model.put("chyba", chyba);
		model.put("slovenskaLegislativa", evidence.jeSlovenskaLegislativa(getRequestContext()));
		model.put("roky", evidence.roky(getRequestContext()));
		model.put("vybranyRok", rok);
		model.put("mesice", evidence.mesice(getRequestContext()));
		model.put("ctvrtleti", evidence.ctvrtleti(getRequestContext()));
		model.put("vybranyMesic", mesic);
		// Holds 'ctvrtleti' if perioda was not sent, because it was defaulted above.
		model.put("perioda", perioda);
		model.put("vybranyCvrtleti", ctvrtleti);
		model.put("vybranyKoeficient", koeficientStr);
		model.put("vybranyVyporadaciKoeficient", vyporadaciKoeficientStr);
		model.put("vybranaZmenaOdpoctu", zmenaOdpoctuStr);
		model.put("reporty", evidence.getReports(getRequestContext()));
		model.put("vybranyVystup", vystup);
		model.put("vybranyFormat", format);
		return Response.ok().entity(
				new Viewable("/evidence/priznani-dph/priznani-dph", model)).build();
	}

	/**
	 * XML variant: it takes the same inputs from the query string, with the period as one mesic
	 * value. format is fixed to xml, so asXml is true, and vystup is passed empty.
	 */
	@GET
	@Produces({"application/xml", "text/xml"})
	public Object priznaniDphXml(
			@QueryParam("rok") Integer rok,
			@QueryParam("mesic") String mesicNeboCtvrtleti,
			@QueryParam("koeficient") String koeficientStr,
			@QueryParam("vyporadaciKoeficient") String vyporadaciKoeficientStr,
			@QueryParam("zmenaOdpoctu") String zmenaOdpoctuStr,
			@QueryParam("kodZdanObd") String kodZdanObd,
			@QueryParam("druh") String druh,
			@QueryParam("dodatecneOproti") Integer dodatecneOproti,
			@QueryParam("datumZjisteni") String datumZjisteni,
			@QueryParam("duvodyProDodatecne") String duvodyProDodatecne,
			@QueryParam("stat") String stat,
			@QueryParam("danKUhrade") double danKUhrade,
			@QueryParam("splneniPodminek") boolean splneniPodminek,
			@QueryParam("ulozit") boolean ulozit,
			@Context Formats formats
	)
			throws WSBusinessException {
		return priznaniDph(rok, mesicNeboCtvrtleti, koeficientStr,
				vyporadaciKoeficientStr, zmenaOdpoctuStr, kodZdanObd,
				druh, dodatecneOproti, datumZjisteni, duvodyProDodatecne, stat,
				danKUhrade, splneniPodminek, ulozit, "xml", "", null, formats
		);
	}

	/**
	 * PDF variant: report-name is passed as vystup and report-lang as the report language. With
	 * format pdf, asXml becomes true only if report-name is literally 'xml'.
	 */
	@GET
	@Produces("application/pdf")
	public Object priznaniDphPdf(
			@QueryParam("rok") Integer rok,
			@QueryParam("mesic") String mesicNeboCtvrtleti,
			@QueryParam("koeficient") String koeficientStr,
			@QueryParam("vyporadaciKoeficient") String vyporadaciKoeficientStr,
			@QueryParam("zmenaOdpoctu") String zmenaOdpoctuStr,
			@QueryParam("kodZdanObd") String kodZdanObd,
			@QueryParam("druh") String druh,
			@QueryParam("dodatecneOproti") Integer dodatecneOproti,
			@QueryParam("datumZjisteni") String datumZjisteni,
			@QueryParam("duvodyProDodatecne") String duvodyProDodatecne,
			@QueryParam("stat") String stat,
			@QueryParam("danKUhrade") double danKUhrade,
			@QueryParam("splneniPodminek") boolean splneniPodminek,
			@QueryParam("ulozit") boolean ulozit,
			@QueryParam("report-name") String reportName,
			@QueryParam("report-lang") String reportLang,
			@Context Formats formats
	)
			throws WSBusinessException {
		return priznaniDph(rok, mesicNeboCtvrtleti, koeficientStr,
				vyporadaciKoeficientStr, zmenaOdpoctuStr, kodZdanObd, druh,
				dodatecneOproti, datumZjisteni, duvodyProDodatecne, stat,
				danKUhrade, splneniPodminek, ulozit, "pdf", reportName, reportLang, formats
		);
	}

	/**
	 * Shared worker for the form, XML and PDF outputs. koeficient is parsed before rok and the
	 * period are checked, so a bad number is reported first. An absent kodZdanObd is derived the
	 * same way as in the kodZdanovacihoObdobi endpoint. In that case the period string is split
	 * again for the final call, so mesicFromStr validates it twice with the same result.
	 */
	private Object priznaniDph(Integer rok,
							   String mesicNeboCtvrtleti,
							   String koeficientStr,
							   String vyporadaciKoeficientStr,
							   String zmenaOdpoctuStr,
							   String kodZdanObd,
							   String druh,
							   Integer dodatecneOproti,
							   String datumZjisteni,
							   String duvodyProDodatecne,
							   String stat,
							   double danKUhrade,
							   boolean splneniPodminek,
							   boolean ulozit,
							   String format,
							   String vystup,
							   String reportLang,
							   Formats formats
	) throws WSBusinessException {
		final Double koeficient = parseDouble(koeficientStr, formats, "koeficient");
		assertNotNull(rok, "rok");
		assertNotNull(mesicNeboCtvrtleti, "mesic");
		final PriznaniDphEvidence evidence = getEv();
		if (kodZdanObd == null) {
			kodZdanObd = evidence.kodZdanovacihoObdobi(rok,
					mesicFromStr(mesicNeboCtvrtleti), ctvrtletiFromStr(mesicNeboCtvrtleti), getRequestContext()
			);
		}
		final Double vyporadaciKoeficient = parseDouble(vyporadaciKoeficientStr, formats, "vyporadaciKoeficient");
		final Double zmenaOdpoctu = parseDouble(zmenaOdpoctuStr, formats, "zmenaOdpoctu");
		// Either argument can request XML: the XML endpoint sets format, while a form can send
		// 'xml' as the format or as the output.
		boolean asXml = "xml".equals(format) || "xml".equals(vystup);
		final FileResult result = evidence.priznaniDph(rok,
				mesicFromStr(mesicNeboCtvrtleti), ctvrtletiFromStr(mesicNeboCtvrtleti),
				koeficient, vyporadaciKoeficient, zmenaOdpoctu,
				kodZdanObd, druh, dodatecneOproti,
				datumZjisteni, duvodyProDodatecne, stat,
				danKUhrade, splneniPodminek, ulozit,
				asXml, vystup, reportLang, getRequestContext()
		);
		return Response.ok().entity(result).build();
	}

	/**
	 * Wraps the inherited parseDouble(Formats, String) and turns its LocalizedParseException into
	 * a WSBusinessException whose message names the parameter and the raw value, for example
	 * koeficient and 'abc'. The original exception is kept as the cause.
	 */
	private Double parseDouble(String str, Formats formats, String parameter) throws WSBusinessException {
		try {
			return parseDouble(formats, str);
		} catch (AbstractEvidenceResource.LocalizedParseException e) {
			String errMsg = getBundleAccessor().getMessage("parseParameterNumberError",
					"V parametru %p očekáváno číslo, ale nalezeno %p.",
					new Object[]{parameter, str});
			throw new WSBusinessException(errMsg, e);
		}
	}

	/**
	 * Never throws: 'q3' gives 3, while a month number or any unknown text gives null. Rejecting
	 * bad input is left to mesicFromStr.
	 */
	private Integer ctvrtletiFromStr(String mesicNeboCtvrtleti) {
		if (mesicNeboCtvrtleti == null) return null;
		return YEAR_QUARTER.get(mesicNeboCtvrtleti.toUpperCase());
	}

	/**
	 * Returns the month only for a plain 1-12 number, and returns null for null or a quarter code
	 * in any case. Anything else, such as '0', '13', ' 5' with a leading space, or 'Q5', throws a
	 * WSBusinessException naming the mesic parameter.
	 */
	private Integer mesicFromStr(String mesicNeboCtvrtleti) throws WSBusinessException {
		if (mesicNeboCtvrtleti == null) return null;
		if (YEAR_QUARTER.containsKey(mesicNeboCtvrtleti.toUpperCase())) return null;
		// parse month
		try {
			int month = Integer.parseInt(mesicNeboCtvrtleti);
			if (month >= 1 && month <= 12) {
				return month;
			}
		} catch (NumberFormatException ignored) {

		}
		String errMsg = getBundleAccessor().getMessage("parseParameterMesicError",
				"V parametru %p očekáváno číslo měsíce (1-12) nebo čtvrtletí (Q1-Q4), ale nalezeno %p.",
				new Object[]{"mesic", mesicNeboCtvrtleti});
		throw new WSBusinessException(errMsg);
	}

	@GET
	@Path("/form-data")
	@Produces({"application/xml", "application/json"})
	public FormData getFormData(
			@QueryParam("rok") Integer rok,
			@QueryParam("mesic") String mesicNeboCtvrtleti)
			throws WSBusinessException {
		// mesicFromStr runs first, so an invalid period fails before the evidence is asked. rok is
		// passed on unchecked and may be null.
		Integer mesic = mesicFromStr(mesicNeboCtvrtleti);
		Integer ctvrtleti = ctvrtletiFromStr(mesicNeboCtvrtleti);
		return getEv().priznaniDphFormData(getRequestContext(), rok, mesic, ctvrtleti);
	}

	@Path("/reports")
	public ReportDescriptors getReports() throws WSBusinessException {
		return new ReportDescriptors(this, getEv().getReports(getRequestContext()));
	}
}
