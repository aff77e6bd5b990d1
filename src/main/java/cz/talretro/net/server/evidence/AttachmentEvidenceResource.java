package cz.talretro.net.server.evidence;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.AttachmentEvidence;
import cz.talretro.api.Evidence;
import cz.talretro.api.FileResult;
import cz.talretro.api.ImportResult;
import cz.talretro.api.ImportStats;
import cz.talretro.api.RequestArgs;
import cz.talretro.net.server.http.MyUriBuilder;
import cz.talretro.net.server.http.MyUriConnegFilter;
import cz.talretro.net.server.services.EvidenceResource;
import cz.talretro.net.server.services.data.PermanentlyMoved;
import cz.talretro.service.WSBusinessException;
import cz.talretro.stapler.export.ImportResultWriter;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.HeaderParam;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Resource for AttachmentEvidence to GET and PUT the attachment content.
 */
@ImplicitProduces({"*/*;qs=100"})
public class AttachmentEvidenceResource extends EvidenceResource<AttachmentEvidence> {
	private static final Logger LOG = LoggerFactory.getLogger(AttachmentEvidenceResource.class);

	// Only exact base types are allowed inline. Parameters are stripped and case is ignored before
	// the lookup.
	private static final Set<String> SAFE_INLINE_CONTENT_TYPES = new HashSet<>(Arrays.asList(
			"application/pdf", "image/png", "image/jpeg", "image/gif", "image/webp"
	));


	public boolean isHasParent() {
		return getEvidence().hasParent();
	}


	// Returns null when there is no parent. The segments are inserted already encoded.
	public String getParentUrl() {
		final AttachmentEvidence evidence = getEvidence();
		if (!evidence.hasParent()) {
			return null;
		}
		return myUriBuilder.fromPath("/c/{companyId}/{evidenceType}/{id}")
		                   .buildFromEncoded(getCompanyId(), evidence.getParentEvidence().getEvidenceType().getPath(), evidence.getParentId())
		                   .toString();
	}


	/**
	 * Return file or URI attached to parent Evidence.
	 */
	@GET
	@Path("/{id}/content")
	@Produces("*/*")
	public Object getAttachmentContent(@PathParam("id") final String id, @QueryParam("inline") final Boolean inline,
			@Context final Request request) throws WSBusinessException {
		// A moved record is returned as a redirect before any content is looked up.
		final Object parent = getInstanceObject(id, request, uriInfo, false);
		if (parent instanceof PermanentlyMoved) {
			return parent;
		}

		final AttachmentEvidence evidence = getEv();
		final String link = evidence.getLink(getRequestArgs(), Long.valueOf(id));
		// A stored link takes precedence over the file and is answered with 303 See Other.
		if (StringUtils.isNotEmpty(link)) {
			try {
				return Response.seeOther(new URI(link)).build();
			} catch (final URISyntaxException exc) {
				// Přesměrování na externí URL selhalo (nevalidní URL) -
				// jako  fallback odpovíme přesměrováním na URL přílohy v DIS.
				final URI uri = createAttachmentUri(evidence, id);
				return Response.seeOther(uri).build();
			}
		} else {
			final FileResult priloha = evidence.getPriloha(getRequestArgs(), Long.valueOf(id));

			// Allow inline display only for known safe content types
			// SVG excluded due to potential XSS (can contain <script>)
			if (Boolean.TRUE.equals(inline) && isSafeForInlineDisplay(priloha.contentType)) {
				priloha.setDispositionType(FileResult.DispositionType.INLINE);
			}

			return Response.ok()
			               .entity(priloha)
			               // Prevent MIME type sniffing to protect against content-type confusion attacks
			               .header("X-Content-Type-Options", "nosniff")
			               // CSP for defense-in-depth if content is viewed directly in browser
			               .header("Content-Security-Policy", "default-src 'none'; sandbox")
			               .build();
		}
	}

	/**
	 * Checks if the content type is safe for inline display in browser.
	 * Only safe types like PDF, PNG, JPEG, GIF are allowed.
	 * SVG is excluded as it can contain malicious scripts.
	 */
	private static boolean isSafeForInlineDisplay(final String contentType) {
		if (StringUtils.isEmpty(contentType)) {
			return false;
		}
		try {
			// For example, "IMAGE/PNG; charset=x" reduces to "image/png" and is allowed.
			final MediaType mediaType = MediaType.valueOf(contentType);
			final String baseType = (mediaType.getType() + "/" + mediaType.getSubtype()).toLowerCase(Locale.ROOT);
			return SAFE_INLINE_CONTENT_TYPES.contains(baseType);
		} catch (final IllegalArgumentException e) {
			// Invalid content type - not safe for inline display
			return false;
		}
	}


