/*
 * Generates JMHZ output and serves a browser viewer for it. The root GET checks the year and
 * month, folds the query parameters into a JmhzRequest and returns the evidence's file result. The
 * viewer page is a classpath HTML template with the configured viewer URL and the request's CSRF
 * token substituted in. A companion endpoint streams stored viewer data by key, and each endpoint
 * first obtains the evidence through getEv.
 */
package cz.talretro.net.server.evidence;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.api.FileResult;
import cz.talretro.api.JmhzEvidence;
import cz.talretro.api.JmhzRequest;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.CsrfToken;
import cz.talretro.net.server.http.error.MissingParameterException;
import cz.talretro.net.server.services.VirtualEvidenceResource;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSStringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.lang3.StringUtils;

public class JmhzEvidenceResource extends VirtualEvidenceResource<JmhzEvidence> {

	private static final String MEDIA_TYPE_ZIP = "application/zip";
	private static final String VIEWER_TEMPLATE_RESOURCE = "jmhz-viewer-template.html";
	private static final String CSRF_TOKEN_PLACEHOLDER = "@@CSRF_TOKEN@@";
	private static final String VIEWER_URL_PLACEHOLDER = "@@JMHZ_VIEWER_URL@@";
	/**
	 * Accepts one to sixty-four ASCII letters, digits or hyphens; any other token is dropped
	 * before it is written into the page.
	 */
	private static final Pattern CSRF_TOKEN_PATTERN = Pattern.compile("[A-Za-z0-9-]{1,64}");

	@GET
	@Produces({MediaType.APPLICATION_XML, MediaType.TEXT_XML, MEDIA_TYPE_ZIP})
	public Object generateXml(
			@QueryParam("rok") final Integer rok,
			@QueryParam("mesic") final Integer mesic,
			@QueryParam("typPodani") final String typPodani,
			@QueryParam("pracPomRadne") final String pracPomRadne,
			@QueryParam("pracPomOpravne") final String pracPomOpravne,
			@QueryParam("pracPomStorno") final String pracPomStorno,
			@QueryParam("hlavPodaniId") final Integer hlavPodaniId,
			@QueryParam("skipValidations") @DefaultValue("false") final boolean skipValidations,
			@QueryParam("skipSpChecks") @DefaultValue("false") final boolean skipSpChecks,
			@QueryParam("skipXsd") @DefaultValue("false") final boolean skipXsd,
			@QueryParam("ulozit") @DefaultValue("false") final boolean ulozit
	)
			throws WSBusinessException {
		assertNotNull(rok, "rok");
		assertNotNull(mesic, "mesic");
		// The three pracPom lists arrive as comma-separated strings and are split by parseTokens;
		// the skip and ulozit flags default to false through @DefaultValue.
		final JmhzRequest req = JmhzRequest.builder()
				.rok(rok).mesic(mesic).typPodani(typPodani)
				.pracPomRadne(parseTokens(pracPomRadne))
				.pracPomOpravne(parseTokens(pracPomOpravne))
				.pracPomStorno(parseTokens(pracPomStorno))
				.hlavPodaniId(hlavPodaniId)
				.skipValidations(skipValidations).skipSpChecks(skipSpChecks)
				.skipXsd(skipXsd).ulozit(ulozit)
				.build();
		final FileResult result = getEv().generateJmhzXml(req, getRequestContext());
		return Response.ok().entity(result).build();
	}

	@GET
	@Path("prohlizec")
	@Produces(MediaType.TEXT_HTML)
	public Response generateViewer(@Context final HttpServletRequest request, @Context final HttpServletResponse response)
			throws WSBusinessException {
		// Fail fast if the JMHZ evidence is not available; do not leak referrer.
		getEv();
		// The viewer URL comes from the main ServerConfiguration component, and CsrfToken.get
		// receives both the request and the response.
		final ServerConfiguration serverConfiguration = FlexiContainer.getMainComponent(ServerConfiguration.class);
		final String html = renderViewerHtml(loadViewerHtml(), serverConfiguration.getJmhzViewerUrl(),
				CsrfToken.get(request, response));
		// Referrer-Policy no-referrer stops the browser from sending this page's address when the
		// viewer loads resources or navigates away.
		return Response.ok(html, MediaType.TEXT_HTML_TYPE)
				.header("Referrer-Policy", "no-referrer")
				.build();
	}

	private static String safeCsrfToken(final String token) {
		// A null or non-matching token becomes an empty string, so the placeholder is still
		// removed from the template.
		return token != null && CSRF_TOKEN_PATTERN.matcher(token).matches() ? token : "";
	}

	private static String renderViewerHtml(final String template, final String viewerUrl, final String csrfToken) {
		// Every occurrence of each placeholder is replaced. The URL is HTML-escaped, while the
		// token needs no escaping because the pattern admits only characters with no HTML meaning.
		return template.replace(VIEWER_URL_PLACEHOLDER, WSStringUtils.escapeHtml(viewerUrl))
				.replace(CSRF_TOKEN_PLACEHOLDER, safeCsrfToken(csrfToken));
	}

	@GET
	@Path("prohlizec/data")
	public Response downloadViewerData(@QueryParam("id") final String storageKey) throws WSBusinessException {
		if (StringUtils.isBlank(storageKey)) {
			throw new MissingParameterException("id");
		}
		final FileResult result = getEv().downloadViewerData(getRequestContext(), storageKey);
		if (result == null) {
			// A null result is answered as a 404 through Jersey's NotFoundException.
			throw new NotFoundException();
		}
		// The copy runs lazily when the container writes the response, and try-with-resources
		// closes the source afterwards, even if writing fails.
		final StreamingOutput body = os -> {
			try (InputStream in = result.data) {
				in.transferTo(os);
			}
		};
		// The content type comes from the stored file result instead of a fixed @Produces.
		return Response.ok(body).header(HttpHeaders.CONTENT_TYPE, result.contentType).build();
	}

	// Šablona se načítá při každém volání.
	private String loadViewerHtml() throws WSBusinessException {
		// The relative resource name resolves against this class's package. A null stream is
		// turned into an IOException, so both failure paths end in the same localized
		// WSBusinessException.
		try (InputStream is = JmhzEvidenceResource.class.getResourceAsStream(VIEWER_TEMPLATE_RESOURCE)) {
			if (is == null) {
				throw new IOException("Template resource not found: " + VIEWER_TEMPLATE_RESOURCE);
			}
			return new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (final IOException e) {
			throw new WSBusinessException(getBundleAccessor()
					.getMessage("mzdyJmhzViewerSablonaNenalezena", "Nepodařilo se načíst šablonu prohlížeče JMHZ."), e);
		}
	}

	private static List<String> parseTokens(final String csv) {
		if (StringUtils.isBlank(csv)) {
			return Collections.emptyList();
		}
		// For example " a, ,b ," yields [a, b], because parts are trimmed and empty ones dropped;
		// blank or null input gives an empty list.
		return Arrays.stream(csv.split(","))
				.map(String::trim)
				.filter(Predicate.not(String::isEmpty))
				.collect(Collectors.toList());
	}
}
