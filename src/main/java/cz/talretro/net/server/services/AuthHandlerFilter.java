/*
 * Guards every servlet request before the rest of the chain sees it, turning credentials into a
 * request principal and a preferred authenticator, or else into an error or a redirect. doFilter
 * drives the work: it sorts the URI using prefix lists built once in the constructor, calls
 * bearerBasedAuth, httpBasedAuth and authenticateBySessionId, and maps their exceptions to typed
 * responses. Collaborators come from FlexiContainer at construction and are shared by all
 * requests. Per-request state lives in the wrapper, in request attributes and in static holders
 * such as PreferredAuthenticator and HttpCurrentRequest. An unauthenticated protected request ends
 * in useHttpAuth or redirectUserToLoginForm, as getAuthMethod decides.
 */
package cz.talretro.net.server.services;

import cz.talretro.AppConstants;
import cz.talretro.api.ApiHelper;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.ServerAuthConf;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.client.KonektorAuthenticator;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.server.Authentication;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.FlexiBeeHandlerFilter;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.ResponseWithTypedError;
import cz.talretro.net.server.cloud.InstanceNotFoundException;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.DefaultUserAuthenticationFacade;
import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.error.PaymentRequiredExceptionMapper;
import cz.talretro.net.server.http.error.UnauthorizedExceptionMapper;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.net.server.services.authn.ApiTokenAuthException;
import cz.talretro.net.server.services.authn.ApiTokenAuthFacade;
import cz.talretro.net.server.services.authn.AuthnHelper;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.services.writers.MobileDetector;
import cz.talretro.net.server.tcp.AuthSessionRegistry;
import cz.talretro.service.ObsoleteAuthSessionException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.service.WSTwoPhaseNotAuthorizedException;
import cz.talretro.service.WSWrongUserTypeException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSServerUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.UserInfo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.UriBuilder;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet filter that classifies each request as ignored, not-login, instance-admin or
 * login-required. It then tries a Bearer token, Basic credentials and an auth session id, in that
 * order. On success it wraps the request with a TalreTroPrincipal and sets PreferredAuthenticator.
 * Otherwise it answers 401 or redirects to a login page.
 */
public class AuthHandlerFilter implements Filter {

    private static final Logger LOG = LoggerFactory.getLogger(AuthHandlerFilter.class);

    /**
     * Query parameter that overrides how an unauthenticated request is answered. getAuthMethod
     * compares its value case-insensitively with PARAM_AUTH_HTTP and PARAM_AUTH_HTML, and any
     * other value is ignored.
     */
    public static final String PARAM_AUTH = "auth";

    public static final String PARAM_AUTH_HTTP = "http";

    public static final String PARAM_AUTH_HTML = "html";

    /**
     * Both prefixes are matched case-sensitively with startsWith. A header beginning with
     * lowercase "basic " is therefore treated as carrying no credentials, and the request falls
     * back to session id lookup.
     */
    public static final String BASIC_AUTH_PREFIX = "Basic ";

    public static final String BEARER_AUTH_PREFIX = "Bearer ";

    public static final String LOGIN_FAILED_2FA = "2FA verification code required";

    public static final String LOGIN_FAILED_PASSWORD = "Authorization required";

    public static final String LOGIN_FAILED_OLD_DB = "Database upgrade required";

    /**
     * Specific request attribute to set true when user successfully logged to be admin of system. It doesnt represent
     * user login to real file.
     */
    public static final String INSTANCE_ADMIN_AUTH_ATTRIBUTE = "cz.talretro.instanceAdminAuthenticated";

    /**
     * Keep-alive URIs are recognized by suffix. Basic credentials are not checked on them, and an
     * unauthenticated keep-alive gets an immediate 401 with the sessionTimedOut message instead of
     * a login redirect.
     */
    private static final String SESSION_KEEP_ALIVE_JS = "/session-keep-alive.js";

    private static final String SESSION_KEEP_ALIVE_JSON = "/session-keep-alive.json";
    /**
     * Like the keep-alive suffixes, a request ending with this path skips Basic authentication and
     * never triggers a remote logout for an obsolete session.
     */
    private static final String CHECK_JSON = "/check.json";

    /**
     * Prefix lists are filled only by the constructor and afterwards only read by doFilter.
     * Matching is plain startsWith on the request URI, so "/ping" also covers "/pinger".
     */
    private final Collection<String> prefixesToIgnore = new ArrayList<>();
    private final Collection<String> prefixesToNotLogin = new ArrayList<>();
    /**
     * Exceptions to prefixesToNotLogin: a URI starting with any of these still requires login even
     * though it also starts with a not-login prefix.
     */
    private final Collection<String> prefixesExcludedFromNotLogin = new ArrayList<>();

    /**
     * Used for request that needs to be authenticated by instance admin data. Sets attribute
     * {@link cz.talretro.net.server.services.AuthHandlerFilter#INSTANCE_ADMIN_AUTH_ATTRIBUTE} to true which can by
     * interpret as instance admin is authorised for current request.
     */
    private final Collection<String> prefixesToInstanceAdminAuth = new ArrayList<>();

    /**
     * URI suffixes for which an obsolete web UI session is let through instead of being answered
     * with a remote-logout demand or redirect.
     */
    private final Collection<String> suffixesToNotRemoteLogout = new ArrayList<>();

