/*
 * Runs on every request and returns it unchanged, rejecting it only by throwing. A URI that fully
 * matches an always-allowed pattern, once its extension is stripped, skips all checks. Outside the
 * web UI entry paths, the warranty check and then an offline license check run. The request is
 * then classed as web or REST API from its Accept types, its CSRF token and the web/mobile license
 * flags. Web requests need web or mobile access and a matching token on cookie-authenticated
 * writes. REST requests need REST API rights, plus write rights for writes, unless they are bank
 * statement imports or listed send and recalculation URLs.
 */
package cz.talretro.net.server;

import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;

import cz.talretro.api.ApiHelper;
import cz.talretro.api.EvidenceType;
import cz.talretro.net.server.http.HttpParams;
import cz.talretro.net.server.http.HttpParamsProvider;
import cz.talretro.net.server.http.JerseyConfig;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.error.WarrantyExpiredException;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.LicenseCheckerService;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSServerUtil;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Filtr kontrolující licenci a práva z licence vyplývající při zpracování
 * každého requestu.
 *
 * Dále v případě webového requestu kontroluje, zda existuje token CSRF pro
 * requesty, co mění data.
 */
public class LicenseCheckingAndCsrfProtectingFilter implements ContainerRequestFilter {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseCheckingAndCsrfProtectingFilter.class);

    public static final String STATUS_USER_PATTERN = "/status/user(/.*)?";

    /**
     * Company prefix: "/c/", one or more word characters, and a trailing slash. "/c/demo/"
     * matches, but "/c/my-firm/" does not, because a hyphen is not a word character.
     */
    public static final String COMPANY_PATH_PATTERN = "/c/\\w+/";
    public static final String COMPANY_ALL_PATH_PATTERN = "/c(-all)?/\\w+/";

    /** Media types, které považuji za webové. */
    private static final List<MediaType> WEB_MEDIA_TYPES = Arrays.asList(
            MediaType.TEXT_HTML_TYPE, MediaType.APPLICATION_JSON_TYPE, JerseyConfig.TYPE_PDF_TYPE);
    /** Media types, které jsou přijatelné jako webové, pouze pokud je povolen web nebo mobile. */
    private static final Set<MediaType> WEB_ONLY_WHEN_ENABLED_MEDIA_TYPES = new HashSet<>(Arrays.asList(
            MediaType.APPLICATION_JSON_TYPE, JerseyConfig.TYPE_PDF_TYPE));
    /** Media types, které jsou přijatelné jako webové, pouze pokud existuje token CSRF. */
    private static final Set<MediaType> WEB_ONLY_WHEN_CSRF_TOKEN_MEDIA_TYPES = new HashSet<>(Arrays.asList(
            MediaType.APPLICATION_JSON_TYPE, JerseyConfig.TYPE_PDF_TYPE));


    /**
     * The "{ev}" placeholder is replaced with an evidence path, and the digit group requires a
     * numeric record id segment.
     */
    private static final String EET_ODESLAT = "{ev}/(\\d+)/odeslat-eet";
    private static final String EET_AUTOMATICKY_ODESLAT = "{ev}/(\\d+)/automaticky-odeslat-eet";
    private static final String EET_AUTOMATICKY_ODESLAT_ALL = "{ev}/automaticky-odeslat-neodeslane-eet";
    private static final String STAVY_UCTU_EVIDENCE_PREPOCET = EvidenceType.STAV_UCTU.getPath() + "/prepocet";
    private static final String SKLAD_EVIDENCE_AKTUALIZACE_POZADAVKU = EvidenceType.SKLAD.getPath() + "/aktualizace-pozadavku";
    private static final String SKLAD_EVIDENCE_PREPOCET = EvidenceType.SKLAD.getPath() + "/prepocet";
    /**
     * The lazy ".*?" is used under a full match, so it spans any characters, slashes included,
     * between the card path and "/prepocet".
     */
    private static final String SKLAD_KARTA_EVIDENCE_PREPOCET = EvidenceType.SKLADOVA_KARTA.getPath() + "/.*?/prepocet";
    private static final String VYKAZ_DANOVE_EVIDENCE_PREPORCET = EvidenceType.DAN_EVID + "/prepocet";


    /**
     * Builds a full-match regex: "/c/" and a company name, then the evidence path or any alias
     * path as alternatives, then optionally one more segment without slashes. For path P with
     * aliases A and B it yields "/c/\w+/(P|A|B)(/[^/]*)?". Alias paths are inserted as regex text
     * without quoting, and "/c-all/" is not accepted.
     */
    private static String getEvidencePathWithAlias(EvidenceType evType) {
        String regex = "/c/\\w+/(" + evType.getPath();
        for (String path : evType.getAliasPaths()) {
            regex += "|" + path;
        }
        regex += ")(/[^/]*)?";
        return regex;
    }

    /**
     * Volitelná verze API na začátku URL.
     */
    private static final String API_V_PATTERN = "(/v\\d+)?";
    /**
     * URL, které jsou dostupné všem a nepodléhají kontrole licence.
     */
    private static final Pattern[] ALWAYS_GOOD = Stream.of(
            "/status-check",
            "/login-logout/first-user",
            "/login-logout/login",
            "/login-logout/logout",
            "/login-logout/remote-logout",
            "/login-logout/sso-saml",
            "/login-logout/sso-openid",
            "/default-license",
            "/license",
            "/certificate",
            "/admin/batch",
            "/ping",
            "/status",
            "/status/connection",
            "/status/session(/.*)?",
            STATUS_USER_PATTERN,
            "/status/measure",
            "/a(/.*)?",
            "/u(/.*)?",
            "/g(/.*)?",
            "/setting(/.*)?",
            "/i",
            "/company-pools/.*",
            "/c(-all)?",
            COMPANY_ALL_PATH_PATTERN + "backup",
            COMPANY_PATH_PATTERN + "session-keep-alive",
            COMPANY_ALL_PATH_PATTERN + "database-upgrade",
            COMPANY_ALL_PATH_PATTERN + "statistics",
            COMPANY_ALL_PATH_PATTERN + "move-db",

            getEvidencePathWithAlias(EvidenceType.GLOBAL_SETTING),
            getEvidencePathWithAlias(EvidenceType.SETTING)
    ).map(p -> API_V_PATTERN + p).map(Pattern::compile).toArray(Pattern[]::new);

    /** URL, u kterých se v REST API neprovádí kontrola licence. */
    private static final Pattern[] URLS_NO_LICENCE_CHECK =
            Stream.of(
                    EET_ODESLAT.replace("{ev}", EvidenceType.PRODEJKA.getPath()),
                    EET_AUTOMATICKY_ODESLAT.replace("{ev}", EvidenceType.PRODEJKA.getPath()),
                    EET_AUTOMATICKY_ODESLAT_ALL.replace("{ev}", EvidenceType.PRODEJKA.getPath()),
                    EET_ODESLAT.replace("{ev}", EvidenceType.POKLADNI_POHYB.getPath()),
                    EET_AUTOMATICKY_ODESLAT.replace("{ev}", EvidenceType.POKLADNI_POHYB.getPath()),
                    EET_AUTOMATICKY_ODESLAT_ALL.replace("{ev}", EvidenceType.POKLADNI_POHYB.getPath()),
                    EET_ODESLAT.replace("{ev}", EvidenceType.FAKTURA_OUT.getPath()),
                    EET_AUTOMATICKY_ODESLAT.replace("{ev}", EvidenceType.FAKTURA_OUT.getPath()),
                    EET_AUTOMATICKY_ODESLAT_ALL.replace("{ev}", EvidenceType.FAKTURA_OUT.getPath()),
                    STAVY_UCTU_EVIDENCE_PREPOCET,
                    SKLAD_EVIDENCE_AKTUALIZACE_POZADAVKU,
                    SKLAD_EVIDENCE_PREPOCET,
                    SKLAD_KARTA_EVIDENCE_PREPOCET,
                    VYKAZ_DANOVE_EVIDENCE_PREPORCET
            ).map(p -> API_V_PATTERN + COMPANY_PATH_PATTERN + p)
                    .map(Pattern::compile).toArray(Pattern[]::new);

    /**
     * URL, které mohou přijít z webu i z REST API. Bez tokenu CSRF se
     * nepovažují za webové.
     */
    private static final Pattern[] WEB_OR_RESTAPI_URLS =
            Stream.of(
                    COMPANY_PATH_PATTERN + ".*?/.*?/prilohy/new",
                    "/admin/zalozeni-firmy",
                    "/admin/batch"
            )
                    .map(p -> API_V_PATTERN + p)
                    .map(Pattern::compile)
                    .toArray(Pattern[]::new);

    /**
     * Evidence bank; import výpisů ve formátech camt_053 a thepay nepodléhá
     * kontrole licence pro REST API.
     */
    protected static final Pattern BANKA_EVIDENCE_PATTERN = Pattern.compile(
            COMPANY_PATH_PATTERN + EvidenceType.BANKA.getPath() + "(\\.(xml|json))?");

    private static final String CAMT_053 = "camt_053";
    private static final String THE_PAY = "thepay";

    /**
     * The skip check comes first, so always-allowed URLs never reach warranty or license code. The
     * warranty check precedes the license check, so an expired warranty throws before any license
     * work.
     */
    @Override
    public ContainerRequest filter(ContainerRequest req) {
        LOG.debug("filter(req={})", req);
        HttpServletRequest httpReq = HttpCurrentRequest.getCurrentRequest();
        HttpServletResponse httpResp = HttpCurrentRequest.getCurrentResponse();
        // HttpCurrentRequest may yield no servlet request; skipCheck then returns true and the
        // request passes unchecked.
        if (skipCheck(httpReq)) {
            LOG.trace("Skipping check for request {}", req);
            return req;
        }
        // Web UI entry paths skip the warranty and license checks but still go through the
        // web/REST classification below. This test uses the path info, whereas skipCheck matches
        // the full request URI.
        if (!isWuiEntryPoint(httpReq.getPathInfo())) {
            checkWarranty();
            checkLicense(req, httpReq);
        }

        MediaType userMediaType = getUserMediaType(req);
        if (isFromWeb(httpReq, userMediaType, req)) {
            checkWeb(httpReq, httpResp, HttpParamsProvider.createHttpParams(req), req);
        } else {
            checkRestApi(httpReq, req);
        }
        return req;
    }

    static boolean isWuiEntryPoint(final String path) {
        return path.startsWith("/flexi") || path.startsWith("/app") || "/".equals(path) || "/start".equals(path);
    }

    private void checkLicense(final ContainerRequest containerRequest, final HttpServletRequest httpReq) {
        final LicenseCheckerService checkerService =
                (LicenseCheckerService) FlexiContainer.getMainComponent(LicenseCheckerService.class);
        final String lang = LocaleResolver.getCookieLocale(containerRequest.getHeaderValue("lang")).getLanguage();
        boolean isApi = false;
        final List<MediaType> acceptableMediaTypes = containerRequest.getAcceptableMediaTypes();
        if (!acceptableMediaTypes.isEmpty()) {
            final MediaType firstMediaType = acceptableMediaTypes.get(0);
            if (MediaType.APPLICATION_XML_TYPE.isCompatible(firstMediaType) ||
                    MediaType.APPLICATION_JSON_TYPE.isCompatible(firstMediaType)) {
                isApi = true;
            }
        }
        // WSBusinessException is logged as a warning and swallowed, so a failed offline check does
        // not stop the request here; other exceptions propagate.
        try {
            checkerService.doLicenseCheckOffline(containerRequest.getSecurityContext(), lang,
                    WSServerUtil.isWriteReq(httpReq), isApi);
        } catch (WSBusinessException ex) {
            LOG.warn(ex.getLocalizedMessage(), ex);
        }
    }

    private void checkWarranty() {
        if (TalreTroConnectorImpl.getInstance().isWarrantyExpired()) {
            throw new WarrantyExpiredException();
        }
    }

    /**
     * Zjistí, zda request nepodléhá kontrole licence.
     *
     * @param req požadavek
     * @return true, pokud se kontrola přeskočí
     */
    boolean skipCheck(final HttpServletRequest req) {
        if (req == null) {
            return true;
        }
        // The extension is stripped and each pattern must match the whole path. For example,
        // "/v2/login-logout/login.xml" becomes "/v2/login-logout/login", which matches through the
        // optional version prefix.
        String path = req.getRequestURI();
        path = removeSuffix(path);

        for (final Pattern alwaysGood : ALWAYS_GOOD) {
            if (alwaysGood.matcher(path).matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Vrátí false pro URL z {@link #WEB_OR_RESTAPI_URLS}, pokud chybí token CSRF.
     */
    private static boolean isReallyWebByCsrf(final HttpServletRequest req) {
        // With a token present, the URL list is not consulted. Without one, find() is used, so a
        // listed pattern occurring anywhere in the URI, extension included, makes the request
        // non-web.
        if (!CsrfToken.isPresent(req)) {
            final String path = req.getRequestURI();
            for (final Pattern reallyFromWebUrl : WEB_OR_RESTAPI_URLS) {
                if (reallyFromWebUrl.matcher(path).find()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Applies successive vetoes, then requires a token or a web media type. Accept "text/html"
     * without a token passes every veto and returns true. "application/json" without a token is
     * vetoed by the token rule. "application/xml" gives a null media type, so it returns false
     * without a token and true with one. JSON or PDF is also vetoed when the license enables
     * neither web nor mobile.
     */
    public static boolean isFromWeb(final HttpServletRequest req, final MediaType userMediaType,
                                    final SecurityContext securityContext) {
        if (!isReallyWebByCsrf(req)) {
            return false;
        }

        if (WEB_ONLY_WHEN_ENABLED_MEDIA_TYPES.contains(userMediaType)
                && !CsLicenseHelper.instance(securityContext).getWebEnabled()
                && !CsLicenseHelper.instance(securityContext).getMobileEnabled()) {
            return false;
        }

        if (WEB_ONLY_WHEN_CSRF_TOKEN_MEDIA_TYPES.contains(userMediaType) && !CsrfToken.isPresent(req)) {
            return false;
        }

        return CsrfToken.isPresent(req) || userMediaType != null;
    }

    /**
     * The license access check runs before the CSRF check and applies to every web request, reads
     * included.
     */
    private void checkWeb(final HttpServletRequest req, final HttpServletResponse resp, final HttpParams httpParams,
                          final SecurityContext securityContext) {
        CsLicenseHelper.instance(securityContext).checkWebOrMobileAccess();
        checkCsrf(req, resp, httpParams);
    }

    private void checkRestApi(final HttpServletRequest req, final SecurityContext securityContext) {
        // The whole URI must be the bank evidence under a company, optionally ending in .xml or
        // .json, with no version prefix. The format parameter must equal one of the two import
        // formats. Such requests skip all REST license checks.
        boolean bImportVypisu = BANKA_EVIDENCE_PATTERN.matcher(req.getRequestURI()).matches()
                && (CAMT_053.equals(req.getParameter("format")) || (THE_PAY.equals(req.getParameter("format"))));
        if (bImportVypisu) {
            return;
        }
        boolean bNoLicenceCheck = isMatchingNoLicenceCheckUrl(req.getRequestURI());
        if (bNoLicenceCheck) {
            return;
        }

        CsLicenseHelper.instance(securityContext).checkRestApi(true);
        if (WSServerUtil.isWriteReq(req)) {
            CsLicenseHelper.instance(securityContext).checkWriteEnabled(false);
        }
    }

    /**
     * Zjistí, zda URL patří mezi URL bez kontroly licence.
     */
    private boolean isMatchingNoLicenceCheckUrl(String path) {
        // The extension is stripped, then the path must fully match a company-scoped pattern. For
        // example, "/c/demo/<PRODEJKA path>/12/odeslat-eet.json" reduces to a matching path.
        path = removeSuffix(path);

        for (Pattern pattern : URLS_NO_LICENCE_CHECK) {
            if (pattern.matcher(path).matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The stored token is fetched for every web request, but only write requests are checked, and
     * only while cookie authentication is flagged. The "token" parameter must be present and equal
     * the stored token ignoring case; otherwise a 401 with a plain-text body is thrown.
     */
    private void checkCsrf(final HttpServletRequest req, final HttpServletResponse resp, final HttpParams httpParams) {
        final String storedCsrfToken = CsrfToken.get(req, resp);
        if (WSServerUtil.isWriteReq(req)) {
            String csrfTokenFromUser = httpParams.getFirst("token");
            // při přihlášení cookie musí měnící request nést správný token
            if ((Boolean) ApiHelper.AUTH_BY_COOKIE.get() &&
                    (csrfTokenFromUser == null || !csrfTokenFromUser.equalsIgnoreCase(storedCsrfToken))) {
                String msg = "CSRF protection applied. If you are using REST API add .xml/.json to URL or add HTTP header Accept: application/xml";
                LOG.error(msg);
                throw new WebApplicationException(Response.status(Response.Status.UNAUTHORIZED).type("text/plain").entity(msg).build());
            }
        }
    }

    /**
     * Vrátí null, pokud je to jako REST API a ne jako webový prohlížeč.
     */
    public static MediaType getUserMediaType(final ContainerRequest req) {
        for (final MediaType mediaType : req.getAcceptableMediaTypes()) {
            if ("*".equals(mediaType.getType())) {
                return mediaType;
            }
            for (final MediaType webMediaType : WEB_MEDIA_TYPES) {
                if (webMediaType.isCompatible(mediaType) &&
                        (!webMediaType.isWildcardType() && !webMediaType.isWildcardSubtype())) {
                    return mediaType;
                }
            }
        }
        return null;
    }

    /**
     * Null passes through, and everything from the last dot onward is cut, so "/status.json"
     * becomes "/status".
     */
    private String removeSuffix(String path) {
        if (path == null) {
            return null;
        }
        final int lastDot = path.lastIndexOf('.');
        if (lastDot >= 0) {
            path = path.substring(0, lastDot);
        }
        return path;
    }
}
