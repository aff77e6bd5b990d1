/*
 * Builds signed HS256 JWT strings that carry a user's attributes and a nested company object
 * describing the user's license, for the Intercom integration. getIntercomJwt uses the license of
 * the user's license group and the default-group license. getIntercomJwtExtended also adds
 * admin-API data (company, payment and rrlp info), named-user counts and database name lists read
 * from the central server database. Both paths go through buildUserPayloadBase, buildCompanyBase
 * and buildAndSignJwt. The put overloads skip null values, so missing data leaves out its key
 * instead of sending an empty value. Each instance is bound to one servlet request, which supplies
 * the instance URL and the language cookie.
 */
package cz.talretro.net.server.services;

import cz.talretro.AppConstants;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.LicenseHelper;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSStringUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.License;
import cz.talretro.vo.license.LicenseConstants;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.lang3.ObjectUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each instance reads the request passed at construction, while the static HTTP_CLIENT is shared
 * by every instance.
 */
class IntercomHelper {

    private static final Logger LOG = LoggerFactory.getLogger(IntercomHelper.class);

    // Version of the data structure sent to Intercom
    public static final int INTERCOM_INTEGRATION_VERSION = 1;

    private static final String ADMIN_LINK = "https://www.flexibee.eu/admin/licence/";

    /**
     * Ten hours in milliseconds (36,000,000), added to the current time in buildAndSignJwt to form
     * the exp claim.
     */
    private static final long INTERCOM_JWT_EXPIRATION = TimeUnit.HOURS.toMillis(10);

    /**
     * CONNECT_TIMEOUT limits opening a connection on the shared client; REQUEST_TIMEOUT limits
     * each admin API request as a whole in callAdminApi.
     */
    private static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(10);
    private static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(30);

    private final InstanceNameProvider instanceNameProvider;
    private final HttpServletRequest request;

    /**
     * Redirect.ALWAYS makes the client follow every redirect the admin API returns.
     */
    private static final HttpClient HTTP_CLIENT = HttpClient.newBuilder()
            .connectTimeout(CONNECT_TIMEOUT)
            .followRedirects(HttpClient.Redirect.ALWAYS)
            .build();

    IntercomHelper(final InstanceNameProvider instanceNameProvider, final HttpServletRequest request) {
        this.instanceNameProvider = instanceNameProvider;
        this.request = request;
    }

    /**
     * Builds a JWT token for Intercom using common method
     */
    String getIntercomJwt(UserInfo user) throws Exception {
        // A null user gets a warning and a null token, rather than failing later inside
        // getUserLicense.
        if (user == null) {
            LOG.warn("Cannot generate Intercom JWT: user is null");
            return null;
        }

        // The default-group license is loaded as well, so buildCompanyBase can set
        // PARENT_LICENSE_ID when the two licenses differ.
        final License license = getUserLicense(user);
        final License licenseDefault = getDefaultLicense();

        final JSONObject userPayload = buildUserPayloadBase(user, license);
        final JSONObject company = buildCompanyBase(license, licenseDefault);

        // The company object is nested under the user's COMPANY key, so one token carries both the
        // user and the company attributes.
        userPayload.put(IntercomAttributes.User.COMPANY.getKey(), company);

        return buildAndSignJwt(userPayload);
    }

    License getDefaultLicense() throws VerificatorException {
        return CsLicenseHelper.instanceDefaultGroup().getApplicationLicense();
    }

    License getUserLicense(final UserInfo user) throws VerificatorException {
        return CsLicenseHelper.instance(user.getLicenseGroup()).getApplicationLicense();
    }

