/*
 * Logs users in on the server and records each login. authenticate builds a user authentication
 * facade from a refresh token or a user name and runs the shared Authentication check. It then
 * either reuses a known auth session, or passes the UserInfo through userAuthenticated
 * (license-based type switching, API access gating, last login or API date stamps) and registers a
 * new session through createUserSession. userEnteringCompany later prepares the per-company
 * database role, grants and password while holding this object's lock. Instance administration is
 * checked by client certificate fingerprints when an InstanceRegistry was supplied, and by Basic
 * credentials against the server auth configuration otherwise.
 */
package cz.talretro.net.server.login;

import cz.talretro.AppConstants;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.ServerAuthConf;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.client.CertificateFingerprintHelper;
import cz.talretro.client.KonektorAuthenticator;
import cz.talretro.client.RefreshTokenAuthenticator;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.ClientAuthenticator;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.connector.RefreshToken;
import cz.talretro.net.rmi.registry.ServletRegistry;
import cz.talretro.net.server.Authentication;
import cz.talretro.net.server.HttpCurrentRequest;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.cloud.InstanceRegistry;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.DefaultUserAuthenticationFacade;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.database.UserAuthenticationFacade;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.error.CompanyStateException;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.tcp.AuthSessionRegistry;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.service.WSServerStateException;
import cz.talretro.service.WSWrongUserTypeException;
import cz.talretro.service.exception.NamedUsersLimitExceededException;
import cz.talretro.service.exception.WSUserEmailDuplicatedException;
import cz.talretro.sql.v.CompanySchemaVersionInfo;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.Mutable;
import cz.talretro.util.PaymentRequiredException;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSUtils;
import cz.talretro.util.jdbc.JdbcException;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.LicencingMethod;
import cz.talretro.vo.license.License;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.sql.SQLException;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;
import java.util.regex.PatternSyntaxException;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.time.DateUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Default implementation of UserLoginManager. Most of its logic is located in the authenticate and userAuthenticated methods.
 */
public class UserLoginManagerImpl implements UserLoginManager {
    private static final Logger LOG = LoggerFactory.getLogger(UserLoginManagerImpl.class);

    /**
     * Validity window for password reset tokens, added to the current time in
     * generateResetTokenValidTo; a token created at 10:15 is valid until 11:15.
     */
    private static final int RESET_TOKEN_DURATION_HOURS = 1;
    /** From this date, only REST_API users can authenticate using REST-API (grace period until this date) */
    public static final LocalDate API_ACCESS_NORMAL_USER_RESTRICTION_START = LocalDate.of(2025, 7, 1);

    private final CentralServerDatabase csDatabase;
    private final ServerDbConnManager dbConnManager;
    private final Authentication authentication;
    private final DbConnConfig dbConnConfig;
    /**
     * Supplies the current instance id, which scopes session lookup and registration and appears
     * in log messages.
     */
    private final InstanceNameProvider instanceNameProvider;
    /**
     * If this is null, the Basic auth branch of instanceAdminAuth rejects every request.
     */
    private final ServerAuthConf serverAuthConf;
    /**
     * Null when the five-argument constructor is used; whether it is set decides which
     * instanceAdminAuth branch runs, certificate-based or Basic auth.
     */
    private final InstanceRegistry instanceRegistry;

    /**
     * Obtained through FlexiContainer in the constructor rather than injected; used for localized
     * messages and for disposing user contexts on logout.
     */
    private final CompanyManager companyManager;
    private final AuthSessionRegistry authSessionRegistry;

    /**
     * Passes a null InstanceRegistry, so objects built this way always check instance
     * administrators through Basic auth.
     */
    public UserLoginManagerImpl(
                                ServerConfiguration config,
                                CentralServerDatabase csDatabase,
                                ServerDbConnManager dbConnManager,
                                Authentication authentication,
                                InstanceNameProvider instanceNameProvider)
    {
        this(config, csDatabase, dbConnManager, authentication, instanceNameProvider, null);
    }

    public UserLoginManagerImpl(
                                ServerConfiguration serverConfig,
                                CentralServerDatabase csDatabase,
                                ServerDbConnManager dbConnManager,
                                Authentication authentication,
                                InstanceNameProvider instanceNameProvider,
                                InstanceRegistry instanceRegistry)
    {
        this.csDatabase = csDatabase;
        this.dbConnManager = dbConnManager;
        this.authentication = authentication;
        this.instanceNameProvider = instanceNameProvider;
        this.instanceRegistry = instanceRegistry;
        // Read once here; its name mangling is handed to every facade built in authenticate and is
        // used for all database role names.
        this.dbConnConfig = dbConnManager.getDbConnConfig();
        this.serverAuthConf = serverConfig.getServerAuthConf();

        this.companyManager = FlexiContainer.getMainComponentLazy(CompanyManager.class);
        this.authSessionRegistry = FlexiContainer.getMainComponentLazy(AuthSessionRegistry.class);
    }