    /**
     * All collaborators are fetched from FlexiContainer when the filter is constructed, so the
     * container must already hold them by then. Only threadPoolMonitor may be null, and doFilter
     * checks for that.
     */
    private final Authentication authentication = FlexiContainer.getMainComponent(Authentication.class);

    private final DatabaseManager databaseManager = FlexiContainer.getMainComponent(DatabaseManager.class);

    private final UserLoginManager userLoginManager = FlexiContainer.getMainComponent(UserLoginManager.class);

    private final CentralServerDatabase csDatabase = FlexiContainer.getMainComponent(CentralServerDatabase.class);

    private final AuthSessionRegistry authSessionRegistry = FlexiContainer.getMainComponent(AuthSessionRegistry.class);

    private final ServerThreadPoolMonitor threadPoolMonitor = FlexiContainer.getMainComponentIfExists(ServerThreadPoolMonitor.class);

    private final ServerAuthConf serverAuthConf = FlexiContainer.getMainComponent(ServerConfiguration.class).getServerAuthConf();

    private final DbConnConfig dbConnConfig = FlexiContainer.getMainComponent(DbConnConfig.class);

    private final ApiTokenAuthFacade apiTokenAuthFacade = FlexiContainer.getMainComponent(ApiTokenAuthFacade.class);

    /**
     * Both patterns feed isApiRequest, so requests for attachment content or for the user status
     * resource count as API calls whatever their Accept header is.
     */
    private static final Pattern PRILOHA_PATTERN;
    private static final Pattern STATUS_USER_PATTERN;

    static {
        List<String> list = new ArrayList<>();
        list.add(EvidenceType.PRILOHA.getPath());
        list.add(EvidenceType.PRILOHA.getPathEn());
        list.addAll(Arrays.asList(EvidenceType.PRILOHA.getAliasPaths()));
        list.add(EvidenceType.CENIK.getPath());
        list.add(EvidenceType.CENIK.getPathEn());
        list.addAll(Arrays.asList(EvidenceType.CENIK.getAliasPaths()));
        // StringUtils.join renders null elements as empty strings, so removing the nulls keeps an
        // empty alternative out of the pattern. A path missing an English or alias form then
        // simply adds nothing.
        list.removeAll(Collections.singleton(null));
        // The trailing \b lets a suffix follow the keyword: ".../5/content.json" matches while
        // ".../5/contents" does not. Because find() accepts a match anywhere inside the URI, any
        // leading segments such as a company path are allowed.
        PRILOHA_PATTERN = Pattern.compile("/(" + StringUtils.join(list, "|") + ")/([^/]+)/(content|thumbnail)\\b");
        // Used with matches() against the whole URI: "/status/user" and "/status/user/x" qualify,
        // "/status/users" does not.
        STATUS_USER_PATTERN = Pattern.compile("/status/user(/.*)?");
    }

    /**
     * Order within prefixesToNotLogin matters because doFilter stops at the first matching prefix.
     * The exclusion check then runs against every excluded prefix, not only those that extend the
     * matched prefix.
     */
    public AuthHandlerFilter() {
        addPrefixToNotLogin("/login-logout");
        addPrefixToNotLogin("/v2/login-logout");
        addPrefixToNotLogin("/v3/login-logout");
        addPrefixToNotLogin("/password-reset");
        addPrefixToNotLogin("/v2/password-reset");
        addPrefixToNotLogin("/v3/password-reset");
        addPrefixToNotLogin("/flexi/");
        addPrefixToNotLogin("/flexi-cdn/");
        addPrefixToNotLogin("/app/");
        addPrefixToNotLogin("/help");
        addPrefixToNotLogin("/index");

        // With these exclusions, "/login-logout/user" falls through to normal authentication even
        // though it starts with "/login-logout".
        prefixesExcludedFromNotLogin.add("/login-logout/remote-logout");
        prefixesExcludedFromNotLogin.add("/login-logout/user");
        prefixesExcludedFromNotLogin.add("/v2/login-logout/user");
        prefixesExcludedFromNotLogin.add("/v3/login-logout/user");

        addPrefixToIgnore("/status/measure");
        addPrefixToIgnore("/favicon.ico");
        addPrefixToIgnore("/status-check");
        addPrefixToIgnore("/download/");
        addPrefixToIgnore("/flexibee-static/");
        addPrefixToIgnore("/mini-rmi/");
        addPrefixToIgnore("/ping");

        // Requests under this prefix are authorized by userLoginManager.instanceAdminAuth instead
        // of a user login, and are then treated as ignored.
        addPrefixToInstanceAdminAuth("/admin/batch");

        suffixesToNotRemoteLogout.add("/login-logout/remote-logout");
        suffixesToNotRemoteLogout.add("/login-logout/prepare-remote-logout");
        suffixesToNotRemoteLogout.add("/login-logout/logout");
        suffixesToNotRemoteLogout.add(SESSION_KEEP_ALIVE_JS);
        suffixesToNotRemoteLogout.add(SESSION_KEEP_ALIVE_JSON);
        suffixesToNotRemoteLogout.add(CHECK_JSON);
    }

