/*
 * Serves the KonVykDph report from one path in several forms: an HTML form, the XML file, a PDF
 * and a form-data description. JAX-RS chooses among the three GETs without a path by the requested
 * media type. The form GET fills the template model with option lists and evidence defaults. The
 * POST assembles the period and returns the XML, or on a business or localized error renders the
 * same template again with the submitted values and the error.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.FileResult;
import cz.talretro.api.FormData;
import cz.talretro.api.KonVykDphVirtualEvidence;
import cz.talretro.api.ReportParameters;
import cz.talretro.api.RequestContext;
import cz.talretro.net.server.action.FakeRAH;
import cz.talretro.net.server.http.error.AbstractLocalizedException;
import cz.talretro.net.server.services.VirtualEvidenceResource;
import cz.talretro.service.WSAccessDeniedException;
import cz.talretro.service.WSBusinessException;

import java.util.Map;

import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

public class KonVykDphVirtualEvidenceResource extends VirtualEvidenceResource<KonVykDphVirtualEvidence> {

	@GET
	@Produces(MediaType.TEXT_HTML)
	public Object htmlGet() throws WSAccessDeniedException {
		final KonVykDphVirtualEvidence evidence = getEv();
		final RequestContext context = getRequestContext();

		final Map<String, Object> model = newFmModel();
		// The template receives this resource wrapped in FakeRAH under the key it.
		model.put("it", new FakeRAH(this));
		model.put("staty", evidence.getStatyKhdph(context));
		model.put("vybranyStat", evidence.vychoziStat(context));
		model.put("roky", evidence.roky(context));
		model.put("vybranyRok", evidence.vychoziRok(context));
		model.put("mesice", evidence.mesice(context));
		model.put("ctvrtleti", evidence.ctvrtleti(context));
		model.put("perioda", evidence.vychoziPerioda(context));
		model.put("vybranyMesic", evidence.vychoziMesic());
		model.put("vybranyCvrtleti", evidence.vychoziCtvrtleti());
		model.put("czSupported", evidence.isCzSupported(context));
		model.put("druhy", evidence.druhy());
		model.put("vybranyDruh", evidence.vychoziDruh());
		// datumZjisteni, vyzvaOdpovedB and cisloJednaciVyzvy start empty here. The POST error path
		// fills the same keys from the form, so both paths must keep one key set for the shared
		// template.
		model.put("datumZjisteni", null);
		model.put("vyzvaOdpovedB", false);
		model.put("vyzvy", evidence.vyzvy());
		model.put("vyzvaOdpoved", evidence.vychoziVyzva());
		model.put("cisloJednaciVyzvy", null);

		return Response.ok().entity(new Viewable("/evidence/kontrolni-hlaseni/kontrolni-hlaseni", model)).build();
	}

	@POST
	public Object htmlPost(
			@FormParam("stat") final String stat,
			@FormParam("rok") final Integer rok,
			@FormParam("mesic") final String mesic,
			@FormParam("ctvrtleti") final String ctvrtleti,
			@FormParam("perioda") final String perioda,
			@FormParam("druh") final String druh,
			@FormParam("dodatecneOproti") final Integer dodatecneOproti,
			@FormParam("datumZjisteni") final String datumZjisteni,
			@FormParam("vyzvaOdpovedB") final String vyzvaOdpovedB,
			@FormParam("vyzvaOdpoved") String vyzvaOdpoved,
			@FormParam("cisloJednaciVyzvy") final String cisloJednaciVyzvy,
			@FormParam("ulozit") final boolean ulozit
	) throws WSAccessDeniedException {
		// The period is built by joining text: the year digits followed by the month when perioda
		// is exactly "mesic", otherwise by the quarter. Nothing is added between them, so a month
		// typed as "03" is kept as typed.
		final String obdobi = "mesic".equals(perioda) ? rok + mesic : rok + ctvrtleti;
		// parseBoolean is true only for "true" in any letter case. A missing checkbox arrives as
		// null and counts as false, which also discards any submitted vyzvaOdpoved.
		final boolean vyzvaB = Boolean.parseBoolean(vyzvaOdpovedB);
		vyzvaOdpoved = vyzvaB ? vyzvaOdpoved : null;
		final RequestContext context = getRequestContext();
		final String chyba;
		try {
			final FileResult fr = getEv().kontrolniHlaseniXml(obdobi, druh, dodatecneOproti, vyzvaOdpoved, cisloJednaciVyzvy,
					datumZjisteni, stat, ulozit, context);
			// On success the file result is returned at once and no form model is built.
			return Response.ok().entity(fr).build();
		} catch (WSBusinessException e) {
			// Both exception types are reduced to one message string, so the final chyba is set
			// exactly once on every path that reaches the model.
			chyba = e.getMessage();
		} catch (AbstractLocalizedException e) {
			chyba = e.getLocalizedMessage();
		}

		// The evidence is fetched again for the model; this call and the form lists can only fail
		// with the declared WSAccessDeniedException.
		final KonVykDphVirtualEvidence evidence = getEv();

		final Map<String, Object> model = newFmModel();
		model.put("it", new FakeRAH(this));
		model.put("chyba", chyba);
		model.put("staty", evidence.getStatyKhdph(context));
		// Unlike the GET, the selected values echo what was submitted rather than the evidence
		// defaults, so the form comes back as the user sent it.
		model.put("vybranyStat", stat);
		model.put("roky", evidence.roky(context));
		model.put("vybranyRok", rok);
		model.put("mesice", evidence.mesice(context));
		model.put("ctvrtleti", evidence.ctvrtleti(context));
		model.put("perioda", perioda);
		model.put("vybranyMesic", mesic);
		model.put("vybranyCvrtleti", ctvrtleti);
		model.put("czSupported", evidence.isCzSupported(context));
		model.put("druhy", evidence.druhy());
		model.put("vybranyDruh", druh);
		model.put("datumZjisteni", datumZjisteni);
		model.put("vyzvaOdpovedB", vyzvaB);
		model.put("vyzvy", evidence.vyzvy());
		model.put("vyzvaOdpoved", vyzvaOdpoved);
		model.put("cisloJednaciVyzvy", cisloJednaciVyzvy);

		return Response.ok().entity(new Viewable("/evidence/kontrolni-hlaseni/kontrolni-hlaseni", model)).build();
	}

	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
	public Response getKontrolniHlaseni(
			@QueryParam("obdobi") final String obdobi,
			@QueryParam("druh") final String druh,
			@QueryParam("dodatecneOproti") final Integer dodatecneOproti,
			@QueryParam("vyzvaOdpoved") final String vyzvaOdpoved,
			@QueryParam("cisloJednaciVyzvy") final String cisloJednaciVyzvy,
			@QueryParam("datumZjisteni") final String datumZjisteni,
			@QueryParam("stat") final String stat,
			@QueryParam("ulozit") final boolean ulozit
	) throws WSBusinessException {
		final KonVykDphVirtualEvidence ev = getEv();
		// Here obdobi is taken as given, in the same form the POST builds from the year plus the
		// month or quarter.
		final FileResult fr = ev.kontrolniHlaseniXml(obdobi, druh, dodatecneOproti, vyzvaOdpoved,
				cisloJednaciVyzvy, datumZjisteni, stat, ulozit, getRequestContext());
		return Response.ok().entity(fr).build();
	}

	@GET
	@Produces("application/pdf")
	public Response getKontrolniHlaseniPdf(
			@QueryParam("obdobi") final String obdobi,
			@QueryParam("druh") final String druh,
			@QueryParam("dodatecneOproti") final Integer dodatecneOproti,
			@QueryParam("vyzvaOdpoved") final String vyzvaOdpoved,
			@QueryParam("cisloJednaciVyzvy") final String cisloJednaciVyzvy,
			@QueryParam("datumZjisteni") final String datumZjisteni,
			@QueryParam("stat") final String stat,
			@QueryParam("report-name") final String reportName,
			@QueryParam("report-lang") final String reportLang,
			@QueryParam("report-sign") final String reportSing,
			@QueryParam("report-extended") final String reportExtended,
			@QueryParam("report-lines") final String reportLines
	) throws WSBusinessException {
		// The extended and lines flags go through Boolean.parseBoolean, so any value other than
		// "true" in any case is false, and so is a missing one.
		final ReportParameters reportParameters = new ReportParameters(
				reportName,
				reportLang,
				reportSing,
				Boolean.parseBoolean(reportExtended),
				Boolean.parseBoolean(reportLines));

		final KonVykDphVirtualEvidence ev = getEv();
		// Unlike the XML variant, there is no ulozit flag, and the report parameters are passed
		// last.
		final FileResult fr = ev.kontrolniHlaseniPdf(obdobi, druh, dodatecneOproti, vyzvaOdpoved,
				cisloJednaciVyzvy, datumZjisteni, stat, getRequestContext(), reportParameters);
		return Response.ok().entity(fr).build();
	}

	@GET
	@Path("/form-data")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public FormData getFormData() throws WSBusinessException {
		// The evidence supplies the whole structure for the request context, served as XML or
		// JSON.
		return getEv().kontrolniHlaseniFormData(getRequestContext());
	}

}
