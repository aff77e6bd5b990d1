/*
 * Serves the HTML service actions of an invoice evidence: cash payment of an invoice, creating and
 * removing a ZDD link, and deducting an advance or ZDD document from the invoice. getToolBars
 * offers each action's button only when the matching lze* check on the evidence returns null, and
 * the handlers of that action run the same check again before acting. Every handler first resolves
 * the instance by id, returns a PermanentlyMoved result unchanged, and calls assertSecuritySluzby
 * before doing anything else. Results go into a model from newFmModel, with an ActionDetail under
 * "it", and are rendered as a view under /evidence/faktura-vydana. The two POST handlers answer
 * 303 See Other on success and re-render the form with an error text otherwise.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.FakturaEvidence;
import cz.talretro.api.Parameters;
import cz.talretro.api.ParametersHolder;
import cz.talretro.net.server.action.ActionDetail;
import cz.talretro.net.server.http.Formats;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.services.AbstractEvidenceResource;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.EvidenceResourceAccessor;
import cz.talretro.net.server.services.EvidenceResourceMapping;
import cz.talretro.net.server.services.data.OdpocetArrayConstants;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.data.ToolBarDescriptor;
import cz.talretro.net.server.services.data.ToolBarDescriptors;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSCalendarUtil;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.WSIdable;
import cz.talretro.vo.WSKodable;

import java.io.IOException;
import java.net.URI;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.apache.commons.lang3.StringUtils;

@ImplicitProduces("text/html")
public class FakturaEvidenceResource<E extends FakturaEvidence> extends DokladEvidenceResource<E>
		implements OdpocetArrayConstants {

	/**
	 * Exchange-rate choices offered in the cash payment form; the form submits getVal(), the
	 * constant's name, and the POST handler compares that string against these constants.
	 */
	public enum TypKurzu {
		FAKTURY("typKurzu.faktury", "Kurz převzatý z faktury"),
		UHRADY("typKurzu.uhrady", "Kurz k datu úhrady"),
		VLASTNI("typKurzu.vlastni", "Vlastní kurz");

		private final String key;
		private final String label;

		private TypKurzu(String key, String label) {
			this.key = key;
			this.label = label;
		}

		public String getLabel() {
			return label;
		}

		public String getKey() {
			return key;
		}

		public String getVal() {
			return name();
		}

	}

	/**
	 * Adds the iCalendar format to the inherited list only while haveData() reports true, so an
	 * evidence without data keeps the plain list.
	 */
	@Override
	public Collection<DataType> getListSupportedFormats() throws WSBusinessException {
		final Collection<DataType> sf = super.getListSupportedFormats();
		if (haveData()) {
			sf.add(DataType.icalendar);
		}
		return sf;
	}

	@Override
	public ToolBarDescriptors getToolBars(final Object instance) throws WSBusinessException {
		// The inherited toolbars are extended here, so the base buttons always come first and the
		// service buttons follow in a fixed order.
		final ToolBarDescriptors toolbars = super.getToolBars(instance);
		// add new service toolbars
		if (getEv().getCanSluzby(getRequestArgs())) {
			// Without a WSIdable instance all four flags stay false, so no service button appears
			// even when services are allowed.
			final boolean haveObj = instance instanceof WSIdable;
			// Each lze* call returns null when nothing prevents the action and a message
			// otherwise; a button is added only for a null result.
			final boolean hotovostniUhrada =
					haveObj && getEv().lzeUhradit((WSIdable) instance, getRequestArgs()) == null;
			final boolean vytvorVazbuZdd =
					haveObj && getEv().lzeVytvoritVazbuZDD((WSIdable) instance, getRequestContext()) == null;
			final boolean zrusVazbuZdd =
					haveObj && getEv().lzeZrusitVazbuZDD((WSIdable) instance, getRequestContext()) == null;
			final boolean odpoctiZalohuZdd =
					haveObj && getEv().lzeOdpocistZalohuOrZdd((WSIdable) instance, getRequestContext()) == null;
			final BundleAccessor ba = getEv().getBundleAccesor(getUserContext().getLangCode());
			if (hotovostniUhrada) {
				toolbars.getList().add(new ToolBarDescriptor("hotovostni-uhrada",
						ba.getActionTitle("hotovostniUhrada"),
						ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, true, null,
						getToolbarUrlPrefix(instance), "/hotovostni-uhrada", false)
						.withIsService(ActionDescriptorIsService.YES));
			}
			if (vytvorVazbuZdd) {
				toolbars.getList().add(new ToolBarDescriptor("vytvor-vazbu-zdd",
						ba.getActionTitle("vytvoritVazbuZDD"),
						ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, true, null,
						getToolbarUrlPrefix(instance), "/vytvor-vazbu-zdd", false)
						.withIsService(ActionDescriptorIsService.YES));
			}
			if (zrusVazbuZdd) {
				toolbars.getList().add(new ToolBarDescriptor("zrus-vazbu-zdd",
						ba.getActionTitle("zrusitVazbuZDD"), ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, true, null,
						getToolbarUrlPrefix(instance), "/zrus-vazbu-zdd", false)
						.withIsService(ActionDescriptorIsService.YES));
			}
			if (odpoctiZalohuZdd) {
				toolbars.getList().add(new ToolBarDescriptor("odpocti-zalohu-zdd",
						ba.getActionTitle("odpocetZalohyOrZdd"),
						ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT, true, null,
						getToolbarUrlPrefix(instance), "/odpocti-zalohu-zdd", false)
						.withIsService(ActionDescriptorIsService.YES));
			}
		}
		return toolbars;
	}

	/**
	 * Serves two views from one URL: with ok=false it shows the payment dialog, and with ok=true
	 * and id set, which the POST handler adds on redirect, it shows the generated cash document.
	 * The query parameter id is distinct from the path parameter id.
	 */
	@GET
	@Path("/{id}/hotovostni-uhrada")
	@Produces({MediaType.TEXT_HTML})
	public Object hotovnostniUhradaGetHtml(
			@QueryParam("ok") final boolean hotovnostniUhradaOk,
			@QueryParam("id") final int vygenerovanyPokladniDoklad,
			@PathParam("id") final String id,
			@Context final Formats formats, @Context final Request request,
			@Context final UriInfo ui, @Context final HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse, @Context final HttpHeaders httpHeaders,
			@Context final HttpParams httpParams) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		final E evidence = getEv();
		evidence.assertSecuritySluzby(getRequestArgs());
		String vygenerovanyPokladniDokladKod = null;
		String vygenerovanyPokladniDokladUrl = null;
		String nelzeUhraditFakturu = null;
		if (hotovnostniUhradaOk) {
			// On the success view the generated document is loaded from the cash movement
			// evidence, so its code and detail URL can be shown.
			final EvidenceResource pokladniPohybResource = EvidenceResourceMapping.REAL
					.getEvidenceForType(companyResource, EvidenceType.POKLADNI_POHYB,
							getSecurityContext(), ui);
			final Object pokladniPohybObj = pokladniPohybResource.getEvidence().getItem(
					getRequestArgs(), vygenerovanyPokladniDoklad, DataType.object,
					new ParametersHolder(new Parameters[0]));
			final WSKodable pokladniPohyb = (WSKodable) pokladniPohybObj;
			vygenerovanyPokladniDokladKod = pokladniPohyb.getKod();
			vygenerovanyPokladniDokladUrl =
					pokladniPohybResource.getDetailURI("" + vygenerovanyPokladniDoklad).toString();
		} else {
			// The payability check only runs on the dialog view; on the success view
			// nelzeUhraditFakturu stays null and the dialog is hidden.
			nelzeUhraditFakturu = evidence.lzeUhradit((WSIdable) instance, getRequestArgs());
		}
		final List<? extends WSIdable> pokladny =
				evidence.pokladnyProHotovostniUhradu((WSIdable) instance, getRequestArgs());
		WSIdable vychoziPokladna = evidence.vychoziPokladnaProHotovostniUhradu(getRequestArgs());
		// A default cash register that is not among those offered for this invoice is dropped, so
		// the form never preselects an option it does not list; the test relies on the equals of
		// the returned objects.
		if (!pokladny.contains(vychoziPokladna)) {
			vychoziPokladna = null;
		}
		final List<? extends WSIdable> typyDokladu =
				evidence.typyDokladuProHotovostniUhradu((WSIdable) instance, getRequestArgs());
		WSIdable vychoziTypDokladu = evidence.vychoziTypDokladuProHotovostniUhradu(getRequestArgs());
		// Same rule as for the cash register: an unlisted default document type leaves no
		// preselection.
		if (!typyDokladu.contains(vychoziTypDokladu)) {
			vychoziTypDokladu = null;
		}
		final Map<String, Object> model = newFmModel();
		final Object it =
				new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse,
						httpHeaders, httpParams, id);
		model.put("it", it);
		// The dialog is shown only when the invoice can be paid and this is not the success view.
		model.put("showDialog", nelzeUhraditFakturu == null && !hotovnostniUhradaOk);
		model.put("nelzeUhraditFakturu", nelzeUhraditFakturu);
		model.put("pokladny", pokladny);
		model.put("vybranaPokladna",
				vychoziPokladna != null ? vychoziPokladna.getId() : null);
		model.put("typyPokladnichPohybu", typyDokladu);
		model.put("vybranyTypPokladnihoPohybu", vychoziTypDokladu != null ? vychoziTypDokladu
				.getId() : null);
		// The amount is prefilled with the remaining unpaid sum, formatted with the request's
		// decimal format so the POST handler can parse it back.
		model.put("vybranaCastka", formats.decimal().format(
				evidence.zbyvaUhradit((WSIdable) instance, getRequestArgs())));
		model.put("typyKurzu", TypKurzu.values());
		// The rate type defaults to the rate taken from the invoice.
		model.put("vybranyTypKurzu", TypKurzu.FAKTURY.name());
		model.put("vybraneDatumUhrady",
				formats.date().format(WSCalendarUtil.getActualCalendar().getTime()));
		model.put("hotovnostniUhradaOk", hotovnostniUhradaOk);
		model.put("vygenerovanyPokladniDokladKod", vygenerovanyPokladniDokladKod);
		model.put("vygenerovanyPokladniDokladUrl", vygenerovanyPokladniDokladUrl);
		return Response
				.ok()
				.entity(
						new Viewable("/evidence/faktura-vydana/hotovostni-uhrada", model)).build();
	}

	/**
	 * Validates the form, performs the cash payment and redirects to the GET view on success. Each
	 * failing check overwrites nelzeUhraditFakturu, so when several checks fail only the last
	 * message is shown.
	 */
	@POST
	@Path("/{id}/hotovostni-uhrada")
	@Produces({MediaType.TEXT_HTML})
	public Object hotovostniUhradaPostHtml(@PathParam("id") final String id,
			@FormParam("pokladna") final int pokladna,
			@FormParam("typPokladnihoPohybu") final int typPokladnihoPohybu,
			@FormParam("castka") final String castkaStr,
			@FormParam("typKurzu") final String typKurzu,
			@FormParam("kurzKoef") final String kurzKoefStr,
			@FormParam("kurzMnozstvi") final String kurzMnozstviStr,
			@FormParam("datumUhrady") final String datumUhradyStr, @Context final Formats formats,
			@Context final Request request, @Context final UriInfo ui,
			@Context final HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse, @Context final HttpHeaders httpHeaders,
			@Context final HttpParams httpParams, @Context final MyUriBuilder myUriBuilder)
			throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		final E evidence = getEv();
		evidence.assertSecuritySluzby(getRequestArgs());
		String nelzeUhraditFakturu = null;
		final BundleAccessor ba = getEv().getBundleAccesor(getUserContext().getLangCode());
		if (pokladna <= 0) {
			nelzeUhraditFakturu =
					ba.getMessage("hotovUhrCastkaNeniBsp", "Není vybrána žádná pokladna.");
		}
		if (typPokladnihoPohybu <= 0) {
			nelzeUhraditFakturu =
					ba.getMessage("hotovUhrNemaTypPoklPoh", "Není vybrán typ pokladního pohybu");
		}
		// castka stays 0 when parsing fails; the parse error message then blocks the payment, so
		// the 0 is never used.
		double castka = 0;
		try {
			castka = parseDouble(formats, castkaStr);
			if (castka < 0) {
				nelzeUhraditFakturu =
						ba.getMessage("hotovUhrCastkaNezaporna", "Zvolená částka nesmí být záporná.");
			}
			final double zbyvaUhradit = evidence.zbyvaUhradit((WSIdable) instance, getRequestArgs());
			// Example: with 1000 left to pay and 1200 entered, the message reports 1000 in the
			// decimal format and the payment is refused.
			if (castka > zbyvaUhradit) {
				nelzeUhraditFakturu =
						ba.getMessage("hotovUhrCastkaVelka",
								"Zvolená částka nesmí být větší než %p.", formats.decimal().format(
										zbyvaUhradit));
			}
		} catch (final AbstractEvidenceResource.LocalizedParseException e) {
			nelzeUhraditFakturu = ba.getMessage("chybnyFormatCastky", "Chybný formát částky");
		}
		// Empty rate fields are not parsed and stay 0, which the custom-rate check below treats as
		// missing.
		double kurzKoef = 0;
		double kurzMnozstvi = 0;
		try {
			if (StringUtils.isNotEmpty(kurzKoefStr)) {
				kurzKoef = parseDouble(formats, kurzKoefStr);
			}
			if (StringUtils.isNotEmpty(kurzMnozstviStr)) {
				kurzMnozstvi = parseDouble(formats, kurzMnozstviStr);
			}
		} catch (final AbstractEvidenceResource.LocalizedParseException e) {
			nelzeUhraditFakturu = ba.getMessage("chybnyFormatCastky", "Chybný formát částky");
		}
		// Example: VLASTNI with kurzKoef "25" and an empty kurzMnozstvi leaves kurzMnozstvi at 0,
		// so the custom rate is rejected.
		if (TypKurzu.VLASTNI.getVal().equals(typKurzu) && (kurzKoef == 0 || kurzMnozstvi == 0)) {
			nelzeUhraditFakturu =
					ba.getMessage("chybnyVlastniKurzChybiKurz",
							"Pokud chctete použít vlastní kurz, musíte zadat vlastní kurz i kurzové množství.");
		}
		// datumUhrady stays null on a parse error, but the error message then prevents
		// hotovostniUhrada from being called with it.
		Calendar datumUhrady = null;
		try {
			final Date datumUhradyDate = formats.date().parse(datumUhradyStr);
			datumUhrady = Calendar.getInstance();
			datumUhrady.setTime(datumUhradyDate);
		} catch (final ParseException e) {
			nelzeUhraditFakturu = ba.getMessage("chybnyFormatDatumu", "Chybný formát data");
		}
		int vygenerovanyPokladniDoklad = -1;
		try {
			// The payment is attempted only when no validation message was set; a business
			// exception from it becomes the shown message.
			if (nelzeUhraditFakturu == null) {
				vygenerovanyPokladniDoklad =
						evidence.hotovostniUhrada((WSIdable) instance, pokladna, typPokladnihoPohybu,
								castka, TypKurzu.UHRADY.getVal().equals(typKurzu), kurzKoef, kurzMnozstvi,
								datumUhrady, getRequestArgs());
			}
		} catch (final WSBusinessException e) {
			nelzeUhraditFakturu = e.getMessage();
		}
		if (nelzeUhraditFakturu != null) {
			// The form is re-rendered with the user's raw strings rather than parsed values, so
			// the entered text survives the error unchanged.
			final Map<String, Object> model = newFmModel();
			final Object it =
					new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse,
							httpHeaders, httpParams, id);
			model.put("it", it);
			model.put("showDialog", true);
			model.put("nelzeUhraditFakturu", nelzeUhraditFakturu);
			model.put("pokladny",
					getEv().pokladnyProHotovostniUhradu((WSIdable) instance, getRequestArgs()));
			model.put("vybranaPokladna", pokladna);
			model.put("typyPokladnichPohybu",
					getEv().typyDokladuProHotovostniUhradu((WSIdable) instance, getRequestArgs()));
			model.put("vybranyTypPokladnihoPohybu", typPokladnihoPohybu);
			model.put("vybranaCastka", castkaStr);
			model.put("kurzKoef", kurzKoefStr);
			model.put("kurzMnozstvi", kurzMnozstviStr);
			model.put("vybranyTypKurzu", typKurzu);
			model.put("typyKurzu", TypKurzu.values());
			model.put("vybraneDatumUhrady", datumUhradyStr);
			return Response
					.ok()
					.entity(
							new Viewable("/evidence/faktura-vydana/hotovostni-uhrada", model)).build();
		} else {
			// Post-redirect-get: ok=true and the generated document id in the query make the GET
			// handler show the success view instead of the dialog.
			final URI uri =
					myUriBuilder.fromPath(
							"/c/{companyId}/{evidenceType}/{id}/hotovostni-uhrada").queryParam("ok",
							true).queryParam("id", vygenerovanyPokladniDoklad).buildFromEncoded(
							companyResource.getCompanyId(), getEvidenceName(), id);
			return Response.seeOther(uri).build();
		}
	}

	/**
	 * Shows the first step of creating a ZDD link, the module choice; selectModul tells the view
	 * which step to render.
	 */
	@GET
	@Path("/{id}/vytvor-vazbu-zdd")
	@Produces({MediaType.TEXT_HTML})
	public Object vytvorVazbuZddGetHtml(@PathParam("id") final String id,
			@Context final Request request, @Context final UriInfo ui,
			@Context final HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse, @Context final HttpHeaders httpHeaders,
			@Context final HttpParams httpParams) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		final E evidence = getEv();
		evidence.assertSecuritySluzby(getRequestArgs());
		final String chyba = evidence.lzeVytvoritVazbuZDD((WSIdable) instance, getRequestContext());
		final Map<String, Object> model = newFmModel();
		final Object it =
				new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse,
						httpHeaders, httpParams, id);
		model.put("it", it);
		model.put("chyba", chyba);
		model.put("selectModul", true);
		return Response.ok().entity(new Viewable("/evidence/faktura-vydana/vytvor-vazbu-zdd", model))
				.build();
	}

	/**
	 * Receives the chosen module and lists the advances ready for a ZDD link together with the
	 * list of the matching evidence.
	 */
	@POST
	@Path("/{id}/vytvor-vazbu-zdd")
	@Produces({MediaType.TEXT_HTML})
	public Object vytvorVazbuZddPostHtml(@PathParam("id") final String id,
			@FormParam("modul") final String modul, @Context final Request request,
			@Context final UriInfo ui, @Context final HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse, @Context final HttpHeaders httpHeaders,
			@Context final HttpParams httpParams) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		final E evidence = getEv();
		evidence.assertSecuritySluzby(getRequestArgs());
		// uhrady starts as an empty set so the view still gets a collection when
		// findZddReadyZalohy throws and chyba is set instead.
		Set<WSIdable> uhrady = new HashSet<WSIdable>();
		String chyba = null;
		try {
			uhrady = evidence.findZddReadyZalohy((WSIdable) instance, modul, getRequestContext());
		} catch (final WSBusinessException exc) {
			chyba = exc.getLocalizedMessage();
		}
		final Map<String, Object> model = newFmModel();
		try {
			final Object it =
					new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse,
							httpHeaders, httpParams, id);
			// Only the exact value "pokladna" selects cash movements; any other value, including a
			// missing one, selects the bank evidence.
			final EvidenceType evType =
					"pokladna".equals(modul) ? EvidenceType.POKLADNI_POHYB : EvidenceType.BANKA;
			final EvidenceResource er =
					(EvidenceResource) EvidenceResourceAccessor.REAL.get(companyResource,
							evType.getPath(), ui, getSecurityContext(), request, httpRequest, httpResponse,
							httpHeaders, httpParams);
			// The list of the chosen evidence is rendered through its own resource with an empty
			// filter; an IOException from it is rethrown as WSBusinessException.
			final Object banPokIt =
					er.list(ui, request, "", httpRequest, httpResponse, httpHeaders,
							httpParams);
			model.put("it", it);
			model.put("banPokIt", banPokIt);
			model.put("chyba", chyba);
			model.put("uhrady", uhrady);
			model.put("id", id);
			return Response.ok()
					.entity(new Viewable("/evidence/faktura-vydana/vytvor-vazbu-zdd", model)).build();
		} catch (final IOException exc) {
			throw new WSBusinessException(exc);
		}
	}

	/**
	 * Creates the ZDD link to the document doklIntId on this GET request, after repeating the lze
	 * check, and shows the resulting link.
	 */
	@GET
	@Path("/{id}/vytvor-vazbu-zdd/{doklIntId}")
	@Produces({MediaType.TEXT_HTML})
	public Object vytvorVazbuZddGetHtml(@PathParam("id") final String id,
			@PathParam("doklIntId") final String doklIntId, @Context final Request request,
			@Context final UriInfo ui, @Context final HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse, @Context final HttpHeaders httpHeaders,
			@Context final HttpParams httpParams) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		final E evidence = getEv();
		evidence.assertSecuritySluzby(getRequestArgs());
		String vygenerovanaVazbaUrl = null;
		String fakeKodVazby = null;
		String chyba = null;
		try {
			chyba = evidence.lzeVytvoritVazbuZDD((WSIdable) instance, getRequestContext());
			if (chyba == null) {
				final Map<String, WSIdable> vazba =
						evidence.vytvorVazbuZDD((WSIdable) instance, doklIntId, getRequestContext());
				final EvidenceResource vazbaMeziDokladyResource =
						EvidenceResourceMapping.REAL.getEvidenceForType(companyResource,
								EvidenceType.VAZBA_MEZI_DOKLADY, getSecurityContext(), ui);
				// The view shows a single link: when the returned map holds more than one entry,
				// the key and URL of the last one iterated remain.
				for (final Map.Entry<String, WSIdable> vaz : vazba.entrySet()) {
					fakeKodVazby = vaz.getKey();
					// The URL addresses the created link inside the link evidence's list by an id
					// filter, for example listURI/(id=42).
					vygenerovanaVazbaUrl =
							String.format("%s/(id=%d)", vazbaMeziDokladyResource.getListURI(), vaz
									.getValue().getId());
				}
			}
		} catch (final WSBusinessException exc) {
			chyba = exc.getLocalizedMessage();
		}
		final Map<String, Object> model = newFmModel();
		final Object it =
				new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse,
						httpHeaders, httpParams, id);
		model.put("it", it);
		model.put("chyba", chyba);
		model.put("vygenerovanaVazbaUrl", vygenerovanaVazbaUrl);
		model.put("fakeKodVazby", fakeKodVazby);
		return Response.ok().entity(new Viewable("/evidence/faktura-vydana/vytvor-vazbu-zdd", model))
				.build();
	}

	/**
	 * Removes the ZDD link on this GET request when the lze check returns null, then shows what
	 * was removed or the reason it was not.
	 */
	@GET
	@Path("/{id}/zrus-vazbu-zdd")
	@Produces({MediaType.TEXT_HTML})
	public Object zrusVazbuZddGetHtml(@PathParam("id") final String id,
			@Context final Request request, @Context final UriInfo ui,
			@Context final HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse, @Context final HttpHeaders httpHeaders,
			@Context final HttpParams httpParams) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		final E evidence = getEv();
		evidence.assertSecuritySluzby(getRequestArgs());
		String chyba = evidence.lzeZrusitVazbuZDD((WSIdable) instance, getRequestContext());
		String smazanaVazba = null;
		try {
			if (chyba == null) {
				smazanaVazba = evidence.zrusVazbuZDD((WSIdable) instance, getRequestContext());
			}
		} catch (final WSBusinessException exc) {
			chyba = exc.getLocalizedMessage();
		}
		final Map<String, Object> model = newFmModel();
		final Object it =
				new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse,
						httpHeaders, httpParams, id);
		model.put("it", it);
		model.put("chyba", chyba);
		model.put("smazanaVazba", smazanaVazba);
		return Response.ok().entity(new Viewable("/evidence/faktura-vydana/zrus-vazbu-zdd", model))
				.build();
	}

	/**
	 * Shows the documents suitable for deduction together with the issued-invoice list; the search
	 * runs only when the lze check passes, otherwise doklady stays null.
	 */
	@GET
	@Path("/{id}/odpocti-zalohu-zdd")
	@Produces({MediaType.TEXT_HTML})
	public Object odpoctiZalohuZddGetHtml(@PathParam("id") final String id,
			@Context final Request request, @Context final UriInfo ui,
			@Context final HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse, @Context final HttpHeaders httpHeaders,
			@Context final HttpParams httpParams) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		final FakturaEvidence ev = (FakturaEvidence) getEv();
		ev.assertSecuritySluzby(getRequestArgs());
		String chyba = ev.lzeOdpocistZalohuOrZdd((WSIdable) instance, getRequestContext());
		List<WSIdable> doklady = null;
		try {
			if (chyba == null) {
				doklady =
						ev.findDokladyVhodneProOdpocetZalohyOrZdd((WSIdable) instance, getRequestContext());
			}
		} catch (final WSBusinessException exc) {
			chyba = exc.getLocalizedMessage();
		}
		try {
			final Map<String, Object> model = newFmModel();
			final Object it =
					new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse,
							httpHeaders, httpParams, id);
			final EvidenceResource er =
					(EvidenceResource) EvidenceResourceAccessor.REAL.get(companyResource,
							EvidenceType.FAKTURA_OUT.getPath(), ui, getSecurityContext(), request, httpRequest,
							httpResponse, httpHeaders, httpParams);
			final Object favIt =
					er.list(ui, request, "", httpRequest, httpResponse, httpHeaders,
							httpParams);
			model.put("it", it);
			model.put("favIt", favIt);
			model.put("chyba", chyba);
			model.put("doklady", doklady);
			model.put("id", id);
			return Response.ok()
					.entity(new Viewable("/evidence/faktura-vydana/odpocti-zalohu-zdd", model)).build();
		} catch (final IOException ex) {
			throw new WSBusinessException(ex);
		}

	}

	/**
	 * Computes the deduction amounts for the chosen document after checking that its id is among
	 * the suitable documents, so a document not offered by the list page gets an error instead of
	 * amounts.
	 */
	@GET
	@Path("/{id}/odpocti-zalohu-zdd/{doklFakId}")
	@Produces({MediaType.TEXT_HTML})
	public Object odpoctiZalohuZddGetHtml(@PathParam("id") final String id,
			@PathParam("doklFakId") final String doklFakId, @Context final Request request,
			@Context final UriInfo ui, @Context final HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse, @Context final HttpHeaders httpHeaders,
			@Context final HttpParams httpParams) throws WSBusinessException {

		final Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		final FakturaEvidence ev = (FakturaEvidence) getEv();
		ev.assertSecuritySluzby(getRequestArgs());
		String chyba = null;
		double[] castky = null;
		try {
			chyba = ev.lzeOdpocistZalohuOrZdd((WSIdable) instance, getRequestContext());
			if (chyba == null) {
				final List<WSIdable> doklady =
						ev.findDokladyVhodneProOdpocetZalohyOrZdd((WSIdable) instance, getRequestContext());
				final boolean ok = containsId(doklady, doklFakId);
				if (ok) {
					castky = ev.getOdpocetCastky((WSIdable) instance, doklFakId, getRequestContext());
				} else {
					chyba = "IllegalState: attempt to \"odpocti-zalohu-zdd\" with not allowed invoice "
							+ doklFakId;
				}
			}
		} catch (final WSBusinessException exc) {
			chyba = exc.getLocalizedMessage();
		}
		final Map<String, Object> model = newFmModel();
		final Object it =
				new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse,
						httpHeaders, httpParams, id);
		model.put("it", it);
		model.put("chyba", chyba);
		// Example: one amount puts castka = castky[0] and castky = null; four amounts put castka =
		// null and castky the whole array, so the view can tell a single sum from a split one.
		if (castky != null) {
			model.put("castka", castky.length == 1 ? castky[0] : null);
			model.put("castky", castky.length != 1 ? castky : null);
		}
		return Response.ok().entity(new Viewable("/evidence/faktura-vydana/odpocti-zalohu-zdd", model))
				.build();
	}

	/**
	 * Linear search of the list for the numeric id; a non-numeric strId makes Integer.parseInt
	 * throw NumberFormatException, which is not caught here and leaves the caller.
	 */
	private boolean containsId(final Collection<WSIdable> list, final String strId) {
		boolean ok = false;
		final int reqId = Integer.parseInt(strId);
		for (final WSIdable idable : list) {
			if (idable.getId() == reqId) {
				ok = true;
				break;
			}
		}
		return ok;
	}

	/**
	 * Creates the deduction from the posted amounts and then redirects to the invoice detail; a
	 * business exception re-renders the deduction view with only the error.
	 */
	@POST
	@Path("/{id}/odpocti-zalohu-zdd/{doklFakId}")
	@Produces({MediaType.TEXT_HTML})
	public Object odpoctiZalohuZddPostHtml(@PathParam("id") final String id,
			@PathParam("doklFakId") final String doklFakId,
			@FormParam("castka") final String castka, @FormParam("osv") final String osv,
			@FormParam("celkSniz") final String celkSniz,
			@FormParam("celkZakl") final String celkZakl,
			@FormParam("celkSniz2") final String celkSniz2, @Context final Request request,
			@Context final UriInfo ui, @Context final HttpServletRequest httpRequest,
			@Context final HttpServletResponse httpResponse, @Context final HttpHeaders httpHeaders,
			@Context final HttpParams httpParams) throws WSBusinessException {
		final Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		final FakturaEvidence ev = (FakturaEvidence) getEv();
		ev.assertSecuritySluzby(getRequestArgs());
		try {
			Double[] castky;
			// A posted castka field means a single amount; otherwise the four split fields are
			// parsed in the fixed order celkZakl, celkSniz, osv, celkSniz2, and this array order
			// is what vytvorOdpocetZalohyOrZdd receives.
			if (castka != null) {
				castky = WSUtils.parseCastky(new String[] {castka});
			} else {
				castky =
						WSUtils.parseCastky(new String[] {celkZakl, celkSniz, osv, celkSniz2});
			}
			ev.vytvorOdpocetZalohyOrZdd((WSIdable) instance, doklFakId, castky, getRequestContext());
		} catch (final WSBusinessException exc) {
			final Map<String, Object> model = newFmModel();
			final Object it =
					new ActionDetail(this, getSecurityContext(), ui, request, httpRequest, httpResponse,
							httpHeaders, httpParams, id);
			model.put("it", it);
			model.put("chyba", exc.getLocalizedMessage());
			return Response.ok()
					.entity(new Viewable("/evidence/faktura-vydana/odpocti-zalohu-zdd", model)).build();
		}
		// The redirect uses the numeric id of the loaded instance rather than the path string, so
		// it always points at the canonical detail URL.
		final URI uri =
				myUriBuilder.fromPath("/c/{companyId}/{evidenceType}/{id}")
						.buildFromEncoded(companyResource.getCompanyId(), getEvidenceName(),
								((WSIdable) instance).getId());
		return Response.seeOther(uri).build();
	}
}
