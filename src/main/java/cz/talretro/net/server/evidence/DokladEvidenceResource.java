/*
 * Extends the generic evidence REST resource with endpoints for documents: extra toolbar buttons
 * for links and sums, an HTML dialog and an XML/JSON API for emailing a document, sending to EET
 * either directly or through event loops, a PNG QR code, and recalculation of realizovatelnost.
 * Handlers for one document first resolve it with getInstanceObject and, in most cases, return a
 * PermanentlyMoved result unchanged. They then hand the work to the evidence object from getEv()
 * together with getRequestArgs(). Most POST endpoints simply call their PUT counterpart. The
 * asynchronous endpoints queue AsyncEvents with an EventContext and answer 202 Accepted without
 * waiting for the sending.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;
import com.sun.jersey.api.view.Viewable;

import cz.talretro.api.ActionDescriptorIsService;
import cz.talretro.api.ActionMakesSense;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.DataType;
import cz.talretro.api.DokladEvidence;
import cz.talretro.api.Evidence;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.SimpleValue;
import cz.talretro.api.SumaceEvidence;
import cz.talretro.net.server.CurrentHostAndPort;
import cz.talretro.net.server.action.ActionDetail;
import cz.talretro.net.server.events.AsyncEvent;
import cz.talretro.net.server.events.EventContext;
import cz.talretro.net.server.events.EventReason;
import cz.talretro.net.server.events.MailEventLoop;
import cz.talretro.net.server.events.MainEventLoop;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.net.server.services.data.ToolBarDescriptor;
import cz.talretro.net.server.services.data.ToolBarDescriptors;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.mail.MailException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.util.WSStreamUtil;
import cz.talretro.vo.WSIdable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Specializace resourcu pro doklady.
 */
@ImplicitProduces(MediaType.TEXT_HTML)
public class DokladEvidenceResource<E extends DokladEvidence> extends EvidenceResource<E> {

	private static final Logger LOG = LoggerFactory
			.getLogger(DokladEvidenceResource.class);

	/**
	 * Shared by the PUT and POST recalculation endpoints, so both verbs are served at the same
	 * sub-path.
	 */
	public static final String PREPOCITAT_REALIZOVATELNOST_PATH = "/prepocitat-realizovatelnost";

	@Override
	public ToolBarDescriptors getToolBars(Object instance)
			throws WSBusinessException {
		// Starts from the toolbars the superclass builds and only appends to its list, so
		// inherited buttons keep their order ahead of the ones added here.
		ToolBarDescriptors toolbars = super.getToolBars(instance);
		// Action titles come from the bundle for the current user's language, so button labels
		// follow the user and not the server locale.
		BundleAccessor ba = getEv().getBundleAccesor(
				getUserContext().getLangCode());
		// The "vazby" button is added only when the evidence allows it for the current request
		// arguments. It is usable only with an instance and outside edit mode.
		if (getEvidence().getCanVazby(getRequestArgs())) {
			toolbars.getList().add(
					new ToolBarDescriptor("vazby",
							ba.getActionTitle("vazbyDoklad"),
							ActionMakesSense.ONLY_WITH_INSTANCE_AND_NOT_IN_EDIT,
							true, null, getToolbarUrlPrefix(instance), "/vazby",
							false).withIsService(
							ActionDescriptorIsService.ON_MOBILE));
		}

		// The sums button needs two things: the evidence must implement SumaceEvidence and must
		// allow sums for these request arguments. Without the instanceof check the cast on the
		// next line would fail for other evidences.
		if (getEvidence() instanceof SumaceEvidence
				&& (((SumaceEvidence) getEvidence()).getCanSumace(getRequestArgs()))) {
			boolean hasQuery = false;
			String possibleQuery = "";
			// The raw (still encoded) query of the current URL is carried over, so the sums cover
			// the same filtered list. For example, a request ending in "?limit=10" gives the link
			// "/$sum?limit=10" and hasQuery true. With no query the link is just "/$sum".
			String queryInCurrentUrl = uriInfo.getRequestUri().getRawQuery();
			if (queryInCurrentUrl != null) {
				// stejny dotaz jaky je aktualni url
				possibleQuery = "?" + queryInCurrentUrl;
				hasQuery = true;
			}

			toolbars.getList().add(
					new ToolBarDescriptor(
							"sumace",
							ba.getActionTitle("sumyDoklad"),
							ActionMakesSense.ONLY_WITHOUT_INSTANCE_AND_NOT_IN_CREATE,
							true, null, getToolbarUrlPrefix(instance), "/$sum"
									+ possibleQuery, false)
							.withUrlHasQuery(hasQuery)
							.withExtraCssClass("flexibee-sums-icon")
							.withIsService(
									ActionDescriptorIsService.ON_MOBILE));
		}
		return toolbars;
	}
	