	/**
	 * Return thumbnail of the attachment.
	 */
	@GET
	@Path("/{id: ((?!new)|new).+}/thumbnail")
	@Produces("*/*")
	public Object getAttachmentThumbnail(@PathParam("id") final String id, @QueryParam("w") final Integer w,
			@QueryParam("h") final Integer h, @Context final Request request) throws WSBusinessException {
		// The id pattern rejects exactly "new" but still accepts ids that merely start with it.
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("getAttachmentThumbnail(%s, %s, %s, %s)", id, w, h, request));
		}

		final Object parent = getInstanceObject(id, request, uriInfo, false);
		if (parent instanceof PermanentlyMoved) {
			return parent;
		}

		final AttachmentEvidence evidence = getEv();
		FileResult thumbnail = null;
		// The stored preview is tried only when no dimension is given. Otherwise, or when none is
		// stored, a thumbnail is generated with the given (possibly null) dimensions.
		if ((w == null) && (h == null)) {
			LOG.debug("Trying to load stored thumbnail (alias preview)...");
			thumbnail = evidence.getPrilohaPreview(getRequestArgs(), Long.valueOf(id));
		}
		if (thumbnail == null) {
			LOG.debug("Getting thumbnail for specified (default) dimension...");
			thumbnail = evidence.getThumbnail(requestArgs, Long.valueOf(id), w, h);
		}

		// The answer is 404 only when neither source yields a thumbnail.
		if (thumbnail != null) {
			return Response.ok().entity(thumbnail).build();
		} else {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
	}


	/**
	 * Predpoklada, ze je PUT pro nove id! Stream ulozit jako novy Attachment a
	 * vratit id.
	 * 
	 * @param accept
	 *            @HeaderParam("Accept")
	 * @param contentType
	 *            @HeaderParam("Content-Type")
	 * @param fileName
	 *            @PathParam("fileName")
	 * @param temporary
	 *            @QueryParam("temporary")
	 * @param httpRequest
	 *            jinak nelze trivialne dostat stream
	 * @param myUriBuilder
	 *            vytvoreny UriBuilder
	 * @param request
	 *            pro xml/json vystup
	 * @return Created (201) a identifikator v nadpisech a tele.
	 */
	@PUT
	@Path("/new/{fileName}") // Do not use "new" as id specifier!
	@Consumes("*/*")
	public Object putAttachmentContent(@HeaderParam("Accept") final String accept,
			@HeaderParam("Content-Type") final String contentType, @PathParam("fileName") final String fileName, @QueryParam("temporary") final boolean temporary,
			@Context final HttpServletRequest httpRequest, @Context final MyUriBuilder myUriBuilder, @Context final Request request) throws WSBusinessException {
		try {
			final AttachmentEvidence evidence = getEvidence();
			final RequestArgs reqArgs = getRequestArgs();
			final String originalPath = MyUriConnegFilter.getOriginalPath();

			// Suffix cut off from the path belongs back to the file name
			final String removedSuffix = originalPath.endsWith(fileName) ? "" : reqArgs.getUrlSuffix();
			// The Content-Type header wins. Accept is used only when a suffix was cut off;
			// otherwise the type stays null.
			final String cType = contentType != null ? contentType : !removedSuffix.isEmpty() ? accept : null;

			final MediaType resultType = ImportResultWriter.getJsonOrXmlType(request);

			final Long id = evidence.createPriloha(getRequestArgs(), fileName + removedSuffix, cType, httpRequest.getInputStream(), temporary);
			// A temporary attachment always gets the standalone /priloha/{id} address.
			final URI uri = createAttachmentUri(temporary ? null : evidence, Long.toString(id));

			// Compose ImportResult
			final ImportStats stats = new ImportStats();
			stats.setCreated(1);
			final List<ImportResult> results = new ArrayList<>();
			final ImportResult result = new ImportResult();
			// The id is narrowed to int for ImportResult.
			result.setId(id.intValue());
			// The ref carries the output format's subtype, for example /c/x/priloha/42.json.
			result.setRef(uri.getPath() + "." + resultType.getSubtype());
			results.add(result);

			final String jsonOrXml = ImportResultWriter.createJsonOrXmlResult(true, results, stats, resultType);
			return Response.created(uri).entity(jsonOrXml).type(resultType).build();
		} catch (final WSBusinessException e) {
			throw e;
		} catch (final Exception e) {
			throw new RuntimeException(e);
		}
	}


	// A null evidence, or one without a parent, gives the company-level /priloha/{id} address.
	private URI createAttachmentUri(final AttachmentEvidence evidence, final String id) {
		final Evidence<?> parentEv = evidence == null ? null : evidence.getParentEvidence();
		final URI uri;
		if (parentEv == null) {
			uri = myUriBuilder.fromPath("/c/{companyId}/priloha/{id}")
			                  .buildFromEncoded(companyResource.getCompanyId(), id);
		} else {
			uri = myUriBuilder.fromPath("/c/{companyId}/{parentEvidence}/{parentId}/prilohy/{id}")
			                  .buildFromEncoded(companyResource.getCompanyId(), parentEv.getEvidenceType().getPath(), evidence.getParentId(), id);
		}
		return uri;
	}
}