    // extended custom attributes sent to Intercom
    String getIntercomJwtExtended(final UserInfo user) throws Exception {
        final License license = getUserLicense(user);
        final License licenseDefault = getDefaultLicense();

        final ServerConfiguration serverConfig = FlexiContainer.getMainComponent(ServerConfiguration.class);
        JSONObject companyInfo = null;
        JSONObject paymentInfo = null;
        JSONObject rrlpInfo = null;

        // The three admin calls run only when the license API is available. A call that fails or
        // returns a non-200 status leaves its object null, and the matching block below is then
        // skipped, so the token is still built.
        if (LicenseGroupHelper.isLicenseApiAvailable(serverConfig)) {
            String licenseId = license.getId();
            companyInfo = callAdminApi(HTTP_CLIENT, serverConfig, licenseId, "company-info");
            paymentInfo = callAdminApi(HTTP_CLIENT, serverConfig, licenseId, "payment-info");
            rrlpInfo = callAdminApi(HTTP_CLIENT, serverConfig, licenseId, "rrlp-info");
        }

        final CentralServerDatabase csDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
        final OpaqueId licenseGroup = user.getLicenseGroup();
        // Live counts of named users per NamedUserType in the user's license group; they are sent
        // as REAL_* next to the licensed SUBSCRIBED_USERS and API_USERS set in buildCompanyBase.
        int realNormalUsers = csDatabase.getNamedUsersCount(NamedUserType.NORMAL, licenseGroup, null);
        int realReadOnlyUsers = csDatabase.getNamedUsersCount(NamedUserType.READ_ONLY, licenseGroup, null);
        int realApiUsers = csDatabase.getNamedUsersCount(NamedUserType.REST_API, licenseGroup, null);

        final List<String> userAccessibleCompanies = findAccessibleCompanies(csDatabase, user);
        // For a manage-all user the accessible list was already queried with withAccess false, so
        // it is reused instead of querying again; other users get a second query without the
        // access filter.
        final List<String> allCompanies = user.isManageAll() ? userAccessibleCompanies : findCompanyNames(csDatabase, user, false);

        final JSONObject userPayload = buildUserPayloadBase(user, license);
        // listToString joins the names with ", ", for example [A, B] becomes "A, B". The String
        // overload of put then cuts the text to 250 characters, and an empty list leaves the key
        // out.
        put(userPayload, IntercomAttributes.User.ACCESSIBLE_COMPANIES, listToString(userAccessibleCompanies));

        final JSONObject company = buildCompanyBase(license, licenseDefault);

        // Contact fields come from the first entry of contacts.@content in the company-info
        // response; absent keys give null, and put skips them.
        if (companyInfo != null) {
            put(company, IntercomAttributes.Company.EMAIL, getCompanyContactField(companyInfo, "email"));
            put(company, IntercomAttributes.Company.CONTACT_NAME, getCompanyContactName(companyInfo));
            put(company, IntercomAttributes.Company.CONTACT_PHONE, getCompanyContactField(companyInfo, "telephone"));
            put(company, IntercomAttributes.Company.COUNTRY, companyInfo.optString("countryCode", null));
            put(company, IntercomAttributes.Company.COMPANY_UID,companyInfo.optString("ico", null));
        }

        if (paymentInfo != null) {
            put(company, IntercomAttributes.Company.MONTHLY_SPEND, getMonthlySpend(paymentInfo));
        }

        if (rrlpInfo != null) {
            put(company, IntercomAttributes.Company.EXT_SERVICE_END, rrlpInfo.optString("dateTo", null));
            put(company, IntercomAttributes.Company.SLA_TIER, getSlaTier(rrlpInfo));
        }

        // The ints are boxed and go through the Object overload of put, so a count of zero is
        // still sent.
        put(company, IntercomAttributes.Company.REAL_NORMAL_USERS, realNormalUsers);
        put(company, IntercomAttributes.Company.REAL_READ_ONLY_USERS, realReadOnlyUsers);
        put(company, IntercomAttributes.Company.REAL_API_USERS, realApiUsers);
        put(company, IntercomAttributes.Company.COMPANIES, listToString(allCompanies));

        userPayload.put(IntercomAttributes.User.COMPANY.getKey(), company);

        return buildAndSignJwt(userPayload);
    }

    /**
     * Users without manage-all get only the databases they can access (withAccess true);
     * manage-all users get every database the query returns.
     */
    static List<String> findAccessibleCompanies(final CentralServerDatabase csDatabase, final UserInfo user) {
        return findCompanyNames(csDatabase, user, !user.isManageAll());
    }

    /**
     * Maps each DatabaseInfo from the central database query to its getDbNazev value, keeping the
     * query's order.
     */
    private static List<String> findCompanyNames(
            final CentralServerDatabase csDatabase, final UserInfo user, final boolean withAccess) {
        return csDatabase.findDatabaseInfos(withAccess, null, null, user)
                .stream().map(DatabaseInfo::getDbNazev).collect(Collectors.toList());
    }