	@Override
    public Collection<DataType> getListSupportedFormats() throws WSBusinessException {
		// Appends rss to the collection returned by getSupportedFormats and returns that same
		// collection, so list views offer one format more than the base set.
		Collection<DataType> type = getSupportedFormats();
		type.add(DataType.rss);
		return type;
	}

	/** akce vratit viewable html dialogu odeslani dokladu */
	@GET
	@Path("/{id}/odeslani-dokladu")
	@Produces(MediaType.TEXT_HTML)
	public Object odeslaniDokladuGetHtml(@QueryParam("ok") boolean odeslaniDokladuOk,
			@PathParam("id") String id,
			@Context Request request,
			@Context UriInfo ui,
			@Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders,
			@Context HttpParams httpParams
			) throws WSBusinessException {
		// Shows the send dialog for one document. Every default it displays is worked out by the
		// evidence from the resolved document and the request arguments.
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		E evidence = getEv();
		String vychoziEmailFirmy = evidence.vychoziEmailFirmy((WSIdable) instance, getRequestArgs());
		List<SimpleValue> kontakty = evidence.emailyKontaktu((WSIdable) instance, getRequestArgs());
		String vychoziKontakt = evidence.vychoziKontakt((WSIdable) instance, getRequestArgs());
		String emailSobe = evidence.emailUzivatele(getRequestArgs());
		
		// Exactly one of the firm, contact-person and other-address options starts checked, picked
		// in priority order. The "self" option is independent and is checked whenever the user has
		// an email. Example: contacts present, no default contact, firm email set gives
		// firmaChecked. Contacts present with a default contact gives kontaktniOsobaChecked.
		// Nothing known gives dalsiChecked.
		boolean firmaChecked = false, kontaktniOsobaChecked = false, dalsiChecked = false, sobeChecked = emailSobe != null;
		if (kontakty != null && vychoziKontakt != null) {
			kontaktniOsobaChecked = true;
		} else if (vychoziEmailFirmy != null) {
			firmaChecked = true;
		} else if (kontakty != null) {
			kontaktniOsobaChecked = true;
		} else {
			dalsiChecked = true;
		}
		
		Map<String, Object> model = newFmModel();
		// The template reads the action context from the "it" key. The remaining keys prefill the
		// form fields and checkboxes.
		Object it = new ActionDetail<>(this, getSecurityContext(), ui, request, httpRequest, httpResponse, httpHeaders, httpParams, id);
		model.put("it", it);
		model.put("vybranyEmailFirmy", vychoziEmailFirmy);
		model.put("kontakty", kontakty);
		model.put("vybranyKontakt", vychoziKontakt);
		model.put("vybranyEmailSobe", emailSobe);
		model.put("vybranyPredmet", evidence.vychoziPredmet((WSIdable) instance, getRequestArgs()));
		model.put("vybranyObsah", evidence.vychoziObsah((WSIdable) instance, getRequestArgs()));
		model.put("firmaChecked", firmaChecked);
		model.put("kontaktniOsobaChecked", kontaktniOsobaChecked);
		model.put("dalsiChecked", dalsiChecked);
		model.put("sobeChecked", sobeChecked);
		model.put("pdfFileName", evidence.nazevPrilohyPdf((WSIdable) instance, getRequestArgs()));
		model.put("dalsiPrilohy", evidence.getOdesilatelnePrilohy((WSIdable) instance, getRequestArgs()));
		model.put("isdocxFileName", evidence.nazevPrilohyIsdocx((WSIdable) instance, getRequestArgs()));
		// True only when the browser was redirected here after a successful POST, which lets the
		// template show a confirmation.
		model.put("odeslaniDokladuOk", odeslaniDokladuOk);
		
		// The same faktura-vydana template is rendered whatever the concrete document evidence is.
		return Response.ok().entity(new Viewable("/evidence/faktura-vydana/odeslani-dokladu", model)).build();
	}
	