    @Override
    public Authenticator authenticate(final KonektorAuthenticator authenticator, ClientType clientType)
        throws WSNotAuthorizedException
    {
        LOG.debug("authenticate(authenticator={}, clientType={})", authenticator, clientType);
        // A refresh-token login builds the facade from the token, any other login from the user
        // name; either way the facade is what Authentication checks and what later supplies the
        // UserInfo.
        UserAuthenticationFacade uif;
        if (authenticator.isForRefreshToken()) {
            // The cast relies on isForRefreshToken being true only for RefreshTokenAuthenticator
            // objects; any other type would fail here with ClassCastException.
            RefreshTokenAuthenticator refreshAuth = (RefreshTokenAuthenticator) authenticator;
            uif = new DefaultUserAuthenticationFacade(refreshAuth.getRefreshToken(),
                    csDatabase, dbConnConfig.nameMangling());
        } else {
            uif = new DefaultUserAuthenticationFacade(authenticator.getUser(),
                    csDatabase, dbConnConfig.nameMangling());
        }
        // check username and password
        authentication.authenticate(uif, authenticator, getCurrentRequest());
        // current user has been authenticated
        HttpCurrentRequest.setCurrentUser(uif.getUsername());
        // authentication ok, now use recycled authentication ticket
        ClientAuthenticator authToken = findAndIncrementSession(authenticator.getAuthSessionId());
        // Session reuse happens only after the credentials have passed, and it skips the user type
        // check, reset token clearing and userAuthenticated; a valid session id only has its usage
        // counted.
        if (authToken != null) {
            return authToken;
        }

        // user has been authenticated against the database, now create authentication ticket
        UserInfo userInfo = uif.getUserInfo();
        // rest-api users are allowed only for API requests
        if (NamedUserType.isRestApi(userInfo.getUserType()) && clientType != ClientType.API) {
            // When NamedUserType.isRestApi is true for the user's type and the client is not API,
            // the login fails before any reset token is cleared or session created.
            throw new WSWrongUserTypeException(userInfo.getUsername(), userInfo.getUserType());
        }
        // clear reset token before user is created through createUserSession()
        clearResetTokenByUserInfo(userInfo);
        // The order matters: userAuthenticated may change the user type or throw
        // PaymentRequiredException, so the session is created only after it returns, using the
        // UserInfo it may have updated.
        this.userAuthenticated(userInfo, clientType);
        return createUserSession(userInfo, clientType, false);
    }

    @Override
    public Authenticator authenticateSSO(String ssoIdentifier, ClientType clientType) throws WSNotAuthorizedException {
        LOG.debug("authenticateSSO(ssoIdentifier={}, clientType={})", ssoIdentifier, clientType);
        // Looks up the dedicated SSO identifier first, then treats the same value as a plain user
        // name; unlike authenticate there is no credential check, no REST_API client check and no
        // session reuse.
        UserInfo userInfo = csDatabase.findUserBySsoIdentifier(ssoIdentifier);
        if (userInfo == null) {
            userInfo = csDatabase.findUser(ssoIdentifier);
        }
        if (userInfo == null) {
            throw new WSNotAuthorizedException("User with given SSO identifier not found");
        }
        this.userAuthenticated(userInfo, clientType);
        return createUserSession(userInfo, clientType, false);
    }

    @Override
    public String generateResetToken() {
        // Gives a 36-character token: the UUID's 32 hex digits, with its four dashes turned into
        // underscores.
        return UUID.randomUUID().toString().replace('-', '_');
    }

    @Override
    public Date generateResetTokenValidTo() {
        // Uses the default time zone; adding hours rolls over day boundaries, so 23:30 becomes
        // 00:30 of the next day.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.HOUR, RESET_TOKEN_DURATION_HOURS);
        return c.getTime();
    }

    @Override
    public void clearResetTokenByUserInfo(UserInfo userInfo) {
        // A user with no token set causes no database write; null user info is ignored.
        if (userInfo != null && userInfo.isResetTokenFilled()) {
            csDatabase.clearResetToken(userInfo.getUsername());
        }
    }

    @Override
    public Authenticator createUserSession(UserInfo userInfo, ClientType clientType, boolean ignoreForLicense) {
        String instanceId = instanceNameProvider.getCurrent();
        // For webui demo, reuse existing session if exists
        if (clientType.isWebUI() && AuthSessionRegistry.isDemoSession(instanceNameProvider, userInfo.getUsername())) {
            Optional<AuthSessionInfo> asi = authSessionRegistry.getSessionsForUser(true, instanceId, "talretro", clientType, false).stream().findAny();
            if (asi.isPresent()) {
                return createAuthToken(asi.get());
            }
        }
        // Only web UI logins can be marked obsolete; the check runs before the new session is
        // registered, so it sees only the user's earlier sessions.
        boolean makeObsolete = clientType.isWebUI() && authSessionRegistry.isAlreadyAuthenticatedNamedUser(clientType, userInfo);
        // create new session
        AuthSessionInfo asi = new AuthSessionInfo(instanceId, userInfo, clientType, ignoreForLicense, makeObsolete);
        HttpServletRequest request = getCurrentRequest();
        // Without a current HTTP request, the client host comes from ServletRegistry; with one,
        // the remote address and every X-Forwarded-For entry are recorded.
        if (request == null) {
            asi.getAddresses().add(ServletRegistry.getClientHost());
        } else {
            asi.getAddresses().addAll(getAddresses(request));
            try {
                // The instance admin flag is set only if the same request passes
                // instanceAdminAuth; a failed check is swallowed, so an ordinary login still
                // succeeds, just without the flag.
                instanceAdminAuth(request);
                AuthSessionInfo.setInstanceAdmin(asi, true);
            } catch (UnauthorizedException e) {
            }
        }
        // The session is registered before the token is built, so the returned session id is
        // already valid for findAndIncrementSession.
        authSessionRegistry.register(asi);
        return createAuthToken(asi);
    }

