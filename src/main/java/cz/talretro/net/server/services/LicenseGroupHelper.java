/*
 * Proxies license-management operations for one group to an external license HTTP API and applies
 * the signed licenses it returns. The callLicenseApi overloads check availability and permission,
 * build a URL from the configured API base, an optional license id, the operation and the
 * non-empty params, and send it through this instance's HttpClient. A write by a known user that
 * is not a dry run and gets 200 triggers a second "sign" call. changeLicense then validates the
 * signed license, stores it in the central database, refreshes cached license state and trims
 * named users. The group, configuration, database and login manager are fixed at construction.
 */
package cz.talretro.net.server.services;

import com.sun.jersey.api.NotFoundException;

import cz.talretro.AppConstants;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.ServerBundleAccessorImpl;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.LicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.LocalInstallationNotEnabledInLicenseException;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.License;
import cz.talretro.vo.license.LicenseData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseGroupHelper {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseGroupHelper.class);
    /**
     * Applied when the client is built; it bounds only how long connection setup may take.
     */
    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    /**
     * Set on each request; it bounds the wait for the whole response.
     */
    public static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);
    private final ServerConfiguration serverConfig;
    private final cz.talretro.vo.GroupInfo group;
    private final CentralServerDatabase csDatabase;
    private final UserLoginManager userLoginManager;

    /**
     * isWrite decides two things in callLicenseApi: whether the user name is sent, and whether a
     * 200 answer leads to re-signing and applying the license.
     */
    enum HttpMethod {
        GET,
        POST,
        PUT;

        public boolean isWrite() {
            return this == POST || this == PUT;
        }

    }

    public LicenseGroupHelper(ServerConfiguration serverConfig, GroupInfo group, CentralServerDatabase csDatabase, UserLoginManager userLoginManager) {
        this.serverConfig = serverConfig;
        this.group = group;
        this.csDatabase = csDatabase;
        this.userLoginManager = userLoginManager;
    }

    /**
     * Built once per helper and reused by every call. It follows every redirect the API issues.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .build();

    /**
     * Checks run in this order: the API URL must be configured, the server must be in cloud mode,
     * and only then license-management permission is checked. A null user skips the permission
     * check.
     */
    void checkLicenseMgmtAvailable(TalreTroPrincipal user) {
        if (serverConfig.getFlexiLicensesApiUrl() == null) {
            throw new LocalizedBusinessException("licenseManagementApiNotAvailable",
                    "API pro správu licencí není dostupné.");
        }
        if (!WSUtils.isCloud()) {
            throw new LocalizedBusinessException("serviceOnlyInCloud", "Služba je dostupná pouze v cloudu.");
        }
        if (user != null) {
            GroupsResource.checkLicenseMgmt(user);
        }
    }

    Response callLicenseApi(SecurityContext securityContext, HttpMethod method, String operation) throws IOException, InterruptedException, WSBusinessException {
        // Passes a fresh mutable map because the full overload writes dryRun, and possibly user,
        // into params.
        return callLicenseApi(securityContext, method, operation, null, (InputStream) null, new HashMap<>());
    }

    Response callLicenseApi(SecurityContext securityContext, HttpMethod method, String operation, Boolean dryRun) throws IOException, InterruptedException, WSBusinessException {
        return callLicenseApi(securityContext, method, operation, dryRun, (InputStream) null, WSUtils.WSMap.of());
    }

    Response callLicenseApi(SecurityContext securityContext, HttpMethod method, String operation, boolean dryRun, Map<String, Object> params) throws IOException, InterruptedException, WSBusinessException {
        return callLicenseApi(securityContext, method, operation, dryRun, (InputStream) null, params);
    }

    Response callLicenseApi(SecurityContext securityContext, HttpMethod method, String operation, Boolean dryRun, InputStream is, Map<String, Object> params) throws IOException, InterruptedException, WSBusinessException {
        // The license id is read before the call and captured, so the sign step re-signs this
        // group's current license whatever the response body says.
        final String licenseId = getCurrentLicenseId();

        return callLicenseApi(securityContext, method, operation, dryRun, is, params, response -> licenseId);
    }

    /**
     * Flow: availability check, one API call, then an optional sign-and-apply step. The returned
     * Response carries either the API's status and body or a bare 200 after the license was
     * applied.
     */
    Response callLicenseApi(SecurityContext securityContext, HttpMethod method, String operation, Boolean dryRun, InputStream is, Map<String, Object> params, Function<HttpResponse<String>, String> signLicenseGetter) throws IOException, InterruptedException, WSBusinessException {
        TalreTroPrincipal user = securityContext == null ? null : (TalreTroPrincipal) securityContext.getUserPrincipal();
        checkLicenseMgmtAvailable(user);

        // dryRun is always written, even when null; prepareLicenseApiUrl drops null values, so a
        // null dryRun is not sent at all.
        params.put("dryRun", dryRun);
        if (user != null && method.isWrite()) {
            params.put("user", user.getName());
        }
        HttpResponse<String> response = callLicenseApi0(method, operation, is, params);

        // Example: a PUT by a logged-in user with dryRun false or null that gets 200 sets
        // updateLicense; a GET, a dry run or a missing user leaves the API response untouched.
        boolean updateLicense = user != null && method.isWrite() && !Boolean.TRUE.equals(dryRun) && response.statusCode() == 200;
        // The getter runs only when updating, so getters that parse the body never see error
        // responses.
        final String licenseIdToSign = !updateLicense ? null : signLicenseGetter.apply(response);

        if (updateLicense && licenseIdToSign != null) {
            response = callSignLicense(licenseIdToSign, user);
            // If signing fails, the sign response is what the caller gets, not the original
            // successful response.
            if (response.statusCode() == 200) {
                changeLicense(response.body().getBytes(StandardCharsets.UTF_8), user);
                // After the license is applied the API body is discarded and an empty 200 is
                // returned.
                return Response.ok().build();
            }
        }
        return httpResponseToResponse(response);
    }

    /**
     * Copies only the status code and body text; the API's headers are not passed on.
     */
    private static Response httpResponseToResponse(HttpResponse<String> response) {
        return Response.status(response.statusCode()).entity(response.body()).build();
    }

    HttpResponse<String> callLicenseApi0(HttpMethod method, String operation, InputStream is, Map<String, Object> params) throws IOException, InterruptedException {
        return callLicenseApi0(getCurrentLicenseId(), method, operation, is, params);
    }

    /**
     * A null license id gives a URL of base plus operation only. There is no availability check
     * and no signing here.
     */
    Response callGlobalLicenseApi(HttpMethod method, String operation, Map<String, Object> params) throws IOException, InterruptedException {
        HttpResponse<String> response = callLicenseApi0(null, method, operation, null, params);
        return httpResponseToResponse(response);
    }

    private HttpResponse<String> callLicenseApi0(String licenseId, HttpMethod method, String operation, InputStream is, Map<String, Object> params) throws IOException, InterruptedException {
        URI apiUrl = prepareLicenseApiUrl(licenseId, operation, params);

        // Without a stream, noBody is used even for POST or PUT. Content-Type is set only when a
        // body exists.
        final HttpRequest.BodyPublisher bodyPublisher = is != null ? HttpRequest.BodyPublishers.ofInputStream(() -> is) : HttpRequest.BodyPublishers.noBody();
        final HttpRequest.Builder requestBuilder = HttpRequest.newBuilder()
                .uri(apiUrl)
                .timeout(REQUEST_TIMEOUT)
                .method(method.name(), bodyPublisher);
        if (is != null) {
            requestBuilder.setHeader("Content-Type", "application/json");
        }
        // Blocks until the response arrives or REQUEST_TIMEOUT expires. Non-2xx statuses come back
        // as normal responses, so callers must inspect statusCode.
        return client.send(requestBuilder.build(), HttpResponse.BodyHandlers.ofString());
    }

    private String getCurrentLicenseId() throws VerificatorException {
        // Uses the application license of this helper's group, not of the calling user's group.
        License license = CsLicenseHelper.instance(group.getId()).getApplicationLicense();
        return license.getId();
    }

    /**
     * Example: base B, licenseId L1, operation add-user and params {count=2, dryRun=null, user=""}
     * give B/L1/add-user?count=2. Null values and values whose text is empty are skipped, while
     * false is kept as "false".
     */
    private URI prepareLicenseApiUrl(String licenseId, String operation, Map<String, Object> params) {
        final UriBuilder uriBuilder = UriBuilder.fromPath(serverConfig.getFlexiLicensesApiUrl());
        if (licenseId != null) {
            uriBuilder.path(licenseId);
        }
        uriBuilder.path(operation);

        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null && WSStringUtils.isNotEmpty(param.getValue().toString())) {
                uriBuilder.queryParam(param.getKey(), param.getValue());
            }
        }
        return uriBuilder.build();
    }

    void changeLicense(byte[] licenseDataBytes, TalreTroPrincipal user) throws WSBusinessException {
        changeLicense(licenseDataBytes, user, group.getId());
    }

    void changeLicense(byte[] licenseDataBytes, TalreTroPrincipal user, OpaqueId groupId) throws WSBusinessException {
        final LicenseHelper.LicenseFileContent content = LicenseHelper.getLicenseFileContent(new ByteArrayInputStream(licenseDataBytes));
        // Any content other than a license, such as another file type detected by LicenseHelper,
        // is rejected with that content's message before anything is stored.
        if (content != LicenseHelper.LicenseFileContent.LICENSE) {
            throw new LocalizedBusinessException(content.getMessageKey(), content.getDefaultMessage());
        }

        final CsLicenseHelper licHelper;
        final License newLicense;
        try {
            licHelper = CsLicenseHelper.instance(groupId);
            newLicense = licHelper.getLogicalVoLicense(new ByteArrayInputStream(licenseDataBytes));
        } catch (LicenseHelper.LicenseInvalidStructureException e) {
            throw new WSBusinessException(e);
        }

        // Only off-cloud: the parsed license is installed into the helper and must grant
        // on-premises-server before it is persisted. In cloud mode this check is skipped.
        if (!WSUtils.isCloud()) {
            licHelper.setLicense(newLicense);
            if (!licHelper.hasFeature("on-premises-server")) {
                final String msg = ((new ServerBundleAccessorImpl(AppConstants.getDefaultLang()).getMessage("licenceNotOnPremisesServer",
                        "Vaše licence nepovoluje provoz na vlastním serveru. Pro změnu licence, prosíme, kontaktuje obchodní oddělení.")));
                throw new LocalInstallationNotEnabledInLicenseException(msg);
            }
        }

        // The raw signed bytes are stored, not the parsed object.
        LicenseData licenseData = new LicenseData();
        licenseData.setLicense(licenseDataBytes);
        csDatabase.changeLicense(licenseData, groupId);

        // Marks the group's cached license stale before warranty info is refreshed, so both
        // reflect the new license.
        CsLicenseHelper.needRefresh(groupId);
        csDatabase.refreshWarrantyInfo();

        // Server-authenticated callers exclude the most recently active admin from named-user
        // limiting; all other callers exclude themselves, so the acting user keeps access.
        final String excludedUser = user.isServerAuth() ? csDatabase.getRecentlyActiveAdmin(groupId) : user.getName();
        userLoginManager.limitNamedUsers(groupId, excludedUser);
    }

    /**
     * Requests a sublicense under the default group's license through the id-less URL, so no
     * automatic signing follows. The same value is sent as both ic and ico. user.getName()
     * requires a non-null user, even though checkLicenseMgmtAvailable accepts null.
     */
    HttpResponse<String> callCreateSublicense(String name, String variant, String email, Integer userCount, String ic, boolean isDryRun, TalreTroPrincipal user) throws IOException, InterruptedException {
        checkLicenseMgmtAvailable(user);

        final License license = CsLicenseHelper.loadGroupLicense(csDatabase.getDefaultGroup());
        final WSUtils.WSMap<String, Object> params = WSUtils.WSMap.of("companyName", name)
                .and("parentLicenseId", license.getId())
                .and("variant", variant)
                .and("email", email)
                .and("users", userCount)
                .and("ic", ic)
                .and("ico", ic)
                .and("user", user.getName())
                .and("dryRun", isDryRun);

        return callLicenseApi0(null, LicenseGroupHelper.HttpMethod.POST, "new", null, params);
    }

    Response callUpdateSublicense(SecurityContext securityContext, String name, String variant, String email, String ic) throws IOException, InterruptedException, WSBusinessException {
        final WSUtils.WSMap<String, Object> params = WSUtils.WSMap.of("companyName", name)
                .and("variant", variant)
                .and("email", email)
                .and("ico", ic);

        // Unlike the default getter, the license to sign is the licenseId from the API's JSON
        // reply, that is, the edited sublicense rather than this group's license.
        final Function<HttpResponse<String>, String> getter = response -> WSUtils.eatCheckExp(() -> new JSONObject(response.body()).getString("licenseId"));
        return callLicenseApi(securityContext, LicenseGroupHelper.HttpMethod.PUT, "edit-sublicense", false, null, params, getter);
    }

    HttpResponse<String> callSignLicense(String licenseId, TalreTroPrincipal user) throws IOException, InterruptedException {
        final WSUtils.WSMap<String, Object> params = WSUtils.WSMap.of();
        // A null user simply omits the user query parameter.
        if (user != null) {
            params.put("user", user.getName());
        }
        return callLicenseApi0(licenseId, HttpMethod.POST, "sign", null, params);
    }

    Response callAddUser(SecurityContext securityContext, boolean dryRun, int count) throws WSBusinessException, IOException, InterruptedException {
        // count goes as a query parameter. Non-dry runs by a logged-in user then have the group
        // license re-signed and applied.
        return callLicenseApi(securityContext, HttpMethod.POST, "add-user", dryRun, WSUtils.WSMap.of("count", count));
    }

    public void addUserToLicenseIfNeeded(final SecurityContext securityContext, final UserInfo editedUser) throws WSBusinessException, IOException, InterruptedException {
        OpaqueId licenseGroup = editedUser.getLicenseGroup();
        final int namedUsersCount = csDatabase.getNamedUsersCount(NamedUserType.NORMAL, licenseGroup, null);
        final License license = CsLicenseHelper.loadGroupLicense(licenseGroup);
        // Example: 5 normal named users and a license allowing 5 gives 5+1-5 = 1 seat to add; with
        // 7 allowed the result is -1 and nothing is called.
        final int numToAdd = namedUsersCount + 1 - license.getNamedUsers();
        if (numToAdd > 0) {
            LOG.info("Adding {} users to group {}", numToAdd, licenseGroup);
            final Response addUserResponse = callAddUser(securityContext, false, numToAdd);
            // Any non-200 counts as failure, including a failed sign step after a successful add.
            if (addUserResponse.getStatus() != 200) {
                throw new LocalizedBusinessException("cannotAddAccess", "Nepodařilo se přidat přístup do licence.");
            }
        }
    }

    /**
     * Static check used without a helper instance; it tests cloud mode through Cloud rather than
     * WSUtils and checks no permissions.
     */
    public static boolean isLicenseApiAvailable(ServerConfiguration serverConfig) {
        return Cloud.isCloud() && serverConfig.getFlexiLicensesApiUrl() != null;
    }

    /**
     * Only the default group may order. The payload is
     * {"users":[{"licenseId","count"}...],"companies":n}. Groups whose license fails verification
     * are logged and left out of both the payload and the later signing.
     */
    Response callOrderAccountOffice(SecurityContext securityContext, boolean dryRun) throws JSONException, IOException, InterruptedException {
        TalreTroPrincipal user = securityContext == null ? null : (TalreTroPrincipal) securityContext.getUserPrincipal();
        GroupsResource.checkLicenceGroupFeature(user);

        if (!group.isDefault()) {
            throw new NotFoundException("Available only for default group");
        }

        final int companiesNum = csDatabase.findDatabaseInfos(false, null, true, null).size();
        final Map<OpaqueId, Integer> namedUsersCountByGroup = csDatabase.getNamedUsersCountByGroup(NamedUserType.NORMAL);

        final Map<OpaqueId, String> groupsLicenses = new HashMap<>();
        final JSONArray users = new JSONArray();
        for (Map.Entry<OpaqueId, Integer> groupIdUsers : namedUsersCountByGroup.entrySet()) {
            try {
                final License license = CsLicenseHelper.loadGroupLicense(groupIdUsers.getKey());
                users.put(new JSONObject()
                        .put("licenseId", license.getId())
                        .put("count", groupIdUsers.getValue()));
                groupsLicenses.put(groupIdUsers.getKey(), license.getId());
            } catch (VerificatorException e) {
                LOG.warn("License for group '{}' is not valid", groupIdUsers.getKey());
            }
        }
        final JSONObject requestPayload = new JSONObject().put("users", users).put("companies", companiesNum);

        // Off-cloud, or for test-cloud users, the computed payload is returned as the body instead
        // of calling the API.
        if (user != null && (!Cloud.isCloud() || Cloud.isTestCloud(user.getUserInfo()))) {
            return Response.ok().entity(requestPayload.toString()).build();
        }

        checkLicenseMgmtAvailable(user);

        final WSUtils.WSMap<String, Object> params = WSUtils.WSMap.of("dryRun", dryRun);
        if (user != null) {
            params.put("user", user);
        }

        // The payload is sent as a JSON request body against the default group's license id.
        ByteArrayInputStream payload = new ByteArrayInputStream(requestPayload.toString().getBytes(StandardCharsets.UTF_8));
        final HttpResponse<String> oderResponse = callLicenseApi0(HttpMethod.PUT, "order-account-office", payload, params);

        // Only a successful non-dry order re-signs the licenses of every group collected above.
        if (!dryRun && oderResponse.statusCode() == 200) {
            signLicenses(groupsLicenses, user);
            return httpResponseToResponse(oderResponse);
        }
        return httpResponseToResponse(oderResponse);
    }

    /**
     * Tries every group even after failures. Both non-200 sign answers and any exception count as
     * failed. It then throws one exception listing the failed groups' getNazev values joined by ",
     * ".
     */
    private void signLicenses(Map<OpaqueId, String> groupsLicenses, TalreTroPrincipal user) {
        final List<OpaqueId> failedToSign = new ArrayList<>();
        for (Map.Entry<OpaqueId, String> groupLicense : groupsLicenses.entrySet()) {
            try {
                final HttpResponse<String> signResponse = callSignLicense(groupLicense.getValue(), user);
                if (signResponse.statusCode() != 200) {
                    failedToSign.add(groupLicense.getKey());
                } else {
                    changeLicense(signResponse.body().getBytes(StandardCharsets.UTF_8), user, groupLicense.getKey());
                }
            } catch (Exception e) {
                LOG.warn("Error signing license", e);
                failedToSign.add(groupLicense.getKey());
            }
        }

        if (!failedToSign.isEmpty()) {
            final String failedGroups = failedToSign.stream()
                    .map(id -> csDatabase.findGroup(id, user))
                    .map(GroupInfo::getNazev)
                    .collect(Collectors.joining(", "));
            LOG.error("Failed to sign licenses for groups: {} ({})", failedGroups, failedToSign);
            throw new LocalizedBusinessException("licensesNotSigned", "Nepodařilo se aktualizovat licence pro klienty '%p', kontaktujte prosím zákaznickou podporu.", failedGroups);
        }
    }

}