    private void addPrefixToNotLogin(String prefix) {
        prefixesToNotLogin.add(prefix);
    }

    private void addPrefixToIgnore(String prefix) {
        prefixesToIgnore.add(prefix);
    }

    private void addPrefixToInstanceAdminAuth(String prefix) {
        prefixesToInstanceAdminAuth.add(prefix);
    }

    /**
     * Request wrapper that lets the filter attach a principal after authentication. Until
     * setUserPrincipal is called, getUserPrincipal returns whatever the container already
     * provides.
     */
    public static class UserPrincipalRequestWrapper extends HttpServletRequestWrapper {
        private TalreTroPrincipal principal;

        @Override
        public Principal getUserPrincipal() {
            if (principal == null) {
                return super.getUserPrincipal();
            }
            return principal;
        }

        public void setUserPrincipal(TalreTroPrincipal principal) {
            this.principal = principal;
        }

        public UserPrincipalRequestWrapper(HttpServletRequest request) {
            super(request);
        }
    }

    /**
     * Resolves a session id through AuthSessionRegistry.validate and returns its user, or null
     * when the id is null, empty or not accepted by the registry. The principal and
     * PreferredAuthenticator are installed before the obsolete check. When
     * ObsoleteAuthSessionException is thrown for a web UI session, the request therefore already
     * carries the user. With setCookie true, a Set-Cookie header renews the cookie for the id held
     * in the registry's session info.
     */
    public UserInfo checkAuthSessionId(UserPrincipalRequestWrapper request, HttpServletResponse response, String authSessionId, boolean setCookie)
        throws InstanceNotFoundException, ObsoleteAuthSessionException {
        if (authSessionId == null || authSessionId.isEmpty()) {
            return null;
        }
        AuthSessionInfo asi = authSessionRegistry.validate(AuthSessionId.valueOf(authSessionId));
        if (asi != null) {
            UserInfo userInfo = asi.getUserInfo();
            // A session whose user cannot be resolved is only logged. The principal is still built
            // with a null UserInfo and the method returns null, so callers treat the request as
            // not authenticated.
            if (userInfo == null) {
                LOG.error("AuthSession belongs to unknown user '{}'", asi.getUsername());
            }
            final TalreTroPrincipal userPrincipal = new TalreTroPrincipal(userInfo, asi);
            request.setUserPrincipal(userPrincipal);
            PreferredAuthenticator.set(userPrincipal.createServerAuthenticator());
            if (asi.getClientType().isWebUI() && asi.isObsolete()) {
                // obsolete web UI session, let the caller warn the user
                throw new ObsoleteAuthSessionException(asi, userInfo);
            }
            if (setCookie) {
                response.addHeader("Set-Cookie", getAuthCookie(asi.getAuthSessionId(), request.isSecure()));
            }
            return userInfo;
        }
        return null;
    }

    /**
     * Looks for a session id in the authSessionId parameter, then the X-authSessionId header, then
     * cookies named authSessionId (name compared case-insensitively), and returns the first user
     * found. The search stops and returns null when ApiHelper.isV2Authentication accepts the
     * request together with the id just tried, so later sources are not consulted. Cookie ids are
     * checked with setCookie false because the browser already holds that cookie, and a cookie hit
     * is recorded in ApiHelper.AUTH_BY_COOKIE.
     */
    private UserInfo authenticateBySessionId(UserPrincipalRequestWrapper request, HttpServletResponse response) throws InstanceNotFoundException, ObsoleteAuthSessionException {

        String authSessionId = request.getParameter("authSessionId");
        UserInfo userInfo = checkAuthSessionId(request, response, authSessionId, true);
        if (userInfo == null && !ApiHelper.isV2Authentication(request, authSessionId)) {
            authSessionId = request.getHeader("X-authSessionId");
            userInfo = checkAuthSessionId(request, response, authSessionId, true);
            if (userInfo == null && !ApiHelper.isV2Authentication(request, authSessionId)) {
                if (request.getCookies() != null) {
                    // When several cookies share the name, each is tried in order and the first
                    // that validates wins.
                    for (Cookie cookie : request.getCookies()) {
                        if ("authSessionId".equalsIgnoreCase(cookie.getName())) {
                            userInfo = checkAuthSessionId(request, response, cookie.getValue(), false);
                            if (userInfo != null) {
                                ApiHelper.AUTH_BY_COOKIE.set(Boolean.TRUE);
                                return userInfo;
                            }
                        }
                    }
                }
            } else {
                return userInfo;
            }
        } else {
            return userInfo;
        }
        return null;
    }