    /**
     * Joins first name and surname with a space through joinNotEmpty; trimToNull turns a blank
     * result into null, so CONTACT_NAME is left out.
     */
    private static String getCompanyContactName(final JSONObject companyInfo) {
        return WSStringUtils.trimToNull(WSStringUtils.joinNotEmpty(" ",
                getCompanyContactField(companyInfo, "firstname"),
                getCompanyContactField(companyInfo, "surname")));
    }

    private JSONObject buildUserPayloadBase(final UserInfo user, final License license) throws JSONException {
        // The user id combines the license id and the username, for example license "L1" and user
        // "jan" give "L1:jan", so the same username under different licenses gives distinct ids.
        String userId = license.getId() + ":" + user.getUsername();
        final JSONObject userPayload = new JSONObject();

        put(userPayload, IntercomAttributes.User.USER_ID, userId);
        put(userPayload, IntercomAttributes.User.CREATED_AT, formatDate(user.getCreateDt()));
        put(userPayload, IntercomAttributes.User.INSTANCE, instanceNameProvider.getCurrent());
        put(userPayload, IntercomAttributes.User.INSTANCE_URL, getInstanceUrl());
        put(userPayload, IntercomAttributes.User.NAME, user.getFullName());
        put(userPayload, IntercomAttributes.User.EMAIL, user.getEmail());
        put(userPayload, IntercomAttributes.User.PHONE, user.getMobile());
        put(userPayload, IntercomAttributes.User.USER_TYPE, user.getUserType());
        // Timestamp attributes go through toSeconds as epoch seconds, while CREATED_AT goes
        // through formatDate as yyyy-MM-dd text.
        put(userPayload, IntercomAttributes.User.LAST_LOGIN, toSeconds(user.getLastLoginDate()));
        put(userPayload, IntercomAttributes.User.LANGUAGE, getLanguage());
        put(userPayload, IntercomAttributes.User.INTEGRATION_VERSION, INTERCOM_INTEGRATION_VERSION);
        return userPayload;
    }

    private JSONObject buildCompanyBase(final License license, final License licenseDefault) throws JSONException {
        // PARENT_LICENSE_ID is null, and so left out, when the user's license is the default one;
        // otherwise it holds the default license's id.
        String parentLicenseId = Objects.equals(licenseDefault.getId(), license.getId())
                ? null
                : licenseDefault.getId();

        final JSONObject company = new JSONObject();
        put(company, IntercomAttributes.Company.COMPANY_ID, license.getId());
        put(company, IntercomAttributes.Company.REMOTE_CREATED_AT, toSeconds(license.getValidFrom()));
        put(company, IntercomAttributes.Company.NAME, license.getName());
        put(company, IntercomAttributes.Company.INSTANCE, instanceNameProvider.getCurrent());
        put(company, IntercomAttributes.Company.LICENSE_ID, license.getId());
        put(company, IntercomAttributes.Company.PARENT_LICENSE_ID, parentLicenseId);
        put(company, IntercomAttributes.Company.CUSTOMER_NO, license.getCustomerNo());
        put(company, IntercomAttributes.Company.LICENSE_VARIANT, license.getVariant());
        put(company, IntercomAttributes.Company.LICENSE_STATUS, getStatus(license));
        put(company, IntercomAttributes.Company.LICENSE_IS_TRIAL, isTrial(license));
        put(company, IntercomAttributes.Company.LICENSE_TYPE, getLicenseType(license));
        put(company, IntercomAttributes.Company.SUBSCRIBED_USERS, license.getNamedUsers());
        put(company, IntercomAttributes.Company.API_USERS, license.getEffectiveApiUsers());
        put(company, IntercomAttributes.Company.SUBSCRIBE_DATE, formatDate(license.getValidFrom()));
        // The end date is rentTo if set, else validTo, else warrantyTo; if all three are null,
        // formatDate returns null and the key is left out.
        put(company, IntercomAttributes.Company.LICENSE_END_DATE, formatDate(
                ObjectUtils.firstNonNull(license.getRentTo(), license.getValidTo(), license.getWarrantyTo())));
        put(company, IntercomAttributes.Company.VALID_TO, formatDate(license.getValidTo()));
        put(company, IntercomAttributes.Company.RENT_TO, formatDate(license.getRentTo()));
        put(company, IntercomAttributes.Company.WARRANTY_TO, formatDate(license.getWarrantyTo()));
        put(company, IntercomAttributes.Company.SERVER_VERSION, TalreTroServer.getVersion());
        // The company's LAST_LOGIN is the time the token is built, not a stored login date.
        put(company, IntercomAttributes.Company.LAST_LOGIN, toSeconds(Calendar.getInstance()));
        put(company, IntercomAttributes.Company.LIC_KEY, license.getKey());
        put(company, IntercomAttributes.Company.INTEGRATION_VERSION_COMPANY, INTERCOM_INTEGRATION_VERSION);
        put(company, IntercomAttributes.Company.MODE, getMode());
        put(company, IntercomAttributes.Company.ADMINISTRATION_LINK, getAdministrationLink(license));
        put(company, IntercomAttributes.Company.CUSTOMER_LINK, LicenseHelper.getAktualizaceLicenceURL(license));
        return company;
    }