	/** akce odeslani dokladu z html dialogu */
	@POST
	@Path("/{id}/odeslani-dokladu")
	@Produces(MediaType.TEXT_HTML)
	public Object odeslaniDokladuPostHtml(@PathParam("id") String id, 
			@FormParam("firmaEmail") String firmaEmail,
			@FormParam("kontaktniOsobaEmail") String kontaktniOsobaId,
			@FormParam("dalsiEmail") String dalsiEmail,
			@FormParam("sobeEmail") String sobeEmail,
			@FormParam("predmet") String predmet,
			@FormParam("obsah") String obsah,
			@FormParam("firmaCheck") boolean firmaChecked,
			@FormParam("kontaktniOsobaCheck") boolean kontaktniOsobaChecked,
			@FormParam("dalsiCheck") boolean dalsiChecked,
			@FormParam("sobeCheck") boolean sobeChecked,
			@Context Request request,
			@Context UriInfo ui,
			@Context HttpServletRequest httpRequest,
			@Context HttpServletResponse httpResponse,
			@Context HttpHeaders httpHeaders,
			@Context HttpParams httpParams
			) throws WSBusinessException {
		// Handles the dialog submit. Recipients are built only from the options whose checkbox was
		// ticked, so a typed address with its box unticked is ignored.
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		E evidence = getEv();
		List<String> recipients = new ArrayList<String>();
		List<String> ccRecipients = new ArrayList<String>();
		
		if (firmaChecked) {
			recipients.add(firmaEmail);
		}
		if (kontaktniOsobaChecked) {
			// The form sends the contact's identifier, not an address. emailKontaktu turns it into
			// the address for this document.
			recipients.add(evidence.emailKontaktu(kontaktniOsobaId, (WSIdable) instance, getRequestArgs()));
		}
		if (dalsiChecked) {
			recipients.add(dalsiEmail);
		}
		if (sobeChecked) {
			// Sending to oneself is only ever a copy. It never counts as a main recipient.
			ccRecipients.add(sobeEmail);
		}
		
		// Raised before any send attempt when no main recipient was chosen. This includes the case
		// where only "self" was ticked, because that fills only the copy list.
		if (recipients.isEmpty()) {
			throw new MailException(evidence.getBundleAccesor(getUserContext().getLangCode()).getMessage("recipientIsMissing", "Musí být uveden alespoň jeden adresát."));
		}
		
		try {
			evidence.sendEmail((WSIdable) instance, recipients, ccRecipients, predmet, obsah, null, null, getRequestArgs());
		} catch (WSBusinessException e) {
			Map<String, Object> model = newFmModel();
			Object it = new ActionDetail<>(this, getSecurityContext(), ui, request, httpRequest, httpResponse, httpHeaders, httpParams, id);
			model.put("it", it);
			model.put("vybranyEmailFirmy", firmaChecked ? firmaEmail : evidence.vychoziEmailFirmy((WSIdable) instance, getRequestArgs()));
			model.put("kontakty", evidence.emailyKontaktu((WSIdable) instance, getRequestArgs()));
			model.put("vybranyKontakt", kontaktniOsobaChecked ? kontaktniOsobaId : evidence.vychoziKontakt((WSIdable) instance, getRequestArgs()));
			model.put("vybranyEmailSobe", sobeChecked ? sobeEmail : evidence.emailUzivatele(getRequestArgs()));
			model.put("vybranyDalsiEmail", dalsiEmail);
			model.put("vybranyPredmet", predmet);
			model.put("vybranyObsah", obsah);
			model.put("firmaChecked", firmaChecked);
			model.put("kontaktniOsobaChecked", kontaktniOsobaChecked);
			model.put("dalsiChecked", dalsiChecked);
			model.put("sobeChecked", sobeChecked);
			model.put("pdfFileName", evidence.nazevPrilohyPdf((WSIdable) instance, getRequestArgs()));
			model.put("isdocxFileName", evidence.nazevPrilohyIsdocx((WSIdable) instance, getRequestArgs()));
			
			// The template shows this message as the reason the send failed.
			model.put("odeslaniDokladuNeuspesne", e.getMessage());
			
			return Response.ok().entity(new Viewable("/evidence/faktura-vydana/odeslani-dokladu", model)).build();
		}
		
		// Success answers 303 See Other to the GET dialog with ok=true, so reloading the result
		// page repeats the GET and does not resend the email. buildFromEncoded inserts the
		// company, evidence name and id as already-encoded path segments.
		URI uri = myUriBuilder.fromPath("/c/{companyId}/{evidenceType}/{id}/odeslani-dokladu").queryParam("ok", true).buildFromEncoded(companyResource.getCompanyId(), getEvidenceName(), id);
		return Response.seeOther(uri).build();
    }	
	