    /**
     * Returns null for an unknown or invalid session id, so authenticate falls through to creating
     * a new session; a valid one has its usage counted before a token is built.
     */
    private ClientAuthenticator findAndIncrementSession(AuthSessionId authSessionId) {
        AuthSessionInfo asi = authSessionRegistry.validate(authSessionId);
        if (asi == null) {
            return null;
        }
        authSessionRegistry.incrementUsage(asi);
        return createAuthToken(asi);
    }

    /**
     * Both reused and new sessions go through here, so callers get the same three fields, all
     * taken from the registered AuthSessionInfo.
     */
    private ClientAuthenticator createAuthToken(AuthSessionInfo asi) {
        ClientAuthenticator authToken = new ClientAuthenticator();
        authToken.setAuthSessionId(asi.getAuthSessionId());
        authToken.setUser(asi.getUsername());
        authToken.setUserInfo(asi.getUserInfo());
        return authToken;
    }

    private HttpServletRequest getCurrentRequest() {
        return HttpCurrentRequest.getCurrentRequest();
    }

    @Override
    public void instanceAdminAuth(HttpServletRequest request) throws UnauthorizedException {
        // Both branches require HTTPS; a plain request fails before any header or certificate is
        // read.
        if (!request.isSecure()) {
            throw new UnauthorizedException("Secure connection is required");
        }
        if (instanceRegistry != null) {
            // New: Certificate based instance administration
            try {
                // The standard servlet attribute holding the client certificate chain; element 0
                // is the client's own certificate, and the last element is checked as the proxy
                // certificate when an admin key header is sent.
                X509Certificate[] certs = (X509Certificate[]) request.getAttribute("javax.servlet.request.X509Certificate");
                // admin key may be sent either in the plain or in the X- prefixed header
                String authAdminKey = StringUtils.trimToNull(request.getHeader("InstanceAdminKey") != null
                      ? request.getHeader("InstanceAdminKey")
                      : request.getHeader("X-InstanceAdminKey"));

                // An empty chain is refused even when an admin key header is present, because the
                // proxy check needs the chain.
                if (certs == null || certs.length == 0) {
                    throw new UnauthorizedException("No cert chain");
                }
                // using instance admin key
                verifyClientCert(authAdminKey != null ? authAdminKey : CertificateFingerprintHelper.getSha1Fingerprint(certs[0]));
                // admin key in header with attached client cert -> verify the proxy cert
                if (authAdminKey != null) {
                    // The header path also requires the last certificate of the chain to be a
                    // registered CA certificate whose CN matches that instance's regex; with a
                    // one-certificate chain this is the same certificate as certs[0].
                    verifyProxyCert(certs[certs.length - 1]);
                }
            } catch (CertificateEncodingException e) {
                // Both failure types become UnauthorizedException, which is the only exception
                // this method declares.
                String msg = String.format("Certificate encoding problem: %s", e.getMessage());
                throw new UnauthorizedException(msg);
            } catch (WSBusinessException e) {
                throw new UnauthorizedException(e.getMessage());
            }
        } else {
            // Old: Server auth based instance administration
            if (serverAuthConf == null) {
                throw new UnauthorizedException("Server authentication not activated in server-auth.xml");
            }
            // The header holds Base64 of user:password and is split at the first colon, so
            // passwords may contain colons; decoded text user:p:w gives user "user" and password
            // "p:w".
            String auth = request.getHeader("Authorization");
            if (auth == null || !auth.startsWith("Basic ")) {
                throw new UnauthorizedException("Server authentication is required");
            }
            try {
                String authInfo = auth.substring("Basic ".length());
                String info = new String(Base64.decodeBase64(authInfo.getBytes("utf-8")), "utf-8");
                int separator = info.indexOf(':');
                if (separator < 0) {
                    throw new UnauthorizedException("Invalid server authentication");
                }
                String username = info.substring(0, separator);
                String password = info.substring(separator + 1);
                // The credentials are checked together with the request URI, so the server auth
                // configuration can answer per path.
                if (!serverAuthConf.authenticate(username, password, request.getRequestURI())) {
                    throw new UnauthorizedException("Invalid server authentication");
                }
            } catch (UnsupportedEncodingException e) {
                // UTF-8 is a charset that every Java runtime must support, so this branch is not
                // expected to run.
                throw new UnauthorizedException(e.getMessage());
            }
        }
    }