    private String getMode() {
        return Cloud.isCloud() ? "cloud" : "on-premises";
    }

    private static String getAdministrationLink(final License license) {
        return ADMIN_LINK + license.getId();
    }

    /**
     * Builds the JWT by hand: the fixed HS256 header and the payload are each base64url-encoded
     * without padding and joined by a dot. An HMAC-SHA256 over that header.payload text, keyed
     * with the UTF-8 bytes of the application's Intercom key, is appended after a second dot.
     */
    private String buildAndSignJwt(final JSONObject userPayload) throws Exception {
        String intercomKey = AppConstants.getIntercomKey();
        Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
        String header = encoder.encodeToString("{\"typ\":\"JWT\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8));
        // exp is epoch seconds ten hours ahead. It is written into the caller's payload object and
        // must be added before the payload is encoded, or the signed token would lack it.
        userPayload.put("exp", TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis() + INTERCOM_JWT_EXPIRATION));
        String payloadEncoded = encoder.encodeToString(userPayload.toString().getBytes(StandardCharsets.UTF_8));
        String signingInput = header + "." + payloadEncoded;
        Mac hmac = Mac.getInstance("HmacSHA256");
        hmac.init(new SecretKeySpec(intercomKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String signature = encoder.encodeToString(hmac.doFinal(signingInput.getBytes(StandardCharsets.UTF_8)));
        return signingInput + "." + signature;
    }

    /**
     * Sends a blocking GET to <licenses API URL>/<licenseId>/<operation> and parses the body as
     * JSON only on status 200. Any other status or any exception is logged and yields null, so
     * callers treat admin data as optional.
     */
    private JSONObject callAdminApi(final HttpClient httpClient, final ServerConfiguration serverConfig,
            final String licenseId, final String operation) {
        try {
            URI apiUrl = UriBuilder.fromPath(serverConfig.getFlexiLicensesApiUrl())
                    .path(licenseId)
                    .path(operation)
                    .build();

            HttpRequest httpRequest = HttpRequest.newBuilder()
                    .uri(apiUrl)
                    .timeout(REQUEST_TIMEOUT)
                    .GET()
                    .build();

            HttpResponse<String> response = httpClient.send(httpRequest, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) {
                return new JSONObject(response.body());
            }
            LOG.warn("Admin API call to {} returned status {}", operation, response.statusCode());
        } catch (Exception e) {
            LOG.warn("Admin API call to {} failed: {}", operation, e.getMessage());
        }
        return null;
    }
    private static String getCompanyContactField(final JSONObject companyInfo, final String fieldName) {
        // Expects companyInfo.contacts to be an object holding an @content array; if any level is
        // missing, the method returns null.
        if (!companyInfo.has("contacts") || companyInfo.optJSONObject("contacts") == null) {
            return null;
        }
        JSONArray contacts = companyInfo.optJSONObject("contacts").optJSONArray("@content");
        if (contacts == null || contacts.length() == 0) {
            return null;
        }
        // Only the first contact is read, and only if it is a JSON object.
        JSONObject firstContact = contacts.optJSONObject(0);
        return firstContact != null ? firstContact.optString(fieldName, null) : null;
    }

    /**
     * Returns licenseNextPaymentModel.totalPrice with whatever JSON type it has, or null when
     * either level is absent; the Object overload of put then sends it unchanged.
     */
    private static Object getMonthlySpend(final JSONObject paymentInfo) {
        JSONObject nextPayment = paymentInfo.optJSONObject("licenseNextPaymentModel");
        if (nextPayment == null) {
            return null;
        }
        return nextPayment.has("totalPrice") ? nextPayment.opt("totalPrice") : null;
    }

    /**
     * ACTIVE or ORDERED maps to "extended"; any other status, including a missing one, maps to
     * "basic".
     */
    private static String getSlaTier(final JSONObject rrlpInfo) {
        String status = rrlpInfo.optString("status", null);
        if ("ACTIVE".equals(status) || "ORDERED".equals(status)) {
            return "extended";
        }
        return "basic";
    }

    /**
     * Overload chosen for String arguments: blank text is dropped and longer text is shortened to
     * 250 characters. Every overload also skips an attribute whose key is null.
     */
    private static void put(final JSONObject json, final IntercomAttributes attr, final String value) throws JSONException {
        if (value == null || value.isBlank() || attr.getKey() == null) {
            return;
        }
        json.put(attr.getKey(), WSStringUtils.abbreviate(value, 250));
    }

    /**
     * Empty collections are dropped; the name lists in this file are joined by listToString first,
     * so they use the String overload instead.
     */
    private static void put(final JSONObject json, final IntercomAttributes attr, final Collection<?> value) throws JSONException {
        if (value == null || value.isEmpty() || attr.getKey() == null) {
            return;
        }
        json.put(attr.getKey(), value);
    }

    /**
     * Fallback for numbers, booleans, Long timestamps and other objects; only null values are
     * dropped here.
     */
    private static void put(final JSONObject json, final IntercomAttributes attr, final Object value) throws JSONException {
        if (value == null || attr.getKey() == null) {
            return;
        }
        json.put(attr.getKey(), value);
    }

    /**
     * Removes the request URI, which includes the context path, from the end of the full request
     * URL, leaving scheme, host and port followed by "/".
     */
    private String getInstanceUrl() {
        final StringBuffer requestUrl = request.getRequestURL();
        String uri = request.getRequestURI();
        return requestUrl.substring(0, requestUrl.length() - uri.length()) + "/";
    }

    private static String formatDate(final Calendar date) {
        if (date == null) {
            return null;
        }
        // A new SimpleDateFormat is created on each call because the class is not thread-safe; it
        // formats in the default time zone.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date.getTime());
    }

    static String formatDate(final Date date) {
        if (date == null) {
            return null;
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        return dateFormat.format(date);
    }

    /**
     * Converts to epoch seconds and drops the milliseconds, for example 1,500 ms gives 1.
     */
    private static Long toSeconds(final Calendar calendar) {
        if (calendar == null) {
            return null;
        }
        return TimeUnit.MILLISECONDS.toSeconds(calendar.getTimeInMillis());
    }

    static Long toSeconds(final Date date) {
        if (date == null) {
            return null;
        }
        return TimeUnit.MILLISECONDS.toSeconds(date.getTime());
    }

    /**
     * A null or empty list gives null, so the attribute is left out.
     */
    private static String listToString(final List<String> list) {
        if (list == null || list.isEmpty()) {
            return null;
        }
        return String.join(", ", list);
    }

    /**
     * Any rentTo date marks the license as RENT; otherwise it is SALE.
     */
    private static String getLicenseType(final License license) {
        return (license.getRentTo() != null) ? "RENT" : "SALE";
    }

    /**
     * For the ALARA app type, a known workflow code is replaced by its English code and an unknown
     * one is sent raw; other app types always send the raw workflow.
     */
    private static String getStatus(final License license) {
        if (AppConstants.getAppType() != AppConstants.AppType.ALARA) {
            return license.getWorkflow();
        } else {
            return LicenseConstants.Workflow.fromCode(license.getWorkflow())
                    .map(LicenseConstants.Workflow::getEnCode)
                    .orElse(license.getWorkflow());
        }
    }

    /**
     * Workflow codes that fromCode does not recognise count as not trial.
     */
    private static boolean isTrial(final License license) {
        return LicenseConstants.Workflow.fromCode(license.getWorkflow())
                .map(LicenseConstants.Workflow::isTrial)
                .orElse(false);
    }

    /**
     * The language comes from the locale cookie; a request without cookies gives null, so the key
     * is left out.
     */
    private String getLanguage() {
        return request.getCookies() != null ?
                LocaleResolver.getCookieLocale(request.getCookies()).getLanguage() : null;
    }

}
