/*
 * On a user login, posts the user's profile as JSON to the admin tool's contact-updated endpoint,
 * with the license id as a query parameter. syncUserLogin first checks for a cloud deployment with
 * a configured Intercom API URL and a license with an id. dispatch then sends the request
 * asynchronously, and logOutcome logs only failures. buildPayload reuses IntercomHelper's date,
 * seconds and accessible-company helpers. The package-private constructor and the overridable
 * isCloud and getLicense allow another HttpClient or license source to be substituted.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.util.WSStringUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.License;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Notifies the admin tool about a user login. Fire-and-forget — errors are
 * logged, never thrown back to the caller.
 */
public class IntercomUserSync {

    private static final Logger LOG = LoggerFactory.getLogger(IntercomUserSync.class);

    private static final String CONTACT_UPDATED_OPERATION = "contact-updated";

    /**
     * Uses LicenseGroupHelper's connect timeout, and keeps HttpClient's default of not following
     * redirects.
     */
    private static final HttpClient DEFAULT_HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(LicenseGroupHelper.CONNECT_TIMEOUT)
            .build();

    private final ServerConfiguration serverConfig;
    private final CentralServerDatabase csDatabase;
    private final HttpClient httpClient;

    public IntercomUserSync(final ServerConfiguration serverConfig,
            final CentralServerDatabase csDatabase) {
        this(serverConfig, csDatabase, DEFAULT_HTTP_CLIENT);
    }

    IntercomUserSync(final ServerConfiguration serverConfig, final CentralServerDatabase csDatabase,
            final HttpClient httpClient) {
        this.serverConfig = serverConfig;
        this.csDatabase = csDatabase;
        this.httpClient = httpClient;
    }

    /**
     * True when the requested session id differs from the issued one.
     */
    public static boolean isNewSession(AuthSessionId issued, AuthSessionId requested) {
        // Objects.equals treats two null ids as the same session, and one null against a non-null
        // id as a new session.
        return !Objects.equals(issued, requested);
    }

    public void syncUserLogin(final UserInfo user, final String language) {
        // Everything runs inside the try, so errors from the license lookup, payload building or
        // request building are logged rather than thrown to the caller.
        try {
            if (!isEnabled()) {
                return;
            }
            final License license = getLicense(user);
            // Nothing is sent without a license or when the license id is blank, because the id is
            // required in the query.
            if (license == null || StringUtils.isBlank(license.getId())) {
                return;
            }
            dispatch(user, license.getId(), language);
        } catch (Exception e) {
            LOG.warn("Failed to dispatch Intercom user sync for user '{}'", user.getUsername(), e);
        }
    }

    boolean isEnabled() {
        // Sync needs both a cloud deployment and a configured Intercom API URL.
        return isCloud() && serverConfig.getFlexiIntercomApiUrl() != null;
    }

    boolean isCloud() {
        return Cloud.isCloud();
    }

    License getLicense(final UserInfo user) throws VerificatorException {
        return CsLicenseHelper.instance(user.getLicenseGroup()).getApplicationLicense();
    }

    private void dispatch(final UserInfo user, final String licenseId, final String language) throws JSONException {
        // The target is <Intercom API URL>/contact-updated?licenseId=<id>. The payload is built
        // before anything is sent, so a JSON or database error appears here and syncUserLogin
        // catches it.
        URI uri = UriBuilder.fromPath(serverConfig.getFlexiIntercomApiUrl())
                .path(CONTACT_UPDATED_OPERATION)
                .queryParam("licenseId", licenseId)
                .build();
        HttpRequest.Builder builder = HttpRequest.newBuilder()
                .uri(uri)
                .timeout(LicenseGroupHelper.REQUEST_TIMEOUT)
                .header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(
                        buildPayload(user, language).toString(), StandardCharsets.UTF_8));

        // sendAsync returns at once and the future is not kept; the callback runs later, after the
        // response or error arrives, and only logs.
        httpClient.sendAsync(builder.build(), HttpResponse.BodyHandlers.ofString())
                .whenComplete((response, error) -> logOutcome(licenseId, user.getUsername(), response, error));
    }

    /** Builds the JSON payload POSTed to the admin tool's {@code contact-updated} endpoint. */
    JSONObject buildPayload(final UserInfo user, final String language) throws JSONException {
        final JSONObject payload = new JSONObject();
        putIfNotNull(payload, "username", user.getUsername());
        putIfNotNull(payload, "name", user.getFullName());
        putIfNotNull(payload, "email", user.getEmail());
        putIfNotNull(payload, "userType", user.getUserType() != null ? user.getUserType().name() : null);
        putIfNotNull(payload, "createdAt", IntercomHelper.formatDate(user.getCreateDt()));
        // lastLogin is always the current time in epoch seconds, because this runs at login.
        payload.put("lastLogin", IntercomHelper.toSeconds(new Date()));
        putIfNotNull(payload, "language", language);

        // Accessible companies go out as a JSON array, unlike the comma-joined string in the JWT,
        // and are left out when empty.
        final List<String> accessibleCompanies = IntercomHelper.findAccessibleCompanies(csDatabase, user);
        if (!accessibleCompanies.isEmpty()) {
            payload.put("accessibleCompanies", accessibleCompanies);
        }

        payload.put("integrationVersion", IntercomHelper.INTERCOM_INTEGRATION_VERSION);
        payload.put("source", "gui");
        return payload;
    }

    private static void logOutcome(final String licenseId, final String username,
            final HttpResponse<String> response, final Throwable error) {
        if (error != null) {
            LOG.warn("Intercom user sync call failed (license {}, user {}): {}",
                    licenseId, username, error.toString());
        } else if (response.statusCode() >= 300) {
            LOG.warn("Intercom user sync returned status {} (license {}, user {}): {}",
                    response.statusCode(), licenseId, username, WSStringUtils.abbreviate(response.body(), 500));
        }
    }

    private static void putIfNotNull(final JSONObject json, final String key, final Object value)
            throws JSONException {
        if (value != null) {
            json.put(key, value);
        }
    }
}
