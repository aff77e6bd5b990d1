/*
 * Serves VykazDanoveEvidence. GET as HTML shows a form with default dates. POST parses the entered
 * dates and either returns the generated file or re-renders the form with an error. A PDF GET
 * takes the dates as query parameters, and POST or PUT on the prepocet path runs the recalculation
 * for an ucetniObdobi. Report generation goes through vykazDanoveEvidence, which wraps the
 * evidence's FileResult in a 200 response.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.FileResult;
import cz.talretro.api.VykazDanoveEvidence;
import cz.talretro.net.server.action.FakeRAH;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.services.AbstractEvidenceResource;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;

import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

public class VykazDanoveEvidenceResource extends EvidenceResource<VykazDanoveEvidence> {

	public static final String PREPOCET_PATH = "/prepocet";

	//formular
	@GET
	@Produces("text/html")
	public Object htmlGet(@Context Formats formats) {
		// The form is prefilled with the evidence's default dates, formatted with the request's
		// date format, and shows no error.
		VykazDanoveEvidence e = getEv();
		return showTemplate(null, formats.date().format(e.vychoziDatUctoOd().getTime()), formats.date().format(e.vychoziDatUctoDo().getTime()));
	}

	//formular
	@POST
	public Object htmlPost(@FormParam("datUctoOd") String datUctoOdStr, @FormParam("datUctoDo") String datUctoDoStr, @Context Formats formats, @Context Locale locale) {

		// chyba holds the first error message; it stays null only while parsing and generation
		// succeed.
		String chyba = null;
		Calendar datUctoOd = null;
		Calendar datUctoDo = null;

		try {
			// If the first date fails to parse, the second is not parsed, and chyba takes the
			// first message.
			datUctoOd = parseDate(formats, datUctoOdStr);
			datUctoDo = parseDate(formats, datUctoDoStr);
		} catch (AbstractEvidenceResource.LocalizedParseException exc) {
			chyba = exc.getLocalizedMessage();
		}

		try {
			// Generation is tried only when both dates parsed; its business error is also shown in
			// the form.
			if (chyba == null) {
				return vykazDanoveEvidence(datUctoOd, datUctoDo, locale);
			}
		} catch (WSBusinessException exc) {
			chyba = exc.getLocalizedMessage();
		}

		// Reached on any error, and the form is redisplayed with the raw strings the user entered
		// so their input is kept.
		return showTemplate(chyba, datUctoOdStr, datUctoDoStr);
	}

	//volani
	@GET
	@Produces("application/pdf")
	public Object vykazDanoveEvidencePdf(@QueryParam("datUctoOd") String datUctoOdStr, @QueryParam("datUctoDo") String datUctoDoStr, @Context Formats formats, @Context Locale locale)
	    throws WSBusinessException {

		Calendar datumOd;
		Calendar datumDo;
		try {
			datumOd = parseDate(formats, datUctoOdStr);
			datumDo = parseDate(formats, datUctoDoStr);
			// Only parse errors are converted into WSBusinessException with the localized message;
			// generation errors propagate as thrown.
			return vykazDanoveEvidence(datumOd, datumDo, locale);
		} catch (AbstractEvidenceResource.LocalizedParseException exc) {
			throw new WSBusinessException(exc.getLocalizedMessage());
		}
	}

	private Object vykazDanoveEvidence(Calendar datUctoOd, Calendar datUctoDo, Locale locale) throws WSBusinessException {
		VykazDanoveEvidence e = getEv();
		FileResult result = e.vykazDanoveEvidence(datUctoOd, datUctoDo, getRequestContext(), locale);

		return Response.ok().entity(result).build();
	}

	private Object showTemplate(String chyba, String datUctoOdStr, String datUctoDoStr) {
		// The template model gets "it" as a FakeRAH wrapping this resource, an error that may be
		// null, and the two date strings.
		Map<String,Object> model = newFmModel();
	    model.put("it", new cz.talretro.net.server.action.FakeRAH(this));
	    model.put("chyba", chyba);
	    model.put("datUctoOd", datUctoOdStr);
	    model.put("datUctoDo", datUctoDoStr);

		return Response.ok().entity(new Viewable("/evidence/vykaz-danove-evidence/vykaz-danove-evidence",model)).build();
	}

	/**
	 * Spusti prepocet danove evidence za zadane ucetni obdobi.
	 *
	 * @param ucetniObdobi ucetni obdobi, za ktere se prepocet provadi
	 * @param dryRun zmeny pouze simuluje
	 */
	@POST
	@Path(PREPOCET_PATH)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object prepocetDanEvid(@QueryParam("ucetniObdobi") String ucetniObdobi, @Context Request request, @QueryParam("dry-run") boolean dryRun) throws WSBusinessException {
		// dry-run is a primitive boolean, so an absent parameter means false, a real
		// recalculation; the StatusResponse is built only after the evidence call returns.
		getEv().prepocetDanEvid(getRequestArgs(), ucetniObdobi, dryRun);
		return Response.ok().entity(new StatusResponse()).build()	;
	}

	/**
	 * @see #prepocetDanEvid(String, javax.ws.rs.core.Request, boolean)
	 */
	@PUT
	@Path(PREPOCET_PATH)
	@Produces({"application/xml", "text/xml", "application/json", "text/javascript"})
	public Object prepocetDanEvidPut(@QueryParam("ucetniObdobi") String ucetniObdobi, @Context Request request, @QueryParam("dry-run") boolean dryRun) throws WSBusinessException {
		// The PUT form shares the path and produces the same result as the POST.
		return prepocetDanEvid(ucetniObdobi, request, dryRun);
	}

}