    /**
     * Decodes Basic credentials and resolves a user in up to three stages: server-level
     * credentials from ServerAuthConf, then instance-admin certificate authentication on secure
     * requests, then a regular login through Authentication. It returns the user with the
     * principal and PreferredAuthenticator set. It returns null when the decoded text has no colon
     * or no user was resolved. Exceptions from the regular login propagate to doFilter.
     */
    private UserInfo httpBasedAuth(UserPrincipalRequestWrapper request, HttpServletResponse response, String auth, ClientType clientType) throws InstanceNotFoundException, UnsupportedEncodingException, WSNotAuthorizedException {
        String info = new String(Base64.decodeBase64(auth.getBytes("utf-8")), "utf-8");
        // Only the first colon separates the parts, so "ann:pa:ss" yields user "ann" and password
        // "pa:ss". Text without any colon returns null, and doFilter then tries session ids.
        int separatorIndex = info.indexOf(':');
        if (separatorIndex == -1) {
            return null;
        }
        final String username = info.substring(0, separatorIndex);
        final String password = info.substring(username.length() + 1);
        final ServerAuthenticator aa = new ServerAuthenticator();
        aa.setUser(username);
        aa.setPassword(password);
        aa.setAlreadyAuthenticated(true);
        boolean authenticated;
        UserInfo userInfo;
        try {
            authenticated = false;
            boolean serverAuth = false;
            UserInfo resolvedUserInfo = null;
            // Server-level credentials produce a synthetic user with id 0, an empty username and
            // every management flag set, bound to the central server's default group. No regular
            // login follows, because resolvedUserInfo is no longer null.
            if (serverAuthConf != null && serverAuthConf.authenticate(username, password, request.getRequestURI())) {
                aa.setServerAuth(true);
                HttpCurrentRequest.setAuthUser(username);
                resolvedUserInfo = new UserInfo();
                resolvedUserInfo.setId(0);
                resolvedUserInfo.setUsername("");
                resolvedUserInfo.setCreateUser(true);
                resolvedUserInfo.setChangePassword(true);
                resolvedUserInfo.setManageAll(true);
                resolvedUserInfo.setLicenseMgmt(true);
                resolvedUserInfo.setLicenseGroup(csDatabase.getDefaultGroup());
                serverAuth = true;
                authenticated = true;
            }
            // Certificate-based instance-admin access lets the caller act as the user named in the
            // Basic header, and the Basic password plays no part in this branch. If that user is
            // unknown, resolvedUserInfo stays null and the regular login below still runs, with
            // serverAuth already true.
            if (request.isSecure() && !authenticated) {
                try {
                    userLoginManager.instanceAdminAuth(request);
                    aa.setServerAuth(true);
                    serverAuth = true;
                    HttpCurrentRequest.setAuthUser("instance-admin-cert");
                    resolvedUserInfo = csDatabase.findUser(username);
                    if (resolvedUserInfo != null) {
                        userLoginManager.userAuthenticated(resolvedUserInfo, clientType);
                    } else {
                        LOG.error("Trying to impersonate as unknown user '{}' (cert auth)", username);
                    }
                } catch (UnauthorizedException e) {
                    // NOP
                }
            }

            if (resolvedUserInfo == null) {
                // nameMangling from DbConnConfig is handed to the facade that looks up the user.
                // The one-time code for two-factor login is read from the otp request parameter.
                final UserAuthenticationFacade uif = new DefaultUserAuthenticationFacade(username, csDatabase, dbConnConfig.nameMangling());
                String otp = request.getParameter("otp");

                authentication.authenticate(uif, new KonektorAuthenticator(username, password, otp), request);
                resolvedUserInfo = uif.getUserInfo();
                userLoginManager.userAuthenticated(resolvedUserInfo, clientType);
            }
            if (resolvedUserInfo != null) {
                // A new user session and authSessionId cookie are created for custom-button URL
                // requests and for any non-API client with a non-blank username. In every other
                // case no session is created: API calls and the synthetic server-level user (empty
                // username) must send credentials on each request.
                if (needsSessionId(request) || ((clientType != ClientType.API) && StringUtils.isNotBlank(resolvedUserInfo.getUsername()))) {
                    final Authenticator authToken = userLoginManager.createUserSession(resolvedUserInfo, clientType, false);
                    response.addHeader("Set-Cookie", getAuthCookie(authToken.getAuthSessionId(), request.isSecure()));
                    aa.setAuthSessionId(authToken.getAuthSessionId());
                }
                // The principal takes the session id created above, or null when none was created.
                request.setUserPrincipal(new TalreTroPrincipal(resolvedUserInfo, (String) null, aa.getAuthSessionId(), serverAuth, clientType));
                aa.setUserInfo(resolvedUserInfo);
                authenticated = true;
                PreferredAuthenticator.set(aa);
            }
            userInfo = resolvedUserInfo;
        } catch (WSWrongUserTypeException e) {
            throw e;
        }
        return authenticated ? userInfo : null;
    }

    /**
     * Authenticates an API token through ApiTokenAuthFacade, records the login as an API client
     * and installs a principal without a session id. Bearer calls therefore never create or renew
     * a session cookie. Token failures reach doFilter as ApiTokenAuthException, which it turns
     * into a typed error carrying the exception's status code.
     */
    private UserInfo bearerBasedAuth(UserPrincipalRequestWrapper request, String plainToken) throws ApiTokenAuthException {
        UserInfo userInfo = apiTokenAuthFacade.authenticate(plainToken, request);
        ServerAuthenticator authenticator = new ServerAuthenticator();
        authenticator.setUser(userInfo.getUsername());
        authenticator.setUserInfo(userInfo);
        authenticator.setAlreadyAuthenticated(true);
        userLoginManager.userAuthenticated(userInfo, ClientType.API);

        request.setUserPrincipal(new TalreTroPrincipal(userInfo, null, null, false, ClientType.API));
        PreferredAuthenticator.set(authenticator);

        return userInfo;
    }