    private void verifyClientCert(String fingerprint) throws WSBusinessException {
        Mutable<Boolean> certVerified = new Mutable<>(false);
        // Visits instances through visitInHierarchy; the callback returns false after a match and
        // true to keep looking. Mutable carries the result out, because a lambda may only capture
        // effectively final locals.
        instanceRegistry.visitInHierarchy(visitor -> {
            // Plain string equality: the fingerprint must match the registry's stored form
            // exactly, including case and separators.
            boolean fingerprintVerified = fingerprint.equals(visitor.getAdminKeyFingerprint());
            if (fingerprintVerified) {
                certVerified.set(true);
                return false;
            }
            return true;
        });
        if (!certVerified.get()) {
            throw new WSBusinessException(String.format("Admin key for instance '%s' not verified", instanceRegistry.getCurrent()));
        }
    }

    private void verifyProxyCert(X509Certificate cert) throws WSBusinessException, CertificateEncodingException {
        if (cert == null) {
            throw new WSBusinessException("No proxy cert");
        }
        // Unlike verifyClientCert, the walk starts from an explicit instance id, and that id is
        // also quoted in every error message.
        String instanceId = instanceRegistry.getCurrent();
        String certFingerprint = CertificateFingerprintHelper.getSha1Fingerprint(cert);
        String certCN = getCommonName(cert);
        Mutable<Boolean> certVerified = new Mutable<>(false);
        instanceRegistry.visitInHierarchy(instanceId, visitor -> {
            // Once a CA fingerprint matches, a failing CN is thrown from inside the visitor rather
            // than returning true to try other instances.
            boolean fingerprintVerified = certFingerprint.equals(visitor.getCaCertFingerprint());
            if (fingerprintVerified) {
                String cnRegex = visitor.getCaCommonNameRegex();
                try {
                    // String.matches needs the whole CN to match: regex proxy\d+ accepts proxy7
                    // but not proxy7x.
                    if (!certCN.matches(cnRegex)) {
                        throw new WSBusinessException(String.format("Invalid proxy CN '%s' (expected %s) in instance '%s'", certCN, cnRegex, instanceId));
                    }
                } catch (PatternSyntaxException e) {
                    throw new WSBusinessException(String.format("Invalid CN regex: %s (%s) in instance '%s'", cnRegex, e.getMessage(), instanceId));
                }
                certVerified.set(true);
                return false;
            }
            return true;
        });
        if (!certVerified.get()) {
            throw new WSBusinessException(String.format("CA cert for instance '%s' not verified", instanceId));
        }
    }

