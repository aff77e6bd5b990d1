/*
 * REST endpoints that queue automatic mail sending for the records selected by a filter. The POST
 * methods delegate to the PUT ones, so both verbs behave the same. A request without a filter
 * segment is always rejected. With a filter, the filter is validated and the sendable records are
 * looked up. If any record cannot be sent, a 400 report is returned; otherwise an asynchronous
 * mail event is pushed and 202 is returned. AktualMzdyAsyncEventParameters carries the filter and
 * the one-mail-per-recipient flag from the request into that event.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.AktualMzdyEvidence;
import cz.talretro.api.AsyncEventParameters;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.net.server.CurrentHostAndPort;
import cz.talretro.net.server.events.AsyncEvent;
import cz.talretro.net.server.events.EventContext;
import cz.talretro.net.server.events.EventReason;
import cz.talretro.net.server.events.MailEventLoop;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.vo.WSIdable;

import java.io.IOException;
import java.util.List;

import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @noinspection MethodMayBeStatic
 */
public class AktualMzdyEvidenceResource extends EvidenceResource<AktualMzdyEvidence> {
	private static final Logger LOG = LoggerFactory.getLogger(AktualMzdyEvidenceResource.class);


	@PUT
	@Path("/automaticky-odeslat")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Response automatickyOdeslatBezFiltru(@QueryParam("jeden-mail-prijemci") final boolean jedenMailPrijemci) throws WSBusinessException {
		// The bundle is resolved for the user's language, so the error text is localized, with the
		// Czech string as the fallback.
		final BundleAccessor ba = getEv().getBundleAccesor(getUserContext().getLangCode());

		// This endpoint never succeeds, whatever the query flag is, because a filter is mandatory.
		throw new WSBusinessException(ba.getMessage("mzdyGeneraceZavNeniFiltr", "Není vyplněn filtr pro výběr mezd."));
	}


	@PUT
	@Path("/{filter}/automaticky-odeslat")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Response automatickyOdeslat(@Context final Request request, @PathParam("filter") final String filter, @QueryParam("jeden-mail-prijemci") final boolean jedenMailPrijemci)
			throws WSBusinessException {
		final BundleAccessor ba = getEv().getBundleAccesor(getUserContext().getLangCode());

		// An invalid filter fails with the same message as a missing one.
		if (!getEv().isFiltrValid(filter, getRequestArgs())) {
			throw new WSBusinessException(ba.getMessage("mzdyGeneraceZavNeniFiltr", "Není vyplněn filtr pro výběr mezd."));
		}

		// Any return value is ignored, so this call can only stop the request by throwing.
		getEv().canSendAutoEmail(getRequestArgs());

		// The same parameters object is used for the lookup and later travels inside the
		// AsyncEvent, so both see the same filter and flag.
		final AktualMzdyAsyncEventParameters parameters = new AktualMzdyAsyncEventParameters(filter, jedenMailPrijemci);
		final List<WSIdable> autoSendable = getEv().findAutoSendable(parameters, getRequestArgs());

		// A non-empty result means at least one record cannot be sent, and nothing is queued at
		// all.
		final List<ImportResult> errResults = getEv().getErrorMsgIfNotSendable(autoSendable, getRequestArgs());
		if (!errResults.isEmpty()) {
			final String jsonOrXml;
			try {
				final ImportStats stats = new ImportStats();
				// Only failures are counted; for example, three error results give failed=3 and no
				// other counts.
				stats.setFailed(errResults.size());

				// The report format (JSON or XML) is chosen from the request, so the client gets
				// the format it asked for.
				final MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
				jsonOrXml = ImportResultWriter.createJsonOrXmlResult(false, errResults, stats, resultType);
			} catch (IOException | XMLStreamException e) {
				throw new WSBusinessException(e);
			}

			// The 400 body is the serialized report string, not a StatusResponse.
			return Response.status(Response.Status.BAD_REQUEST).entity(jsonOrXml).build();
		} else {
			// The event context uses the default locale rather than the user's language code,
			// which is used only for the response message.
			final EventContext context = new EventContext(CurrentHostAndPort.get(), getCompanyId(), getUserContext().getUser().getUsername(), LocaleResolver.getDefaultLocale());
			final AsyncEvent event = new AsyncEvent(EvidenceType.MZDA, EventReason.SEND_MAIL, parameters);
			// Sending happens later in the mail loop; this method does not wait, which is why 202
			// Accepted is returned.
			MailEventLoop.get().pushEvent(event, context);

			// The count reported is the size of the list found above, not the number of mails
			// actually sent.
			final String message = ba.getMessage("mzdyOdeslaniOk", "Výplatní pásky pro výběr '%p' byly zařazeny k odeslání. Celkem k odeslání: %p.",
					getEv().localizeFilter(getRequestArgs(), filter), autoSendable.size());
			return Response.status(Response.Status.ACCEPTED).entity(new StatusResponse(true, message)).build();
		}
	}


	@POST
	@Path("/automaticky-odeslat")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Response automatickyOdeslatBezFiltruPost(@QueryParam("jeden-mail-prijemci") final boolean jedenMailPrijemci) throws WSBusinessException {
		return automatickyOdeslatBezFiltru(jedenMailPrijemci);
	}


	@POST
	@Path("/{filter}/automaticky-odeslat")
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MediaType.APPLICATION_JSON, "text/javascript"})
	public Response automatickyOdeslatPost(@Context final Request request, @PathParam("filter") final String filter,
			@QueryParam("jeden-mail-prijemci") final boolean jedenMailPrijemci) throws WSBusinessException {
		return automatickyOdeslat(request, filter, jedenMailPrijemci);
	}


	/**
	 * Immutable holder that carries the request's filter and flag to whatever processes the queued
	 * event.
	 */
	public static class AktualMzdyAsyncEventParameters implements AsyncEventParameters {
		private final String filter;
		private final boolean jedenMailPrijemci;


		/**
		 * Package-private, so only code in this package can build these parameters.
		 */
		AktualMzdyAsyncEventParameters(String filter, boolean jedenMailPrijemci) {
			this.filter = filter;
			this.jedenMailPrijemci = jedenMailPrijemci;
		}


		public String getFilter() {
			return filter;
		}


		public boolean isJedenMailPrijemci() {
			return jedenMailPrijemci;
		}
	}
}