    /**
     * Matches custom-button URL calls with an optional version segment, e.g.
     * "/c/demo/custom-button/12/url" and "/v2/c/demo/custom-button/12/url.json". The company
     * segment must be non-empty and the button id numeric.
     */
    private boolean needsSessionId(final HttpServletRequest request) {
        return request.getRequestURI().matches("^(/v\\d+)?/c/[^/]+/custom-button/\\d+/url([.?/].+)?");
    }

    /**
     * API detection takes precedence over device type. Otherwise a tablet flag yields TABLET even
     * when the mobile flag is also set, a mobile flag alone yields MOBILE, and desktop browsers
     * get a web client type derived from the path info.
     */
    private ClientType getClientType(final UserPrincipalRequestWrapper request) {
        if (isApiRequest(request)) {
            return ClientType.API;
        }

        MobileDetector detector = MobileDetector.detect(request);
        if (!detector.isMobile && !detector.isTablet) {
            return ApiHelper.getWebAppClientType(request.getPathInfo());
        }
        return detector.isTablet ? ClientType.TABLET : ClientType.MOBILE;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
        // The wrapper is created first so that every later step, including the chain call, sees
        // the principal set during authentication.
        UserPrincipalRequestWrapper request = new UserPrincipalRequestWrapper((HttpServletRequest) servletRequest);
        HttpServletResponse response = (HttpServletResponse) servletResponse;
        // OPTIONS requests end here: the chain is not invoked and the filter writes nothing.
        if ("OPTIONS".equals(request.getMethod())) {
            return;
        }
        final String uri = request.getRequestURI();
        boolean ignore = false;
        boolean notLogin = false;

        // Root paths of the web apps are public only as exact matches; longer paths are handled by
        // the prefix lists.
        if ("/".equals(uri) || "/flexi".equals(uri) || "/app".equals(uri)) {
            notLogin = true;
        }

        // Only the first matching not-login prefix is examined. For "/login-logout/user", the
        // prefix "/login-logout" matches, the exclusion list hits, notLogin stays false and the
        // loop ends, so the URI goes on to the ignore and authentication checks.
        for (String prefix : prefixesToNotLogin) {
            if (uri.startsWith(prefix)) {
                boolean excluded = false;
                for (String excludedPrefix : prefixesExcludedFromNotLogin) {
                    if (uri.startsWith(excludedPrefix)) {
                        excluded = true;
                        break;
                    }
                }
                if (!excluded) {
                    notLogin = true;
                }
                break;
            }
        }

        // Ignore prefixes are consulted only when the URI is not already public. Both flags lift
        // the login requirement, but only ignore also skips authentication.
        if (!notLogin) {
            for (String prefix : prefixesToIgnore) {
                if (uri.startsWith(prefix)) {
                    ignore = true;
                    break;
                }
            }
        }

        // Instance-admin URIs are authorized here. On success the attribute is set and the request
        // is marked ignored, so no user authentication follows. On failure, a 401 with the
        // exception's message ends processing.
        if (!notLogin && !ignore) {
            for (String prefix : prefixesToInstanceAdminAuth) {
                if (uri.startsWith(prefix)) {
                    try {
                        userLoginManager.instanceAdminAuth(request);
                        request.setAttribute(INSTANCE_ADMIN_AUTH_ATTRIBUTE, Boolean.TRUE);
                        ignore = true;
                    } catch (UnauthorizedException e) {
                        UnauthorizedExceptionMapper.sendErrorInJetty(request, response, e.getMessage());
                        return;
                    }
                    break;
                }
            }
        }

        UserInfo userInfo = null;
        boolean authenticated = false;
        Boolean twoPhaseAuthenticated = null;
        // Computed before authentication because httpBasedAuth records the login and creates the
        // session with this client type. It is computed for ignored requests too.
        ClientType clientType = getClientType(request);

        // Public (notLogin) requests are authenticated as well, so a logged-in user is still
        // recognized on them, and an authentication failure there does not block the request.
        if (!ignore) {
            try {
                String auth = request.getHeader("Authorization");
                if (auth != null && auth.startsWith(BEARER_AUTH_PREFIX)) {
                    userInfo = bearerBasedAuth(request, auth.substring(BEARER_AUTH_PREFIX.length()));
                    authenticated = userInfo != null;
                } else if (auth != null && auth.startsWith(BASIC_AUTH_PREFIX) && !(isKeepAlive(uri) || isCheck(uri))) {
                    userInfo = httpBasedAuth(request, response, auth.substring(BASIC_AUTH_PREFIX.length()), clientType);
                    authenticated = userInfo != null;
                }
                // Session ids are also tried when Bearer or Basic authentication returned null.
                if (!authenticated) {
                    userInfo = authenticateBySessionId(request, response);
                    authenticated = userInfo != null;
                }

                if (!authenticated && isKeepAlive(uri)) {
                    UnauthorizedExceptionMapper.sendErrorInJetty(request, response, localize(request, "sessionTimedOut"));
                    return;
                }

            } catch (InstanceNotFoundException e) {
                InstanceNotFoundException.sendErrorInJetty(e, request, response);
                return;
            } catch (ApiTokenAuthException e) {
                ResponseWithTypedError myResponse = new ResponseWithTypedError(request, response, null);
                myResponse.sendError(e.getStatusCode(), localize(request, e.getItemName(), e.getParams()));
                return;
            } catch (WSWrongUserTypeException e) {
                UnauthorizedExceptionMapper.sendErrorInJetty(request, response, localize(request, "wrongUserType", e.getUserType()));
                return;
            } catch (PaymentRequiredException e) {
                PaymentRequiredExceptionMapper.sendErrorInJetty(request, response, (String) WSUtils.defaultIfNull(WSStringUtils.trimToNull(e.getLocalizedMessage()), localize(request, "notEnabledByLicense")));
                return;
            } catch (ObsoleteAuthSessionException e) {
                authenticated = true;
                userInfo = e.getUserInfo();

                boolean doRemoteLogout = true;

                String pathInfo = (String) WSUtils.defaultIfNull(request.getPathInfo(), "");
                if (pathInfo.startsWith("/flexi") || pathInfo.startsWith("/app")) {
                    doRemoteLogout = false;
                } else {
                    for (String suffix : suffixesToNotRemoteLogout) {
                        if (uri.endsWith(suffix)) {
                            doRemoteLogout = false;
                            break;
                        }
                    }
                }
                LOG.debug("Session '{}' is obsolete. Remote logout: {}", e.getAuthSessionInfo().getShortSessionId(), doRemoteLogout);
                if (doRemoteLogout) {
                    // v2 API paths receive a 401 with the remoteLogoutDemand message. Other paths
                    // get a 302 to the remote-logout page, with the original URI as returnUrl.
                    if (ApiHelper.isV2(request.getPathInfo())) {
                        unauthorized(request, response, "remoteLogoutDemand");
                    } else {
                        redirectUserWithReturnUrlParam(request, response, "/login-logout/remote-logout", null);
                    }
                    return;
                }
            } catch (WSTwoPhaseNotAuthorizedException e) {
                twoPhaseAuthenticated = false;
            } catch (WSNotAuthorizedException e) {
                if (ApiHelper.isV2(request.getPathInfo())) {
                    unauthorized(request, response, "loginDialogNeplatneJmenoNeboHeslo");
                    return;
                }
            }
        }
        // The user name is recorded for the current request whenever a user was resolved, public
        // routes included.
        if (userInfo != null) {
            HttpCurrentRequest.setCurrentUser(userInfo.getUsername());
        }

        if (ignore || authenticated || notLogin) {

            // Read-only users may not send API write requests to paths that
            // ApiHelper.isNotApprovedPath reports, given the users evidence path and the
            // enable-2fa and disable-2fa names. The check is skipped for ignored and public
            // requests.
            if (userInfo != null && !ignore && !notLogin) {
                if (userInfo.getUserType() == NamedUserType.READ_ONLY && isApiWriteReq(request) && ApiHelper.isNotApprovedPath(request.getPathInfo(),
                    EvidenceType.UZIVATELE.getPath(), "enable-2fa", "disable-2fa")) {
                    UnauthorizedExceptionMapper.sendErrorInJetty(request, response, localize(request, "readOnlyUserNotAllowed", userInfo.getUsername()));
                    return;
                }
            }

            if (userInfo != null && threadPoolMonitor != null) {
                // set current user for thread pool monitoring
                threadPoolMonitor.setUser(userInfo.getUsername());
            }
            filterChain.doFilter(request, response);
        } else {
            // Unauthenticated requests to protected paths get either a 401 Basic challenge or a
            // redirect, depending on getAuthMethod.
            AuthMethod authMethod = getAuthMethod(request);
            if (authMethod == AuthMethod.HTTP) {
                useHttpAuth(request, response, twoPhaseAuthenticated);
            } else {
                redirectUserToLoginForm(request, response, true);
            }
        }
    }