    private static String getCommonName(X509Certificate cert) throws WSBusinessException {
        try {
            // getRdns lists RDNs in reverse of the string order, and the first CN found is
            // returned: subject CN=a,OU=b,CN=c yields c.
            for (Rdn rdn : new LdapName(cert.getSubjectX500Principal().getName()).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return String.valueOf(rdn.getValue());
                }
            }
        } catch (InvalidNameException e) {
            throw new WSBusinessException(String.format("Invalid proxy subject: %s", e.getMessage()));
        }
        // Reached when the subject parses but has no CN attribute.
        throw new WSBusinessException("No CN in proxy cert");
    }

    public List<String> getAddresses(HttpServletRequest request) {
        // The remote address comes first, then each comma-separated X-Forwarded-For entry, trimmed
        // and in header order. Remote address R with header "A, B" gives [R, A, B]. An empty entry
        // between two commas is kept as an empty string.
        List<String> addresses = new ArrayList<>();
        addresses.add(request.getRemoteAddr());
        String header = request.getHeader("X-Forwarded-For");
        if (header != null) {
            for (String name : header.split(",")) {
                addresses.add(name.trim());
            }
        }
        return addresses;
    }

    @Override
    public void userAuthenticated(UserInfo userInfo, ClientType clientType) throws PaymentRequiredException {
        if (userInfo == null) {
            throw new IllegalStateException("UserInfo for newly authenticated user can't be null.");
        }

        // The helper is chosen by the user's license group, so each group is checked against its
        // own license.
        CsLicenseHelper licHelper = CsLicenseHelper.instance(userInfo.getLicenseGroup());

        // [Authentication & Concurrent session licence] Switch auto user
        try {
            License lic = licHelper.getApplicationLicense();
            // Type switching runs only under named-user licenses; a license read failure is logged
            // and the login goes on without switching.
            if (LicencingMethod.NAMED_USERS.equals(lic.getLicencingMethod())) {
                if (userInfo.getUserType() == NamedUserType.AUTOMATIC) {
                    switchAutomaticUser(userInfo);
                } else if (userInfo.getUserType() == NamedUserType.REST_API_INACTIVE) {
                    // Passing true means a full REST-API quota stops this login with
                    // PaymentRequiredException instead of leaving the user inactive.
                    switchInactiveRestApiUser(userInfo, true);
                }
            }
        } catch (VerificatorException ex) {
            LOG.error("Error while reading license.", ex);
        }

        // Switch REST-API access of current user to true (if feature enabled in grace period) and update last login/API date
        if (clientType == ClientType.API) {
            // The grace period is judged by the server's local date; once it is reached, this is
            // false for good.
            boolean isApiAccessGracePeriod = LocalDate.now().isBefore(API_ACCESS_NORMAL_USER_RESTRICTION_START);
            try {
                License lic = licHelper.getApplicationLicense();
                boolean isApiAccessEnableable = lic.isRestApiAccessEnableable();
                // During the grace period, a license that allows it turns on API access for the
                // user and saves it, so after the grace period the same user passes the check
                // below as long as the license still allows API access.
                if (isApiAccessGracePeriod && isApiAccessEnableable && !userInfo.isApiAccessEnabled()) {
                    userInfo.setApiAccessEnabled(true);
                    csDatabase.createOrUpdateUserInfo(userInfo);
                }
                // users other than REST_API cannot login via REST-API after the grace period unless API access is enabled
                if (userInfo.getUserType() != NamedUserType.REST_API) {
                    // After the grace period, a user who is not REST_API needs both a license that
                    // allows API access and the user's own flag. For example, an allowing license
                    // with the flag off gives PaymentRequiredException; REST_API users skip this
                    // check entirely.
                    if (!isApiAccessGracePeriod) {
                        // block API access if the license does not allow it or the user has it disabled
                        if (!isApiAccessEnableable || !userInfo.isApiAccessEnabled()) {
                            Locale locale = LocaleResolver.getDefaultLocale();
                            // The API login can be used only for the licence with paid access to API (available in web interface in section License and Subscriptions)
                            BundleAccessor bundleAccessor = companyManager.getBundleAccessor(locale);
                            String msg = bundleAccessor.getMessage("apiAccessNotEnabled", "Přístup uživatele k API lze povolit pouze na licenci se zakoupeným přístupem k API (možno aktivovat ve webovém rozhraní v sekci Licence a předplatné).");
                            throw new PaymentRequiredException(msg);
                        }
                    }
                }

                Date lastApiDate = userInfo.getLastApiDate();
                // API logins set the last API date at most once per calendar day and leave the
                // last login date unchanged.
                if (lastApiDate == null || !DateUtils.isSameDay(lastApiDate, new Date())) {
                    updateLastApiDate(userInfo.getUsername());
                }
            } catch (VerificatorException ex) {
                LOG.error("Error while reading license.", ex);
            } catch (NamedUsersLimitExceededException | WSUserEmailDuplicatedException e) {
                throw new RuntimeException(e);
            }
        } else {
            // update last login date
            Date lastLoginDate = userInfo.getLastLoginDate();
            // Non-API logins write the last login date only when it is unset or falls on a
            // different day than now.
            if (lastLoginDate == null || !DateUtils.isSameDay(lastLoginDate, new Date())) {
                updateLastLoginDate(userInfo.getUsername());
            }
        }
    }

    /**
     * Create or update (fix) database role (user) for given user.
     */
    protected void createOrFixDbUserIfNeeded(WSDatabaseUtil dbUtil, UserInfo userInfo) {
        // The expected role name is the mangled user name; comparing it with the stored name
        // detects first logins (stored null) and users whose mangled name has changed.
        String expectedDbUserName = createDbUserName(userInfo);
        String storedDbUserName = userInfo.getDbUsername(); // can be null, when it is first login of the user

        try {
            if (!expectedDbUserName.equals(storedDbUserName)) {
                // do these actions only, when new user name is different from what we have in CS database
                fixDbUserIfNeeded(dbUtil, expectedDbUserName, storedDbUserName); // renames the user if needed
                // The expected name is stored even when no rename took place, e.g. when the stored
                // role was missing or the expected role already existed.
                userInfo.setDbUsername(expectedDbUserName);
                // The central record is written only when its schema is current; otherwise the new
                // name lives only on this UserInfo.
                if (csDatabase.isSchemaUpToDate()) {
                    csDatabase.createOrUpdateUserInternal(userInfo);
                }
            }
            // but next actions should be done every time, we are not sure the users exists or not
            dbUtil.createUserIfNeeded(userInfo.getDbUsername()); // creates the user if needed
        } catch (SQLException e) {
            // SQL failures from the rename, the record update or the role creation all surface as
            // WSServerRTException.
            throw new WSServerRTException("DB user preparation failed", e);
        }
    }

    @Override
    public void setupDbUsernameIfEmpty(UserInfo userInfo) {
        // configure database username if not set yet
        if (StringUtils.isEmpty(userInfo.getDbUsername())) {
            // Null and empty names both count as unset; an existing name is never replaced, even
            // if mangling would now give a different one.
            userInfo.setDbUsername(createDbUserName(userInfo));
        }
    }

    private String createDbUserName(UserInfo userInfo) {
        return dbConnConfig.nameMangling().mangleRoleName(userInfo.getUsername());
    }

    private void fixDbUserIfNeeded(WSDatabaseUtil dbUtil, String expectedName, String storedName) throws SQLException {
        // Renames only when the stored role exists and the expected one does not. If both exist,
        // nothing is renamed and the caller simply switches to the expected name; if neither
        // exists, createUserIfNeeded creates it afterwards.
        if (StringUtils.isNotEmpty(storedName)
                && dbUtil.existsRole(storedName) // we have user with stored name, but maybe it was already renamed manually and stored name still waits for update (below)
                && !dbUtil.existsRole(expectedName))
        {
            // rename the user and make sure it can log in
            dbUtil.renameRole(storedName, expectedName);
            dbUtil.ensureRoleWithLogin(expectedName);
        }
    }

    @Override
    public String setupDbPasswordIfEmpty(UserInfo userInfo, String companyId) {
        // Returns null when the central database has no password support; otherwise returns the
        // stored password, creating one only when none is stored.
        if (csDatabase.isDatabasePasswordSupported()) {
            String currentDbPassword = csDatabase.fetchDatabasePassword(userInfo.getUsername());
            if (StringUtils.isEmpty(currentDbPassword)) {
                String newDbPassword = generateRandomDbPassword();
                // The new password is saved centrally first and then set on the role for the given
                // company; the same value is returned to the caller.
                csDatabase.changeDatabasePassword(userInfo, newDbPassword);
                csDatabase.alterDbRolePassword(userInfo, newDbPassword, companyId);
                return newDbPassword;
            } else {
                return currentDbPassword;
            }
        }
        return null;
    }

    private String generateRandomDbPassword() {
        // 20 random bytes, hex-encoded, give a 40-character lowercase password.
        byte[] b = new byte[20];
        new SecureRandom().nextBytes(b);
        return new String(Hex.encodeHex(b));
    }

    @Override
    public void userEnteringCompany(UserInfo userInfo, String companyId) {
        LOG.debug("userEnteringCompany(userInfo={}, companyId={})", userInfo, companyId);
        long start = System.currentTimeMillis();
        synchronized (this) { // render serialized access to adjust user database credentials (if necessary)
            try {
                // A company whose database record exists but is not established is refused with
                // its state; a missing record does not stop the setup.
                DatabaseInfo di = csDatabase.findDatabaseInfo(companyId);
                if(di != null && !di.isEstablished()){
                    throw new CompanyStateException(companyId, di.getStavEnum());
                }

                // Company role, user role, grants and the username sync all run in one transaction
                // on the company's own connection source.
                TxManager.onetime(dbConnManager.getConnectionSource(companyId))
                    .doInTransaction(jdbc -> {
                        try {
                            WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
                            dbUtil.createOrFixCompanyRole(companyId);
                            createOrFixDbUserIfNeeded(dbUtil, userInfo);
                            dbUtil.grantAccessIfNeeded(companyId, userInfo.getDbUsername());
                            CompanySchemaVersionInfo resolver = CompanySchemaVersionInfo.getInstance(jdbc.connection);
                            if (resolver.isDbUsernameSupported()) {
                                syncDbUsername(jdbc, userInfo.getUsername(), userInfo.getDbUsername());
                            }
                        } catch (Throwable e) {
                            // rethrow lets any throwable, checked or not, leave the lambda
                            // unwrapped.
                            throw rethrow(e);
                        }
                    }, SQLException.class);
                // The password step runs after the transaction, once the role and grants are in
                // place, and goes through the central database.
                setupDbPasswordIfEmpty(userInfo, companyId);
                LOG.info("User '{}' entered company '{}', time: {} ms", userInfo, companyId, System.currentTimeMillis() - start);
            } catch (Exception e) {
                // Every failure, including CompanyStateException, reaches callers wrapped in
                // WSServerRTException.
                throw new WSServerRTException("userEnteringCompany", e);
            }
        }
    }

    void syncDbUsername(JdbcTemplate jdbc, String username, String dbUsername) throws JdbcException {
        LOG.debug("syncDbUsername(jdbc={}, username={}, dbUsername={})", jdbc, username, dbUsername);
        // The company table stores the unmangled form of the role name, keyed by the application
        // user name.
        String expectedDbUsername = dbConnConfig.nameMangling().unmangle(dbUsername);
        String oldDbUsername = jdbc.queryForString("SELECT dbusername FROM wuzivatel WHERE kod = ?",
                new Parameter[]{Parameters.string(username)});

        // A write happens only when the stored value differs, so repeated company entries cost one
        // query each.
        if (!expectedDbUsername.equals(oldDbUsername)) {
            int updated = jdbc.update("UPDATE wuzivatel SET dbusername = ? WHERE kod = ?",
                    new Parameter[]{Parameters.string(expectedDbUsername),
                    Parameters.string(username)});
            // The update count is zero when no row has that user name; nothing is logged in that
            // case.
            if (updated >= 1) {
                LOG.info("Database name '{}' for user '{}' was synchronized", expectedDbUsername, username);
            }
        }
    }

    @Override
    public String normalizeLoginName(String login) {
        // NFD splits accented letters into a base letter plus combining marks, and the marks are
        // removed. Every remaining character outside ASCII \p{Graph}, such as a space, becomes an
        // underscore, and the result is lowercased: "Žluť Ko" becomes "zlut_ko".
        return Normalizer.normalize(login, Normalizer.Form.NFD)
                .replaceAll("\\p{InCombiningDiacriticalMarks}", "")
                .replaceAll("[^\\p{Graph}]", "_")
                .toLowerCase();
    }

    @Override
    public void logoutUser(String instanceId, String username) {
        LOG.debug("logoutUser(instanceId={}, username={})", instanceId, username);
        // User contexts are disposed first, then every session of the user on that instance, and
        // finally the stored refresh token is cleared.
        companyManager.disposeUserContexts(instanceId, username);
        for (AuthSessionInfo asi : authSessionRegistry.getSessionsByUsername(instanceId, username, null)) {
            authSessionRegistry.disposeSession(instanceId, asi.getAuthSessionId());
        }
        clearRefreshToken(username);
    }

    /**
     * For users with AUTOMATIC user type this method will switch type to either NORMAL
     * (when there is space for them under named users limit) or to READ_ONLY
     * (when there is not space in licence named users limit).
     */
    private void switchAutomaticUser(UserInfo ui) {
        // A null type counts as AUTOMATIC; any other type leaves the method with nothing changed.
        final NamedUserType oldUserType = WSUtils.defaultIfNull(ui.getUserType(), NamedUserType.AUTOMATIC);
        if (oldUserType != NamedUserType.AUTOMATIC) {
            return;
        }
        OpaqueId userLicenseGroup = ui.getLicenseGroup();
        try {
            CsLicenseHelper userLicHelper = CsLicenseHelper.instance(userLicenseGroup);
            License userGroupLicense = userLicHelper.getApplicationLicense();
            final int namedUsersLimit = userGroupLicense.getNamedUsers();
            // set the NamedUserType according to the situation in licence
            ui.setUserType(getNewUserTypeForAutoUser(namedUsersLimit, userLicenseGroup, ui));
            // and persist new UserInfo record
            try {
                // If saving as NORMAL hits the named-user limit, the user is stored as READ_ONLY
                // through the internal save instead.
                csDatabase.createOrUpdateUserInfo(ui);
            } catch (NamedUsersLimitExceededException e) {
                // limit exceeded -> fall back to READ_ONLY
                ui.setUserType(NamedUserType.READ_ONLY);
                csDatabase.createOrUpdateUserInternal(ui);
            } catch (WSUserEmailDuplicatedException e) {
				// On a duplicate email the new type stays on the object but is not saved, and the
				// switch message below is still logged.
				LOG.error("Switch automatic user failed due to duplicated email, but email check shouldn't be performed");
			}
            LOG.info(getSwitchedUserMessage(ui, oldUserType));
        } catch (VerificatorException e) {
            LOG.error(String.format(
                        "Could not switch automatic user '%s' due to license problem in group '%s': %s",
                        ui.getUsername(), userLicenseGroup, e.getMessage()), e);
        }
    }

    /**
     * Protected so that subclasses can change the wording; it reads the user type after the
     * switch.
     */
    protected String getSwitchedUserMessage(UserInfo ui, NamedUserType oldUserType) {
        return String.format("User '%s' @ '%s' was switched from %s type to %s.",
                ui, instanceNameProvider.getCurrent(), oldUserType, ui.getUserType());
    }

    /**
     * For users with INACTIVE_API user type this method will switch type to REST_API
     * when there is space for them under named users limit.
     */
    private void switchInactiveRestApiUser(UserInfo userInfo, boolean throwException) throws PaymentRequiredException {
        // set user type to REST_API
        final NamedUserType oldUserType = userInfo.getUserType();
        // The type is set before saving because the save enforces the REST_API limit; on failure
        // the previous type is put back on the object.
        userInfo.setUserType(NamedUserType.REST_API);

        try {
            csDatabase.createOrUpdateUserInfo(userInfo); // throws NamedUsersLimitExceededException, if limit for this type exceeded
            LOG.info(getSwitchedUserMessage(userInfo, oldUserType));
        } catch (NamedUsersLimitExceededException e) {
            userInfo.setUserType(oldUserType);
            if (throwException) {
                String msg = companyManager
                    .getBundleAccessor(LocaleResolver.getDefaultLocale())
                    .getMessage("restApiUsersLimitExceeded", "Tento účet nelze použít pro přístup k REST-API. Licencovaný počet REST-API uživatelů byl vyčerpán. Pro úpravu licence, prosíme, kontaktuje obchodní oddělení "+ AppConstants.getApplicationTitle()+".");
                throw new PaymentRequiredException(msg);
            }
        } catch (WSUserEmailDuplicatedException e) {
			// Here the object keeps REST_API even though the save failed, and no exception reaches
			// the caller.
			LOG.error("Switch automatic user failed due to duplicated email, but email check shouldn't be performed");
		}
    }

    /**
     * There are several business rules for detecting the NamedUserType (given *namedUsersLimit* and *licenseGroup*) for AUTOMATIC user.
     * First some context info (boolean evaluations) are prepared, then the new role is evaluated.
     */
    private NamedUserType getNewUserTypeForAutoUser(final int namedUsersLimit, final OpaqueId licenseGroup, UserInfo ui) {
        // Counts the group's NORMAL users. With limit 5: a count of 5 or more gives READ_ONLY, 3
        // or less gives NORMAL, and 4 leaves exactly one slot, decided below. A limit of 0 always
        // gives READ_ONLY.
        int namedUsersCount = csDatabase.getNamedUsersCount(NamedUserType.NORMAL, licenseGroup, null);
        final boolean isMoreThanOneSlotFree = namedUsersCount + 1 < namedUsersLimit;
        final boolean hasNoFreeSlot = namedUsersCount >= namedUsersLimit;
        if (hasNoFreeSlot) {
            return NamedUserType.READ_ONLY;
        } else if (isMoreThanOneSlotFree) {
            return NamedUserType.NORMAL;
        } else {
            // situation when there is only one free slot
            boolean isDefaultGroup = csDatabase.isDefaultGroup(licenseGroup);
            if (!isDefaultGroup) {
                // not the default group -> user remains NORMAL
                return NamedUserType.NORMAL;
            } else {
                int namedAdminsCount = csDatabase.getNamedAdminsCount(NamedUserType.NORMAL, licenseGroup);
                boolean hasAdmin = namedAdminsCount > 0;
                boolean isUserAdmin = ui.isLicenseMgmt() && ui.isManageAll();
                if (!hasAdmin && !isUserAdmin) {
                    // the only free slot is allocated for the Admin user
                    return NamedUserType.READ_ONLY;
                } else {
                    // there already is a NORMAL admin or this user is an admin
                    // -> this last free "limit" slot is used for this user
                    return NamedUserType.NORMAL;
                }
            }
        }
    }

    @Override
    public void limitNamedUsers(OpaqueId licenseId, String excludedUser) {
        try {
            CsLicenseHelper licHelper = CsLicenseHelper.instance(licenseId);
            // Acts only under named-users licenses; excludedUser is passed to every count and
            // switch call.
            if (licHelper.isNamedUsersLicense()) {
                License lic = licHelper.getApplicationLicense();
                int namedUsersLimit = lic.getNamedUsers();
                int namedApiUsersLimit = lic.getEffectiveApiUsers();
                // Strictly greater: with limit 3, four NORMAL users trigger the switch to
                // AUTOMATIC, while exactly three do not.
                if (csDatabase.getNamedUsersCount(NamedUserType.NORMAL, licenseId, excludedUser) > namedUsersLimit) {
                    // too many users with NORMAL type -> switch some to AUTOMATIC
                    csDatabase.switchNormalUsersToAutomatic(licenseId, excludedUser);
                    LOG.info("There was too many NORMAL users at instance '{}'. Switching them to AUTOMATIC.",
                            instanceNameProvider.getCurrent());
                }

                // REST_API overflow is measured against the effective API user limit and acted on
                // only when the license limits REST-API users.
                if (csDatabase.getNamedUsersCount(NamedUserType.REST_API, licenseId, excludedUser) > namedApiUsersLimit && lic.isLimitRestApiUsers()) {
                    csDatabase.switchApiUserToInactive(licenseId, excludedUser);
                    LOG.info("There was too many REST_API users at instance '{}'. Switching them to INACTIVE.",
                            instanceNameProvider.getCurrent());
                }
            }
        } catch (VerificatorException e) {
            // A license read failure leaves all users as they are and only logs the problem.
            LOG.error(String.format(
                        "Named users not limited due to license problem: %s", e.getMessage()), e);
        }
    }

    @Override
    public LocalDateTime parseClientTime(HttpHeaders httpHeaders) throws DateTimeParseException {
        // Only the first otp-timestamp value is used. The pattern expects two-digit day and month
        // and a four-digit year with dots, then a comma and a space, the hour without padding,
        // minutes and seconds, and a comma with milliseconds. A malformed value throws, and a
        // missing header returns null.
        List<String> requestHeader = httpHeaders.getRequestHeader("otp-timestamp");
        if (requestHeader != null && requestHeader.size() > 0) {
            String header = requestHeader.get(0);
            return LocalDateTime.parse(header, DateTimeFormatter.ofPattern("dd.MM.yyyy', 'H:mm:ss,SSS"));
        } else {
            return null;
        }
    }

    @Override
    public RefreshToken generateRefreshToken(String username) throws WSServerStateException {
        return csDatabase.generateNewRefreshToken(username);
    }

    @Override
    public void clearRefreshToken(String username) {
        csDatabase.clearRefreshToken(username);
    }

    @Override
    public void updateLastLoginDate(String username) {
        csDatabase.updateLastLoginDate(username);
    }

    @Override
    public void updateLastApiDate(String username) {
        csDatabase.updateLastApiDate(username);
    }

    /** Rethrows the given throwable without wrapping it (also checked exceptions). */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is not checked at run time, so the throwable is thrown
        // as it is, and the compiler lets checked exceptions through without a throws clause. The
        // RuntimeException return type only lets callers write throw rethrow(e); the method never
        // returns.
        throw (T) thrown;
    }
}
