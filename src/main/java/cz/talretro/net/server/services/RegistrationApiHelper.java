/*
 * Forwards a registration save-step JSON body to an external registration API and relays its
 * status and body back. Each call first checks that the server runs in the cloud and has a
 * registration API URL configured. It then builds the target URL, posts the body with a shared
 * HTTP client and logs failed responses.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.util.WSUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationApiHelper {

    private static final Logger LOG = LoggerFactory.getLogger(RegistrationApiHelper.class);

    /**
     * One client serves every instance; redirects are always followed and the connect timeout
     * comes from LicenseGroupHelper.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(LicenseGroupHelper.CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .build();

    private final ServerConfiguration serverConfig;

    public RegistrationApiHelper(ServerConfiguration serverConfig) {
        this.serverConfig = serverConfig;
    }

    /**
     * The body is streamed straight into the outgoing request, and the response's status and
     * string body are passed back unchanged. IO and interrupt errors from the send propagate to
     * the caller.
     */
    Response callSaveStep(InputStream body, TalreTroPrincipal user) throws IOException, InterruptedException {

        // Runs before any network call, so a missing URL or a non-cloud server ends in a localized
        // business error.
        checkRegistrationApiAvailable();

        HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(prepareSaveStepUrl())
                .timeout(LicenseGroupHelper.REQUEST_TIMEOUT)
                .setHeader("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofInputStream(() -> body));

        final HttpResponse<String> response = CLIENT.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString());
        // Example: 404 logs a warning with the user's name (or null), 500 logs at info, and 200
        // logs nothing.
        if (response.statusCode() == 404) {
            LOG.warn("User {} called save-step with invalid email. \n {}", user != null ? user.getName() : null, response.body());
        }
        else if (response.statusCode() >= 400) {
            LOG.info("Save-step failed with status {}: {}", response.statusCode(), response.body());
        }
        return Response.status(response.statusCode())
                .entity(response.body())
                .build();
    }

    void checkRegistrationApiAvailable() {
        if (!WSUtils.isCloud()) {
            throw new LocalizedBusinessException("serviceOnlyInCloud", "Služba je dostupná pouze v cloudu.");
        }
        if (serverConfig.getFlexiRegistrationsApiUrl() == null) {
            throw new LocalizedBusinessException("registrationApiNotAvailable", "API pro registraci není dostupné.");
        }
    }

    URI prepareSaveStepUrl() {
        // Appends save-step as a path segment, so a base path /api becomes /api/save-step.
        return UriBuilder.fromPath(serverConfig.getFlexiRegistrationsApiUrl())
                .path("save-step")
                .build();
    }
}