    /**
     * Sends a typed 401 whose text is the localized message for itemName.
     */
    private void unauthorized(final UserPrincipalRequestWrapper request, final HttpServletResponse response, final String itemName) throws IOException {
        ResponseWithTypedError myResponse = new ResponseWithTypedError(request, response, null);
        myResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, localize(request, itemName));
    }

    /**
     * The locale comes from the lang header rather than Accept-Language. Messages are read from
     * the CompanyManager bundle for that locale with the params filled in.
     */
    private String localize(final HttpServletRequest request, final String itemName, Object... params) {
        Locale locale = LocaleResolver.getCookieLocale(request.getHeader("lang"));
        final CompanyManager cm = FlexiContainer.getMainComponentIfExists(CompanyManager.class);
        return cm.getBundleAccessorUcto(locale).getMessage(itemName, itemName, params);
    }

    private boolean isKeepAlive(String uri) {
        return uri.endsWith(SESSION_KEEP_ALIVE_JS) || uri.endsWith(SESSION_KEEP_ALIVE_JSON);
    }

    private boolean isCheck(String uri) {
        return uri.endsWith(CHECK_JSON);
    }

    /**
     * Calls getClientType again, so the API decision rests on the same Accept, URI and path tests
     * as at the start of doFilter.
     */
    private boolean isApiWriteReq(UserPrincipalRequestWrapper request) {
        return getClientType(request) == ClientType.API && WSServerUtil.isWriteReq(request);
    }

    private enum AuthMethod {
        HTTP, HTML
    }

    /**
     * Chooses how to ask for credentials. An auth=http or auth=html parameter wins, then the
     * database setting that disables HTML login forces HTTP. API requests then use HTTP unless the
     * useNewForm cookie is on and the path is not v2. Example: "/c/demo/orders.json" without that
     * cookie gets a Basic challenge, while "/c/demo/orders" with Accept text/html gets the login
     * page.
     */
    private AuthMethod getAuthMethod(UserPrincipalRequestWrapper request) {
        String authParam = request.getParameter(PARAM_AUTH);
        if (authParam != null) {
            if (PARAM_AUTH_HTTP.equalsIgnoreCase(authParam)) {
                return AuthMethod.HTTP;
            } else if (PARAM_AUTH_HTML.equalsIgnoreCase(authParam)) {
                return AuthMethod.HTML;
            }
        }
        if (databaseManager.getVariables().getWebDisableHtmlLogin()) {
            return AuthMethod.HTTP;
        }

        boolean useNewForm = MobileDetector.isEnabledFromCookie(request, "useNewForm").orElse(false);
        if (isApiRequest(request) && (!useNewForm || ApiHelper.isV2(request.getPathInfo()))) {
            return AuthMethod.HTTP;
        }
        return AuthMethod.HTML;
    }

    /**
     * Accept is compared with exact strings, so a browser header such as
     * "text/html,application/xhtml+xml" matches none of them and the decision falls to the URI
     * patterns and path extensions. A request without path info and without a pattern match counts
     * as non-API.
     */
    private boolean isApiRequest(UserPrincipalRequestWrapper request) {
        final String accept = request.getHeader("Accept");
        if ("text/html".equals(accept)) {
            return false;
        }
        if ("application/json".equals(accept) || "application/xml".equals(accept) || "text/xml".equals(accept)) {
            return true;
        }
        if (PRILOHA_PATTERN.matcher(request.getRequestURI()).find()) {
            return true;
        }
        if (STATUS_USER_PATTERN.matcher(request.getRequestURI()).matches()) {
            return true;
        }
        String path = request.getPathInfo();
        if (path == null) {
            return false;
        }
        // Extensions are checked case-sensitively on the path info, so ".JSON" does not count.
        return path.endsWith(".js") || path.endsWith(".xml") || path.endsWith(".json") || path.endsWith(".pdf") || path.endsWith(".csv") || path.endsWith(
            ".dbf") || path.endsWith(".isdoc") || path.endsWith(".isdocx") || path.endsWith(".peppol") || path.endsWith(".xls") || path.endsWith(".xlsx");
    }

    /**
     * A valid fallback parameter turns the 401 into a redirect. Otherwise a typed 401 is sent: its
     * message asks for a two-factor code when twoPhaseAuthenticated is FALSE, and gives the
     * generic authRequired text when it is null.
     */
    private void useHttpAuth(HttpServletRequest request, HttpServletResponse response, Boolean twoPhaseAuthenticated) throws IOException {
        if (shouldRedirectToFallback(request)) {
            redirectToFallbackUrl(request, response);
        } else {
            ResponseWithTypedError myResponse = new ResponseWithTypedError(request, response, null);
            boolean apiV2 = ApiHelper.isV2(request.getPathInfo());
            // XMLHttpRequest calls and v2 API paths get no WWW-Authenticate header, so browsers do
            // not open their credentials dialog for them.
            if (!apiV2 && !"XMLHttpRequest".equals(request.getHeader("X-Requested-With"))) {
                myResponse.addHeader("WWW-Authenticate", "Basic realm=\"FlexiBee\"");
            }
            if (Boolean.FALSE.equals(twoPhaseAuthenticated)) {
                myResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, localize(request, "twoPhaseAuthCodeRequired"));
            } else {
                myResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED, localize(request, "authRequired"));
            }
        }
    }

    /**
     * A blank fallback parameter is ignored. A non-blank invalid one raises
     * IllegalArgumentException out of the filter instead of producing a 401.
     */
    private boolean shouldRedirectToFallback(HttpServletRequest request) {
        String fallbackUrl = request.getParameter("fallback");
        if (fallbackUrl != null && !fallbackUrl.trim().isEmpty()) {
            if (!isValidFallbackUrl(fallbackUrl)) {
                throw new IllegalArgumentException("Invalid fallback URL syntax: " + fallbackUrl);
            }
            return true;
        }
        return false;
    }

    private boolean isValidFallbackUrl(String fallbackUrl) {
        // must start with / but not with //
        if (!fallbackUrl.startsWith("/") || fallbackUrl.startsWith("//")) {
            return false;
        }
        // must not contain \ (could be interpreted as / in some browsers)
        if (fallbackUrl.contains("\\")) {
            return false;
        }
        // must not contain control character
        for (char c : fallbackUrl.toCharArray()) {
            if (Character.isISOControl(c) || c == '\r' || c == '\n') {
                return false;
            }
        }
        try {
            URI uri = URI.create(fallbackUrl);
            // no absolute URL
            if (uri.getScheme() != null || uri.getAuthority() != null) {
                return false;
            }
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /**
     * Redirects to the fallback path with the original request appended as a url parameter. A
     * fragment in the fallback is moved into the encoded url value rather than kept on the
     * redirect. Example: fallback "/login#top" for "/c/demo/orders.json" with a=1 yields
     * "/login?url=%2Fc%2Fdemo%2Forders.json%3Fa%3D1%23top".
     */
    private void redirectToFallbackUrl(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String fallbackUrl = request.getParameter("fallback");
        String originalPath = getOriginalRequestUri(request);
        String originalQuery = buildOriginalQueryString(request);
        String originalUrl = originalPath + (originalQuery.isEmpty() ? "" : "?" + originalQuery);
        String baseFallback = fallbackUrl;
        String fragment = null;
        int hashIndex = fallbackUrl.indexOf('#');
        if (hashIndex >= 0) {
            baseFallback = fallbackUrl.substring(0, hashIndex);
            fragment = fallbackUrl.substring(hashIndex);
        }
        // Uses & when the fallback already has a query, so "/login?x=1" becomes
        // "/login?x=1&url=...".
        String redirectUrl = baseFallback + (baseFallback.contains("?") ? "&" : "?") + "url="
                + URLEncoder.encode(originalUrl + (fragment != null ? fragment : ""), StandardCharsets.UTF_8);
        response.sendRedirect(redirectUrl);
    }

    /**
     * Rebuilds the query from the parameter map without the fallback entry, keeping every value of
     * a repeated key: a=1 and a=2 become "a=1&a=2". The servlet parameter map also holds posted
     * form fields, so those appear in the rebuilt query too.
     */
    private String buildOriginalQueryString(HttpServletRequest request) {
        UriBuilder builder = UriBuilder.fromPath("");
        request.getParameterMap().entrySet().stream()
                .filter(t -> !"fallback".equals(t.getKey()))
                .forEach(e -> {
                    String key = e.getKey();
                    String[] values = e.getValue();
                    builder.queryParam(key, (Object[]) values);
                });
        String query = builder.build().getRawQuery();
        return query != null ? query : "";
    }

    /**
     * SSO configuration takes precedence. Next comes the old web UI login form when
     * FlexiBeeHandlerFilter.stayInOldWui says so for the default group, and otherwise the new web
     * UI path. doFilter passes ssoEnabled true, which also leaves out the auth=html parameter.
     */
    private void redirectUserToLoginForm(HttpServletRequest request, HttpServletResponse response, boolean ssoEnabled) throws IOException {
        String url;
        if (ssoEnabled && DatabaseManagerFactory.instance().getVariables().getAuthnType().isSsoAuthn()) {
            url = "/login-logout/sso";
        } else if (FlexiBeeHandlerFilter.stayInOldWui(request, () -> databaseManager.getDefaultIdCsSkupina())) {
            url = "/login-logout/login-form";
        } else {
            url = AppConstants.getWuiPath();
        }
        redirectUserWithReturnUrlParam(request, response, url, ssoEnabled ? null : PARAM_AUTH + '=' + PARAM_AUTH_HTML);
    }

    /**
     * Sends a 302 whose Location is targetUrl followed by the original URI and query as an encoded
     * returnUrl and any extra parameters. Example: targetUrl "/login-logout/sso" and request
     * "/c/demo/orders?x=1" give "/login-logout/sso?returnUrl=" followed by the encoded
     * "/c/demo/orders?x=1".
     */
    public static void redirectUserWithReturnUrlParam(HttpServletRequest request, HttpServletResponse response, String targetUrl, String extraParams) throws IOException {
        ResponseWithTypedError myResponse = new ResponseWithTypedError(request, response, null);
        myResponse.setStatus(HttpServletResponse.SC_MOVED_TEMPORARILY);
        String origUrl = getOriginalRequestUri(request);
        if (request.getQueryString() != null) {
            origUrl = origUrl + '?' + request.getQueryString();
        }
        myResponse.addHeader("Location", targetUrl + "?returnUrl=" + AuthnHelper.urlEncode(origUrl) + (extraParams != null ? ("&" + extraParams) : ""));
    }

    /**
     * For forwarded requests, the URI the client asked for is held in the standard forward
     * attribute, so returnUrl points back to that URI rather than to the forward target.
     */
    private static String getOriginalRequestUri(HttpServletRequest request) {
        if (request.getAttribute("javax.servlet.forward.request_uri") != null) {
            return (String) request.getAttribute("javax.servlet.forward.request_uri");
        } else {
            return request.getRequestURI();
        }
    }

    /**
     * Builds a Set-Cookie value scoped to the whole site. For example, id "abc" with secure true
     * gives "authSessionId=abc; Path=/; HttpOnly; SameSite=Lax; Secure". Every call in this filter
     * passes request.isSecure() as the flag.
     */
    public static String getAuthCookie(final String authSessionId, final boolean secure) {
        final String cookie = "authSessionId=" + authSessionId + "; Path=/; HttpOnly; SameSite=Lax";
        return secure ? (cookie + "; Secure") : cookie;
    }

    /**
     * Overload for typed ids; it formats the cookie from the raw string returned by getSessionId.
     */
    public static String getAuthCookie(final AuthSessionId authSessionId, final boolean secure) {
        return getAuthCookie(authSessionId.getSessionId(), secure);
    }
}