	/** odeslani dokladu emailem - PUT */
	@PUT
	@Path("/{id}/odeslani-dokladu")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Object odeslaniDokladu(@PathParam("id") String id, 
			@QueryParam("to") Set<String> to,
			@QueryParam("cc") Set<String> cc,
			@QueryParam("subject") String predmet,
			@QueryParam("sablona") String sablona,
			@QueryParam("report-lang") String reportLang,
			InputStream body,
			@Context Request request) throws WSBusinessException {
		// API variant: recipients come from repeated "to" and "cc" query parameters, and the email
		// body is the raw request body.
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		E evidence = getEv();
		// "to" and "cc" arrive as sets, so a duplicate address is passed on only once.
		List<String> recipients = new ArrayList<String>(to);
		
		List<String> ccRecipients = new ArrayList<String>(cc);		
		// An empty "to" fails before the body is read, so no stream is consumed for a request that
		// cannot be sent.
		if (recipients.isEmpty()) {
			throw new MailException(evidence.getBundleAccesor(getUserContext().getLangCode()).getMessage("recipientIsMissing", "Musí být uveden alespoň jeden adresát."));
		}
		String obsah = null;
		try {
			// The whole body is read into memory and decoded as UTF-8 to form the message text. An
			// IOException is rethrown wrapped as a business exception.
			byte[] bodyBytes = WSStreamUtil.readWholeStream(body);
			obsah = new String(bodyBytes, "utf-8");
		} catch (IOException e) {
			throw new WSBusinessException(e);
		}
		// The template (sablona) and report language are passed through as given, whereas the HTML
		// dialog passes null for both. The response is 200 with an empty entity.
		evidence.sendEmail((WSIdable) instance, recipients, ccRecipients, predmet, obsah, sablona, reportLang, getRequestArgs());
		return Response.ok().build();
	}	

	/** odeslani dokladu emailem - POST */
	@POST
	@Path("/{id}/odeslani-dokladu")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Object odeslaniDokladuPost(@PathParam("id") String id, 
			@QueryParam("to") Set<String> to,
			@QueryParam("cc") Set<String> cc,
			@QueryParam("subject") String predmet,
			@QueryParam("sablona") String sablona,
			@QueryParam("report-lang") String reportLang,
			InputStream body,
			@Context Request request) throws WSBusinessException {
		return odeslaniDokladu(id, to, cc, predmet, sablona, reportLang, body, request);
	}

