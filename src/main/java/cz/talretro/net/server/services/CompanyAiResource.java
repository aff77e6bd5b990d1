package cz.talretro.net.server.services;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.error.AiServerNotConfiguredException;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.services.data.StatusResponse;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.license.License;

import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

/**
 * Company-scoped resource for the AI Server bridge.
 *
 * <p>Exposes {@code <companyUrl>/ai/execute}. The request body is
 * {@code {action, payload}}; this resource adds the caller context
 * (licenseId from the current company's license, userId from the principal,
 * isAdmin from the permissions, and the request language) and delegates to
 * {@link AiServerHelper}, which forwards to the AI Server. This endpoint only
 * forwards, it never executes the user action itself.</p>
 */
public class CompanyAiResource {

    /**
     * Strict reader: {@code FAIL_ON_TRAILING_TOKENS} rejects a body that has
     * extra trailing content after the document. Malformed input is caught and
     * converted to a {@code 400 aiInvalidRequest}.
     */
    private static final ObjectMapper MAPPER =
            new ObjectMapper().enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

    private final AbstractCompanyResource companyResource;
    private final SecurityContext securityContext;
    private final AiServerHelper aiServerHelper;

    public CompanyAiResource(AbstractCompanyResource companyResource, SecurityContext securityContext) {
        this.companyResource = companyResource;
        this.securityContext = securityContext;
        // The AI server URL and token are read once, when this instance is built. Later
        // configuration changes only reach new instances.
        final ServerConfiguration serverConfig =
                FlexiContainer.getMainComponent(ServerConfiguration.class);
        this.aiServerHelper = new AiServerHelper(
                serverConfig.getAiServerUrl(), serverConfig.getAiServerServiceToken());
    }

    /**
     * Package-private ctor that takes the {@link AiServerHelper} directly
     * instead of building it from the server configuration.
     */
    CompanyAiResource(AbstractCompanyResource companyResource,
                      SecurityContext securityContext,
                      AiServerHelper aiServerHelper) {
        this.companyResource = companyResource;
        this.securityContext = securityContext;
        this.aiServerHelper = aiServerHelper;
    }

    /**
     * Forward an AI-mode action request to the configured AI Server.
     *
     * <p>A successful upstream response is passed through with its status and
     * body; anything else is reported with the upstream status and an error
     * {@link StatusResponse} body.</p>
     */
    @POST
    @Path("/execute")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response execute(String requestBody) throws WSBusinessException {
        // This check runs before the body is parsed, so an unconfigured AI server is reported as
        // such even when the body is also malformed.
        requireAiServerConfigured();
        JsonNode in = parseAiRequest(requestBody);
        // parseAiRequest has already ensured "action" is a text node, so get() cannot return null
        // here. A missing "payload" gives null, and that null is forwarded as is.
        String action = in.get("action").asText();
        JsonNode payload = in.get("payload");

        // Caller context is derived from this server: userId/isAdmin come from
        // the principal, licenseId from the current company.
        final TalreTroPrincipal user = currentUser();
        final String userId = user.getName();
        final boolean isAdmin = user.getPermissions().isAdmin();

        final String language = LocaleResolver.getLocale(companyResource.getHttpHeaders()).getLanguage();
        // The license comes from the current company's group and never from the request body. A
        // VerificatorException while reading it becomes a WSBusinessException.
        final String licenseId = resolveLicense().getId();
        final AiServerHelper.AiExecuteResult result =
                aiServerHelper.execute(action, licenseId, userId, isAdmin, language, payload);
        // Both branches reuse the upstream HTTP status. Only the body shape differs.
        if (!result.isSuccess()) {
            return aiServerErrorResponse(result.getUpstreamStatus(), result.getUpstreamBody());
        }
        // A successful upstream body is passed through unchanged and labelled as JSON.
        return Response.status(result.getUpstreamStatus())
                .entity(result.getUpstreamBody()).type(MediaType.APPLICATION_JSON).build();
    }

    private void requireAiServerConfigured() {
        if (!aiServerHelper.isConfigured()) {
            throw new AiServerNotConfiguredException();
        }
    }

    /**
     * Strictly parse the {@code {action, payload}} body. Malformed JSON, a
     * JSON {@code null} root, or a missing/non-string {@code action} are all
     * the same client mistake and surface as a single {@code aiInvalidRequest}
     * (HTTP 400). FAIL_ON_TRAILING_TOKENS also rejects trailing garbage after
     * a valid document.
     */
    private static JsonNode parseAiRequest(String requestBody) {
        if (requestBody != null) {
            try {
                final JsonNode in = MAPPER.readTree(requestBody);
                // path() returns a missing node instead of null for an absent field, and
                // isTextual() rejects numbers, objects and JSON null. The in != null test covers a
                // null root from readTree.
                if (in != null && in.path("action").isTextual()) {
                    return in;
                }
            } catch (JsonProcessingException e) {
                // fall through to the single 400 below
            }
        }
        // Every rejected body, including a null one, ends at this single 400.
        throw new LocalizedBusinessException(Response.Status.BAD_REQUEST,
                "aiInvalidRequest", "Neplatný požadavek na AI funkci.");
    }

    /** Message bundle for the request locale (by accept-language). */
    BundleAccessor messageBundle() {
        // The bundle uses the same request locale whose language is sent upstream.
        return CompanyManager.instance().getBundleAccessorUcto(
                LocaleResolver.getLocale(companyResource.getHttpHeaders()));
    }

    private TalreTroPrincipal currentUser() {
        return (TalreTroPrincipal) securityContext.getUserPrincipal();
    }

    private License resolveLicense() throws WSBusinessException {
        return licenseOfGroup(companyResource.getCompanyIdCsSkupina());
    }

    License licenseOfGroup(OpaqueId idCsSkupina) throws WSBusinessException {
        try {
            return CsLicenseHelper.instance(idCsSkupina).getApplicationLicense();
        } catch (VerificatorException e) {
            throw new WSBusinessException(e);
        }
    }

    /**
     * Upstream call failed — respond with the upstream status and a
     * {@link StatusResponse} carrying the bundle's {@code aiServerError}
     * message and the upstream body.
     */
    private Response aiServerErrorResponse(int upstreamStatus, String upstreamBody) {
        final String message = messageBundle().getMessage(
                "aiServerError", "Chyba při komunikaci s AI serverem.");
        // The success flag is false, and the raw upstream body is carried next to the localized
        // message.
        return Response.status(upstreamStatus)
                .entity(new StatusResponse(null, false, message, upstreamBody))
                .build();
    }
}
