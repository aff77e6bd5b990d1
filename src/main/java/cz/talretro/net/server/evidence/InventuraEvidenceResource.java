/*
 * Exposes actions on one inventory id: generating documents, refreshing states and inserting
 * items. Item insertion accepts XML or JSON through POST or PUT, and all four entry points end in
 * the XML handler. That handler unmarshals the body into a small parameter object, fills in
 * defaults, calls the evidence and reports the counts through an import result.
 */
package cz.talretro.net.server.evidence;

import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportResultMessage;
import cz.talretro.api.ImportStats;
import cz.talretro.api.InventuraEvidence;
import cz.talretro.api.PolozkyMimoUcetniObdobiException;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;
import cz.talretro.util.WSFromJSON;
import cz.talretro.util.WSXMLLoader;
import cz.talretro.util.WSXMLUncorrectException;

import java.io.InputStream;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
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
import javax.xml.bind.JAXBException;
import javax.xml.bind.annotation.XmlElement;

import org.w3c.dom.Element;

public class InventuraEvidenceResource extends EvidenceResource<InventuraEvidence> {

	@GET
	@Path("/{id}/vygeneruj-doklady")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response vygenerujDoklady(
			@PathParam("id") final String inventuraId,
			@QueryParam("typDoklId") final String typDoklId,
			@Context final Request request)
	throws WSBusinessException {
        // The evidence returns a success message, which is wrapped in a StatusResponse;
        // ImportResultWriter picks XML or JSON from the request instead of leaving the choice to
        // @Produces.
        String successMessage = getEvidence().vygenerujDoklady(inventuraId, typDoklId, getRequestContext());
        final MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);
        return Response.ok().entity(new StatusResponse(true, successMessage)).type(resultType).build();
	}


	@GET
	@Path("/{id}/aktualizuj-stavy")
	@Produces({MediaType.APPLICATION_XML, MediaType.APPLICATION_JSON})
	public Response aktualizujStavy(
			@PathParam("id") final String id,
			@Context final Request request)
	throws WSBusinessException {
		// Success carries no body; any failure surfaces through the declared WSBusinessException.
		getEvidence().aktualizujStavy(id, getRequestContext());
		return Response.ok().build();
	}

	@POST
	@Path("/{id}/vloz-polozky")
	@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
	public Response vlozPolozkyXml(final InputStream data,
			@PathParam("id") final String id,
			@Context final Request request) throws WSBusinessException {
		InventuraActionParams params;
		try {
			// Parsing and unmarshalling errors are both rethrown as WSBusinessException with the
			// original message, so a malformed body never reaches the evidence.
			final Element doc = WSXMLLoader.getDOM(data).getDocumentElement();
			params = WSXMLLoader.unmarshal(doc, InventuraActionParams.class);
		} catch (WSXMLUncorrectException | JAXBException e) {
			throw new WSBusinessException(e.getMessage(), e);
		}

		// The filter is the only required field; a missing element leaves it null and the request
		// is rejected.
		if (params.getFilter() == null) {
			throw new MissingParameterException("filter");
		}

		// A body holding only a filter is therefore sent to the evidence as (filter, false, true).
		if (params.getInitialValueNull() == null) {
			params.setInitialValueNull(false);
		}

		if (params.getFilterByInventoryPeriod() == null) {
			params.setFilterByInventoryPeriod(true);
		}

		final ImportStats stats = new ImportStats();
		final ImportResult result = new ImportResult();

		try {
			// The evidence returns the number of created items, which becomes the created count.
			stats.setCreated(getEvidence().vlozPolozky(
					id,
					params.getFilter(),
					params.getInitialValueNull(),
					params.getFilterByInventoryPeriod(),
					getRequestContext()));
		} catch (PolozkyMimoUcetniObdobiException e) {
			// On PolozkyMimoUcetniObdobiException the getPocetKaret value becomes the failed count
			// and the message becomes an import error; the created count stays unset and the
			// request still completes normally through the inherited buildResponse.
			stats.setFailed(e.getPocetKaret());
			result.getErrors().add(new ImportResultMessage(e.getMessage()));
		}

		return buildResponse(request, result, stats);

	}

	@PUT
	@Path("/{id}/vloz-polozky")
	@Consumes({MediaType.APPLICATION_XML, MediaType.TEXT_XML})
	public Response vlozPolozkyXmlPut(final InputStream data,
			@PathParam("id") final String id,
			@Context final Request request) throws WSBusinessException {
		// PUT reuses the POST handling unchanged, so both verbs share the same defaults and
		// errors.
		return vlozPolozkyXml(data, id, request);
	}

	// JSON variant, converted to XML and handled by the XML version
	@POST
	@Path("/{id}/vloz-polozky")
	@Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
	public Response vlozPolozkyJson(final byte[] data,
			@PathParam("id") final String id,
			@Context final Request request) throws WSBusinessException {
		return vlozPolozkyXml(WSFromJSON.fromJsonToXmlStream(data), id, request);
	}

	// JSON variant, converted to XML and handled by the XML version
	@PUT
	@Path("/{id}/vloz-polozky")
	@Consumes({MediaType.APPLICATION_JSON, "text/javascript"})
	public Response vlozPolozkyJsonPut(final byte[] data,
			@PathParam("id") final String id,
			@Context final Request request) throws WSBusinessException {
		return vlozPolozkyXml(WSFromJSON.fromJsonToXmlStream(data), id, request);
	}

	// DTO class for unmarshalling XML action params
	private static class InventuraActionParams {

		private String filter;
		/**
		 * The flags are boxed so that an element missing from the body stays null and can be told
		 * apart from an explicit false; the handler fills defaults only for null.
		 */
		private Boolean initialValueNull;
		private Boolean filterByInventoryPeriod;

		@XmlElement(name = "filter")
		public String getFilter() {
			return filter;
		}

		public void setFilter(final String filter) {
			this.filter = filter;
		}

		@XmlElement(name = "filterByInventoryPeriod")
		public Boolean getFilterByInventoryPeriod() {
			return filterByInventoryPeriod;
		}

		public void setFilterByInventoryPeriod(final Boolean filterByInventoryPeriod) {
			this.filterByInventoryPeriod = filterByInventoryPeriod;
		}

		@XmlElement(name = "initialValueNull")
		public Boolean getInitialValueNull() {
			return initialValueNull;
		}

		public void setInitialValueNull(final Boolean initialValueNull) {
			this.initialValueNull = initialValueNull;
		}
	}

}