	/** odesliAutomaticky ne-odeslaných dokladů - PUT */
	@PUT
	@Path("/automaticky-odeslat-neodeslane")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Response automatickyOdeslatNeodeslane() throws WSBusinessException {
		// Only queues work. The 202 it returns means events were created, not that any email went
		// out.
		LOG.debug("Creating events for unsent invoices started.");

		// Without an SMTP configuration the request ends with 400 and a plain-text message, before
		// any document is looked up.
		if (this.getEv().getSmtpConf(this.getRequestArgs()) == null) {
			return Response.status(Status.BAD_REQUEST).entity("SMTP server is not configured.").build();
		}

		@SuppressWarnings("unchecked")
		E ev = (E) getEv();

		// Only issued invoices (FAKTURA_OUT) are supported. Every other evidence type gets 400,
		// with the supported path in the message.
		if (ev.getEvidenceType()!=EvidenceType.FAKTURA_OUT) {
			return Response.status(Status.BAD_REQUEST).entity("Only '" + EvidenceType.FAKTURA_OUT.getPath() + "' supported").build();
		}

		List<WSIdable> faktury = ev.findAutoSendable(getRequestArgs());

		// A null or empty result creates no context and queues nothing, yet the response is still
		// 202.
		if (faktury != null && !faktury.isEmpty()) {
			EventContext context = new EventContext(
					CurrentHostAndPort.get(),
					getCompanyId(),
					getUserContext().getUser().getUsername(),
					LocaleResolver.getDefaultLocale());

			for (WSIdable faktura : faktury) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Creating event for invoice: " + faktura.getId() + ", " + String.valueOf(faktura));
				}

				// Each invoice becomes one UPDATED event on the mail event loop. The shared
				// context carries host, company, user name and default locale so the later
				// processing runs for the same company and user.
				AsyncEvent event = new cz.talretro.net.server.events.AsyncEvent(EvidenceType.FAKTURA_OUT, faktura.getId(), EventReason.UPDATED);

				MailEventLoop.get().pushEvent(event, context);
			}
		}

		LOG.debug("Creating events for unsent invoices finished.");

		return Response.status(Status.ACCEPTED).build();
	}

	/** Odeslat doklad do EET */
	@PUT
	@Path("/{id}/odeslat-eet")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Object odeslatEet(@PathParam("id") String id, 	@Context Request request) throws WSBusinessException {
		// The EET check runs first, then the evidence type is limited to sales receipts, cash
		// movements and issued invoices. An unsupported type is refused with 400 before the
		// document is resolved.
		checkEetEnabled();

		EvidenceType[] supported={EvidenceType.PRODEJKA, EvidenceType.POKLADNI_POHYB, EvidenceType.FAKTURA_OUT};
		if (!Arrays.asList(supported).contains(getEv().getEvidenceType()))
		return Response.status(Status.BAD_REQUEST).entity("Only '" + EvidenceType.PRODEJKA + ", " + EvidenceType.POKLADNI_POHYB + ", " + EvidenceType.FAKTURA_OUT + "' supported").build();

		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		DokladEvidence ev = getEv();

		// Sending happens synchronously. The result is serialized as JSON or XML according to the
		// request, and the same payload is returned with 200 on success or 500 on failure.
		Evidence.ImportResultWrapper result = ev.sendEet((WSIdable) instance, getRequestArgs(), ImportResultWriter.getJsonOrXmlType(request));
		if (result.isSuccess()) {
			return Response.status(Status.OK).entity(result.getXmlOrJson()).type(result.getContentType()).build();
		} else {
			return Response.status(Status.INTERNAL_SERVER_ERROR).entity(result.getXmlOrJson()).type(result.getContentType()).build();
		}
	}

	/** Odeslat doklad do EET */
	@POST
	@Path("/{id}/odeslat-eet")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Object odeslatEetPost(@PathParam("id") String id, 	@Context Request request) throws WSBusinessException {
		return odeslatEet(id, request);
	}

	/** Doklad odeslat do EET automaticky (tj. asynchronně) */
	@PUT
	@Path("/{id}/automaticky-odeslat-eet")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Response automatickyOdeslatEet(@PathParam("id") String id, @Context Request request) throws WSBusinessException {
		// Single-document asynchronous EET: after the same enablement and type checks as the
		// synchronous variant, the document is only queued and the call answers 202.
		checkEetEnabled();

		@SuppressWarnings("unchecked")
		E ev = (E) getEv();

		EvidenceType[] supported={EvidenceType.PRODEJKA, EvidenceType.POKLADNI_POHYB, EvidenceType.FAKTURA_OUT};
		if (!Arrays.asList(supported).contains(ev.getEvidenceType())) {
			return Response.status(Status.BAD_REQUEST).entity("Only '" + EvidenceType.PRODEJKA + ", " + EvidenceType.POKLADNI_POHYB + ", " + EvidenceType.FAKTURA_OUT + "' supported").build();
	}

		EventContext context = new EventContext(
				CurrentHostAndPort.get(),
				getCompanyId(),
				getUserContext().getUser().getUsername(),
				LocaleResolver.getDefaultLocale());

		// The document is resolved only to obtain its id for the event. The event itself carries
		// the evidence type and that id, not the object.
		WSIdable d = (WSIdable) getInstanceObject(id, request, uriInfo, false);
		if (LOG.isDebugEnabled()) {
			LOG.debug("Creating event for payment: " + d.getId() + ", " + String.valueOf(d));
		}

		// EET events use reason UPDATED_EET and go to the main event loop, unlike email auto-send,
		// which uses the mail loop.
		cz.talretro.net.server.events.AsyncEvent event = new cz.talretro.net.server.events.AsyncEvent(ev.getEvidenceType(), d.getId(), EventReason.UPDATED_EET);

		MainEventLoop.get().pushEvent(event, context);

		return Response.status(Status.ACCEPTED).build();
	}

	/** Neodeslané doklady odeslat do EET automaticky (tj. asynchronně) - PUT */
	@PUT
	@Path("/automaticky-odeslat-neodeslane-eet")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Response automatickyOdeslatNeodeslaneEet() throws WSBusinessException {
		checkEetEnabled();

		@SuppressWarnings("unchecked")
		E ev = (E) getEv();

		EvidenceType[] supported={EvidenceType.PRODEJKA, EvidenceType.POKLADNI_POHYB, EvidenceType.FAKTURA_OUT};
		if (!Arrays.asList(supported).contains(ev.getEvidenceType())) {
			return Response.status(Status.BAD_REQUEST).entity("Only '" + EvidenceType.PRODEJKA + ", " + EvidenceType.POKLADNI_POHYB + ", " + EvidenceType.FAKTURA_OUT + "' supported").build();
	}

		// Bulk asynchronous EET: the evidence chooses which documents are still to be sent, and
		// each one is queued as a separate UPDATED_EET event.
		List<WSIdable> doklady = ev.findEetAutoSendable(getRequestArgs());

		// Nothing is queued when the list is null or empty, yet the response is still 202.
		if (doklady != null && !doklady.isEmpty()) {
			EventContext context = new EventContext(
					CurrentHostAndPort.get(),
					getCompanyId(),
					getUserContext().getUser().getUsername(),
					LocaleResolver.getDefaultLocale());

			for (WSIdable d : doklady) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("Creating event for payment: " + d.getId() + ", " + String.valueOf(d));
				}

				cz.talretro.net.server.events.AsyncEvent event = new cz.talretro.net.server.events.AsyncEvent(ev.getEvidenceType(), d.getId(), EventReason.UPDATED_EET);

				MainEventLoop.get().pushEvent(event, context);
			}
		}

		LOG.debug("Creating events for unsent documents (EET) finished.");

		return Response.status(Status.ACCEPTED).build();
	}

	/** odesliAutomaticky ne-odeslaných dokladů - POST */
	@POST
	@Path("/automaticky-odeslat-neodeslane")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Response automatickyOdeslatNeodeslanePost() throws WSBusinessException {
		// Same handler as the PUT variant, including the SMTP and invoice-type checks.
		return automatickyOdeslatNeodeslane();
	}

	/** Rest resource pro QR kod */
	@Path("/{id}/qrcode")
	@Produces("image/png")
	@GET
	public Object qrCode(
			@PathParam("id") String id,
			@Context Request request,
			@QueryParam("size") int size,
			@QueryParam("mode") String mode
	) throws Exception {
		Object instance = getInstanceObject(id, request, uriInfo, false);
		if (instance instanceof PermanentlyMoved) {
			return instance;
		}
		DokladEvidence ev = getEv();
		// A missing size arrives as 0 and becomes 200. The value is then capped at 1500. For
		// example, -5 gives 200, 800 stays 800, and 4000 gives 1500.
		if (size <= 0) {
			size = 200;
		}
		if (size > 1500) {
			size = 1500;
		}
		// The PNG is written completely into memory and sent as one byte array, so a failed render
		// produces no partial image.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Only mode "total", in any letter case, turns on the flag passed to getDokladQRCode. Any
		// other value, or none, passes false.
		String url = ev.getDokladQRCode((WSIdable) instance, getRequestArgs(), "total".equalsIgnoreCase(mode));
		ev.generateQRImage(url, size, out);

		return Response.ok().type("image/png").entity(out.toByteArray()).build();
	}

	/**
	 * PUT metoda přepočítávající realizovatelnost dokladů.
	 *
	 * @param dryRun přepnutí dry-run režimu přepočtu (defaultně vypnuto)
	 */
	@PUT
	@Path(PREPOCITAT_REALIZOVATELNOST_PATH)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript" })
	public Object prepocitatRealizovatelnost(@QueryParam("dry-run") boolean dryRun)
		throws WSBusinessException {
		((DokladEvidence) getEvidence()).prepocitatRealizovatelnost(getRequestArgs(), dryRun);
		// Reached only after the recalculation returns. With dry-run absent the flag is false and
		// a real recalculation runs, and any business exception propagates instead of this status.
		return Response.ok().entity(new StatusResponse()).build();
	}

	/** POST metoda přepočítávající realizovatelnost dokladů */
	@POST
	@Path(PREPOCITAT_REALIZOVATELNOST_PATH)
	@Produces({ MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript" })
	public Object prepocitatRealizovatelnostPost(@QueryParam("dry-run") boolean dryRun)
		throws WSBusinessException {
		// Shares the PUT implementation, including the dry-run flag.
		return prepocitatRealizovatelnost(dryRun);
	}

}
