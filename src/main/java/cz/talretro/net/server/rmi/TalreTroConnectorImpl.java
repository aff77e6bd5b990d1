/*
 * Serves the server side of the remote connector: company records, users, access rights, licenses,
 * database roles, connection URLs and client sessions. A static initializer builds one shared
 * instance from container components, wraps it in a transaction proxy when the central database
 * exposes a TxManager, and then wraps it in the company and user setting proxies. Nearly every
 * public method first runs checkAuthAndServerState, which checks the authenticator and then the
 * warranty. It then authenticates the caller and delegates to the central server database, to a
 * transaction on the "postgres" server connection, or to the license and session helpers. The
 * fields are set once during class initialization and are shared by all calls.
 */
package cz.talretro.net.server.rmi;

import cz.talretro.WSApplicationException;
import cz.talretro.api.ConnectionType;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.EvidenceType;
import cz.talretro.api.HostAndPort;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.SmtpConf;
import cz.talretro.client.KonektorAuthenticator;
import cz.talretro.net.connector.AuthInformation;
import cz.talretro.net.connector.AuthSession;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.connector.CompanySession;
import cz.talretro.net.connector.CompanySessionId;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.connector.DatabaseExists;
import cz.talretro.net.connector.KeepAliveResponse;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.connector.TempObjectStoreInfo;
import cz.talretro.net.connector.TalreTroConnector;
import cz.talretro.net.rmi.registry.PublishAs;
import cz.talretro.net.server.Authentication;
import cz.talretro.net.server.CurrentHostAndPort;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.database.AbstractDbNameMangling;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.database.DbNameMangling;
import cz.talretro.net.server.database.HasTxManager;
import cz.talretro.net.server.database.ServerConnectionSource;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.events.AsyncEvent;
import cz.talretro.net.server.events.EventContext;
import cz.talretro.net.server.events.EventReason;
import cz.talretro.net.server.events.MailEventLoop;
import cz.talretro.net.server.http.LocaleResolver;
import cz.talretro.net.server.http.error.CompanyNotFoundException;
import cz.talretro.net.server.http.error.CompanyStateException;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.objectstore.ObjectStoreHelper;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.IntercomUserSync;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.tcp.AuthSessionRegistry;
import cz.talretro.net.server.tcp.ConnectionRegistryHolder;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.LicenseCheckerService;
import cz.talretro.service.WSAlreadyAuthenticatedException;
import cz.talretro.service.WSBlockedException;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSCompanyNotFoundException;
import cz.talretro.service.WSCompanyStateException;
import cz.talretro.service.WSNotAuthorizedException;
import cz.talretro.service.WSNotAuthorizedOperationException;
import cz.talretro.service.WSServerRTException;
import cz.talretro.service.WSServerStateException;
import cz.talretro.service.exception.NamedUsersLimitExceededException;
import cz.talretro.service.exception.WSUserEmailDuplicatedException;
import cz.talretro.service.mail.MailException;
import cz.talretro.service.mail.ServerMailer;
import cz.talretro.sql.CentralServerSqlSchemaManager;
import cz.talretro.sql.CompanySqlSchemaManager;
import cz.talretro.sql.FixLobsOwnerException;
import cz.talretro.sql.SqlRuntimeException;
import cz.talretro.sql.v.CompanySchemaVersionInfo;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.RestoreSkipList;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSUtils;
import cz.talretro.util.jdbc.ConnectionSource;
import cz.talretro.util.jdbc.JdbcException;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.util.jdbc.TxProxy;
import cz.talretro.util.jdbc.TxProxyExceptionHandler;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.ConnectionInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.ServerInfo;
import cz.talretro.vo.SettingInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.License;
import cz.talretro.vo.license.LicenseData;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@PublishAs(as = TalreTroConnector.class)
public class TalreTroConnectorImpl implements TalreTroConnector {

    private static final Logger LOG = LoggerFactory
            .getLogger(TalreTroConnectorImpl.class);

    /**
     * Passed to TxProxy.create when the instance is wrapped. A JdbcException is rethrown as
     * WSServerRTException, tagged with the name of the proxied method. Any other throwable is only
     * logged: at warn with its stack trace when WSApplicationException.isStackTraceUseful accepts
     * it, otherwise at info with just the method name and the exception text.
     */
    private static final TxProxyExceptionHandler WSCI_EXCEPTION_HANDLER = (Throwable original, Method method) ->
    {
        if (original instanceof JdbcException) {
            throw new WSServerRTException(method.getName(), original);
        }
        if (WSApplicationException.isStackTraceUseful(original)) {
            LOG.warn("Ignored exception ...", original);
        } else {
            LOG.info("Ignored exception in {}: {}", method.getName(), original.toString());
        }
    };

    /**
     * After class initialization this holds the outermost wrapper (the user setting proxy), not
     * the bare object whose fields the static block fills in.
     */
    private static TalreTroConnectorImpl instance;

    private DatabaseManager databaseManager;

    private CentralServerDatabase csDatabase;

    private ServerDbConnManager serverConnManager;

    private TxManager defaultDb;

    private UserLoginManager userLoginManager;

    private InstanceNameProvider instanceNameProvider;

    private Authentication authentication;

    private AuthSessionRegistry authSessionRegistry;

    private ServerMailer serverMailer;

    static {
        // Runs once when the class loads. It needs the container's main components to exist by
        // then, because every field is resolved here and never reassigned.
        CentralServerDatabase csDatabase = FlexiContainer.getMainComponent(CentralServerDatabase.class);
        // Only a central database that exposes its TxManager gets the transactional proxy.
        // Otherwise a plain instance is used, and the exception handler above never comes into
        // play.
        if (csDatabase instanceof HasTxManager) {
            TxManager txManager = ((HasTxManager) csDatabase).getTxManager();
            instance = TxProxy.create(TalreTroConnectorImpl.class, txManager, WSCI_EXCEPTION_HANDLER);
        } else {
            instance = new TalreTroConnectorImpl();
        }
        // The fields are set on the object just created (proxy or plain) before it is wrapped
        // again below, so the wrappers are built around a fully configured object.
        instance.csDatabase = csDatabase;
        instance.databaseManager = FlexiContainer.getMainComponent(DatabaseManager.class);
        ServerDbConnManager dbConnManager = FlexiContainer.getMainComponent(ServerDbConnManager.class);
        instance.serverConnManager = dbConnManager;
        // Transaction manager on the server connection named "postgres". Cluster-level work such
        // as checking database existence, granting or revoking roles, and creating or deleting
        // company databases runs through it instead of through a company database.
        instance.defaultDb = new TxManager(new ServerConnectionSource(dbConnManager, "postgres"));
        instance.userLoginManager = FlexiContainer.getMainComponent(UserLoginManager.class);
        instance.instanceNameProvider = FlexiContainer.getMainComponent(InstanceNameProvider.class);
        instance.authentication = FlexiContainer.getMainComponent(Authentication.class);
        // These two components are fetched with the lazy lookup, unlike the others, so they are
        // resolved through the container's lazy mechanism rather than eagerly here.
        instance.authSessionRegistry = FlexiContainer.getMainComponentLazy(AuthSessionRegistry.class);
        instance.serverMailer = FlexiContainer.getMainComponentLazy(ServerMailer.class);
        // Wrapping order matters: the company setting proxy sits inside and the user setting proxy
        // outside, and getInstance hands out the outer one.
        instance = CurrentCompanySettingProxy.create(instance);
        instance = CurrentUserSettingProxy.create(instance);
    }

    public static TalreTroConnectorImpl getInstance() {
        return instance;
    }

    @Override
    public boolean isWarrantyExpired() {
        try {
            // Passes true to the central database's warranty check. A VerificatorException is
            // logged by logLicenseException and rethrown as WSServerRTException, so callers only
            // see a runtime failure.
            return csDatabase.isWarrantyExpired(true);
        } catch (VerificatorException exc) {
            throw new WSServerRTException(logLicenseException(exc), exc);
        }
    }

    @Override
    public List<DatabaseInfo> findDatabaseInfos(boolean withAccess,
            Boolean admin, Boolean connected, Authenticator authenticator)
            throws WSNotAuthorizedException, WSServerStateException {
        // Pattern shared by most methods: the authenticator and warranty check comes first, then
        // authentication proper, then the data access.
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        // An unknown user gets an empty list here rather than an authorization error.
        if (userInfo == null) {
            return Collections.emptyList();
        }
        return csDatabase.findDatabaseInfos(withAccess, admin, connected, userInfo);
    }

    @Override
    public DatabaseInfo findDatabaseInfo(String dbNazev,
            Authenticator authenticator) throws WSNotAuthorizedException,
            RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return csDatabase.findDatabaseInfo(dbNazev);
    }

    @Override
    public Long findDatabaseInfoCount(OpaqueId idCsSkupina, Authenticator authenticator)
            throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        // Companies flagged as deleting are counted separately and subtracted. A null group
        // matches every company. Example: the internal count for a group is 5 and 2 of that
        // group's companies are deleting, so the result is 3.
        long deleting = csDatabase.findDatabaseInfos(false, null, null, null)
                .stream().filter(DatabaseInfo::isDeleting)
                .filter(company -> idCsSkupina == null || idCsSkupina.equals(company.getLicenseGroup()))
                .count();
        return csDatabase.findDatabaseInfoCountInternal(null, idCsSkupina) - deleting;
    }

    @Override
    public void renameCompany(String dbNazev, String expectedRecordId, String nazev, Authenticator authenticator)
            throws WSNotAuthorizedException, WSServerStateException, WSCompanyNotFoundException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        // The record id must match the stored one, otherwise the call fails as company not found.
        // A stale client copy therefore cannot rename a company.
        DatabaseInfo company = findCompany(dbNazev, expectedRecordId, userInfo, authenticator);
        // Non-server callers need manageAll or any access record to the company; an admin flag on
        // that access is not required here.
        if (!isServerAuth(authenticator) && !userInfo.isManageAll() && csDatabase.findAccessInfo(userInfo, company) == null) {
            throw new WSNotAuthorizedOperationException("manageAll");
        }
        // The update starts from the loaded company and sets only the name, so no other column is
        // meant to change.
        DatabaseInfoUpdate update = new DatabaseInfoUpdate(company);
        update.setNazev = nazev;
        updateCompany(update);
    }

    @Override
    public void setCompanyShow(String dbNazev, String expectedRecordId, boolean show, Authenticator authenticator)
            throws WSNotAuthorizedException, WSServerStateException, WSCompanyNotFoundException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        DatabaseInfo company = findCompany(dbNazev, expectedRecordId, userInfo, authenticator);
        if (!isServerAuth(authenticator)) {
            // Showing a company needs createCompany and hiding it needs deleteCompany. Example: a
            // caller with only createCompany who sends show=false is refused with "deleteCompany".
            if (show ? !userInfo.isCreateCompany() : !userInfo.isDeleteCompany()) {
                throw new WSNotAuthorizedOperationException(show ? "createCompany" : "deleteCompany");
            }
            AccessInfo access = csDatabase.findAccessInfo(userInfo, company);
            // Besides the create/delete right, the caller needs manageAll or an admin access
            // record. A missing access record counts as not admin.
            if (!userInfo.isManageAll() && (access == null || !access.isAdmin())) {
                throw new WSNotAuthorizedOperationException("manageAll");
            }
        }
        DatabaseInfoUpdate update = new DatabaseInfoUpdate(company);
        update.setShow = show;
        updateCompany(update);
    }

    @Override
    public void finishCompanyCreation(String dbNazev, String expectedRecordId, Authenticator authenticator)
            throws WSNotAuthorizedException, WSServerStateException, WSCompanyNotFoundException, WSCompanyStateException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        // The creation right is checked before the company is looked up, so a caller without it
        // gets the same error whether or not the company exists.
        if (!isServerAuth(authenticator) && !userInfo.isCreateCompany()) {
            throw new WSNotAuthorizedOperationException("createCompany");
        }
        DatabaseInfo company = findCompany(dbNazev, expectedRecordId, userInfo, authenticator);
        if (!isServerAuth(authenticator) && !userInfo.isManageAll()) {
            AccessInfo access = csDatabase.findAccessInfo(userInfo, company);
            if (access == null || !access.isAdmin()) {
                throw new WSNotAuthorizedOperationException("manageAll");
            }
        }
        // Only a company still in ESTABLISHING can be finished. Any other state is reported with
        // its current value.
        if (company.getStavEnum() != DatabaseInfo.DB_STAV.ESTABLISHING) {
            throw new WSCompanyStateException(dbNazev, company.getStavEnum());
        }
        // A fresh update holding only the target state, the expected record id and the expected
        // ESTABLISHING state. It does not copy the loaded record the way renameCompany does, and
        // the expected values let the write itself reject a record whose state no longer matches.
        DatabaseInfoUpdate update = DatabaseInfoUpdate.stav(dbNazev, DatabaseInfo.DB_STAV.ESTABLISHED);
        update.expectedRecordId = expectedRecordId;
        update.expectedStav = DatabaseInfo.DB_STAV.ESTABLISHING;
        try {
            updateCompany(update);
        } catch (CompanyStateException e) {
            // A state conflict raised by the write is turned into the remote state exception,
            // carrying the state reported by the database layer.
            throw new WSCompanyStateException(dbNazev, e.getState());
        }
    }

    /**
     * Overload for callers that hold a record id. A null expectedRecordId is treated the same as a
     * mismatch, so callers must always pass the current id.
     */
    private DatabaseInfo findCompany(String dbNazev, String expectedRecordId, UserInfo userInfo, Authenticator authenticator)
            throws WSCompanyNotFoundException {
        DatabaseInfo company = findCompany(dbNazev, userInfo, authenticator);
        if (expectedRecordId == null || !expectedRecordId.equals(company.getRecordId())) {
            throw new WSCompanyNotFoundException(dbNazev);
        }
        return company;
    }

    private DatabaseInfo findCompany(String dbNazev, UserInfo userInfo, Authenticator authenticator)
            throws WSCompanyNotFoundException {
        // The principal is built only to choose the lookup path. Server-authenticated callers read
        // the record directly, while others go through getDatabaseInfo with their principal.
        TalreTroPrincipal principal = new TalreTroPrincipal(userInfo, null, authenticator.getAuthSessionId(), isServerAuth(authenticator));
        DatabaseInfo company = principal.isServerAuth() ? csDatabase.findDatabaseInfo(dbNazev) : csDatabase.getDatabaseInfo(principal, dbNazev, false, false);
        if (company == null) {
            throw new WSCompanyNotFoundException(dbNazev);
        }
        return company;
    }

    /**
     * Turns the database layer's CompanyNotFoundException into the remote
     * WSCompanyNotFoundException, named after the update's dbNazev.
     */
    private void updateCompany(DatabaseInfoUpdate update) throws WSCompanyNotFoundException {
        try {
            csDatabase.updateDatabaseInfo(update);
        } catch (CompanyNotFoundException e) {
            throw new WSCompanyNotFoundException(update.dbNazev);
        }
    }

    private static boolean isServerAuth(Authenticator authenticator) {
        // Both conditions are required: the authenticator must be a ServerAuthenticator and its
        // own flag must be set. Any other authenticator counts as a normal user.
        return authenticator instanceof ServerAuthenticator && ((ServerAuthenticator) authenticator).isServerAuth();
    }

    @Override
    @SetCurrentCompany(fromArgument = 0)
    public DatabaseExists existsDatabase(DatabaseInfo databaseInfo,
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticate(authenticator);
        // Existence is checked on the "postgres" connection, not in the central records. When the
        // database is missing, a multi-instance cloud reports NO_CANNOT_DELETE and any other setup
        // reports NO_CAN_DELETE.
        return defaultDb.getInTransaction(jdbc ->
        {
            WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
            boolean result = dbUtil.existsDB(databaseInfo.getDbNazev());

            if (Cloud.isMultiInstanceCloud()) {
                return result ? DatabaseExists.YES : DatabaseExists.NO_CANNOT_DELETE;
            } else {
                return result ? DatabaseExists.YES : DatabaseExists.NO_CAN_DELETE;
            }
        });
    }

    public boolean canCreateDatabase(DatabaseInfo databaseInfo, Authenticator authenticator)
            throws WSNotAuthorizedException, WSServerStateException {

        checkAuthAndServerState(authenticator);
        authentication.authenticate(authenticator);
        // The name is free only when all three checks come out empty: no central record, no
        // company role and no database. Example: no record and no database, but a leftover role
        // with that name, gives false.
        return defaultDb.getInTransaction(jdbc ->
        {
            Long serverCount = csDatabase.findDatabaseInfoCountInternal(databaseInfo.getDbNazev(), null);
            WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
            boolean existsRole = dbUtil.existsCompanyRole(databaseInfo.getDbNazev());
            boolean existsDB = dbUtil.existsDB(databaseInfo.getDbNazev());
            return serverCount == 0 && !existsRole && !existsDB;
        });
    }

    @Override
    public List<UserInfo> findUserInfos(Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return csDatabase.findUserInfosInternal();
    }

    @Override
    public List<UserInfo> findUserInfosFromMyCompanies(Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return csDatabase.findUserInfosFromMyCompanies(authenticator);
    }

    @Override
    public Long findUserInfoCount(OpaqueId idCsSkupina, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return findUserInfoCountInternal(idCsSkupina, false);
    }

    @Override
    public Long findConnectedApplicationCount(ConnectionType connectionType, OpaqueId idCsSkupina, Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        try {
            authentication.authenticateVoid(authenticator);
            if (idCsSkupina == null) {
                // A null group counts connected applications of the given type across all
                // licenses. A given group narrows the count to its application license id.
                return (long) ConnectionRegistryHolder.getInstance().getConnectedApplicationCount(connectionType);
            }
            CsLicenseHelper licHelper = CsLicenseHelper.instance(idCsSkupina);
            String licenseId = licHelper.getApplicationLicense().getId();
            return (long) ConnectionRegistryHolder.getInstance().getConnectedApplicationCount(connectionType, licenseId);

        } catch (VerificatorException exc) {
            throw new WSServerRTException(logLicenseException(exc), exc);
        }
    }

    public Long findCompanyAdminCount(Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        // Same counter as findUserInfoCount, but with no group filter and onlyAdmins set.
        return findUserInfoCountInternal(null, true);
    }

    /**
     * Thin wrapper, also used by createOrUpdateAdminUserInfo and getServerInfo, which run without
     * a caller check.
     */
    private Long findUserInfoCountInternal(OpaqueId idCsSkupina, boolean onlyAdmins) {
        return csDatabase.findUserInfoCountInternal(idCsSkupina, onlyAdmins);
    }

    @Override
    public boolean verifyPrevPasswordForChange(String username, String oldPassword,
            Authenticator authenticator) throws WSNotAuthorizedException,
            RemoteException, WSServerStateException {
        Authentication.checkAuthenticatorAndThrowRemote(authenticator);
        authentication.authenticateVoid(authenticator);
        return true;
    }

    @Override
    public UserInfo findUserInfo(String login, Authenticator authenticator) throws WSNotAuthorizedException {
        Authentication.checkAuthenticatorAndThrowRemote(authenticator);
        authentication.authenticateVoid(authenticator);

        // The lookup method depends on whether the central schema is old; both take only the
        // login.
        boolean isOld = csDatabase.isDatabaseSchemaOld();
        return !isOld ? csDatabase.findUser(login) : csDatabase.findUserOldSchema(login);
    }

    @Override
    public Optional<UserInfo> findUserByEmail(String email, Authenticator authenticator) throws WSServerStateException {
        checkAuthAndServerState(authenticator);
        try {
            // The interface method does not declare WSNotAuthorizedException, so a failed
            // authentication is rethrown wrapped in WSServerRTException.
            authentication.authenticateVoid(authenticator);
        } catch (WSNotAuthorizedException e) {
            throw new WSServerRTException("findUserByEmail", e);
        }
        return csDatabase.findUserByEmail(email);
    }

    @Override
    public Authenticator authentificateUser(KonektorAuthenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException, WSBlockedException {
        // The login itself is done by UserLoginManager as a desktop client; this method adds no
        // state or authenticator check of its own.
        Authenticator auth = userLoginManager.authenticate(authenticator, ClientType.DESKTOP);
        // The Intercom sync runs only when isNewSession judges the returned session id against the
        // one the client sent, using the client's language.
        if (IntercomUserSync.isNewSession(auth.getAuthSessionId(), authenticator.getAuthSessionId())) {
            new IntercomUserSync(FlexiContainer.getMainComponent(ServerConfiguration.class), csDatabase).syncUserLogin(auth.getUserInfo(), authenticator.getLanguage());
        }
        return auth;
    }

    @Override
    public void createOrUpdateUserInfo(UserInfo userInfo,
            Authenticator authenticator) throws WSServerStateException, NamedUsersLimitExceededException, WSUserEmailDuplicatedException, WSNotAuthorizedException {
        checkAuthAndServerState(authenticator);

        // The license group must be visible to the caller, and this check uses getUserInfo before
        // the caller is fully authenticated below.
        if (csDatabase.findGroup(userInfo.getLicenseGroup(), authentication.getUserInfo(authenticator)) == null) {
            throw new LocalizedBusinessException("licenseGroupNotFound", "Skupina '%p' nebyla nalezena.", userInfo.getLicenseGroup());
        }
        UserInfo currentUser = authentication.authenticate(authenticator);
        // Usernames are compared exactly (Objects.equals), so a user may edit their own record but
        // not move it to another license group.
        if (Objects.equals(userInfo.getUsername(), currentUser.getUsername())
                && !Objects.equals(userInfo.getLicenseGroup(), currentUser.getLicenseGroup())) {
            throw new LocalizedBusinessException("cannotChangeGroupForThemself", "Nelze měnit svoji licenční skupinu.");
        }

        csDatabase.createOrUpdateUserInfo(userInfo);
    }

    @Override
    public boolean canChangeUsersPassword(String username,
            Authenticator authenticator) throws WSNotAuthorizedException,
            RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        UserInfo currentUser = authentication.authenticate(authenticator);
        // The rules for changing passwords and OTP secrets are in the authentication from
        // DatabaseManagerFactory. This class only supplies the authenticated caller as
        // currentUser.
        return DatabaseManagerFactory.instance().getAuthentication().canChangeUsersPassword(username, currentUser);
    }

    @Override
    public boolean isTwoPhaseAuthEnabled(String username)
            throws WSNotAuthorizedException, RemoteException, WSServerStateException {
        return DatabaseManagerFactory.instance().getAuthentication().isTwoPhaseAuthEnabled(username);
    }

    @Override
    public void changeUserPassword(String username, String newPassword,
            Authenticator authenticator) throws WSNotAuthorizedException,
            RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        UserInfo currentUser = authentication.authenticate(authenticator);
        DatabaseManagerFactory.instance().getAuthentication().changeUserPassword(username, newPassword, currentUser);
    }

    @Override
    public void changeUserSecret(Authenticator authenticator, String secret) throws WSNotAuthorizedException, RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        UserInfo currentUser = authentication.authenticate(authenticator);
        DatabaseManagerFactory.instance().getAuthentication().changeOtp(currentUser, secret);
    }

    @Override
    public void changeUserSecretForUser(Authenticator authenticator, String username) throws WSNotAuthorizedException, RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        UserInfo currentUser = authentication.authenticate(authenticator);
        DatabaseManagerFactory.instance().getAuthentication().changeOtpForUser(username, currentUser);
    }

    @Override
    public int verifyPasswordQuality(String username, String password,
            Authenticator authenticator) throws WSNotAuthorizedException,
            RemoteException, WSServerStateException {
        checkServerState();
        // The authenticator is optional: without one only the warranty is checked, and the quality
        // rules run with a null current user.
        UserInfo currentUser = null;
        if (authenticator != null)
            currentUser = authentication.authenticate(authenticator);

        return DatabaseManagerFactory.instance().getAuthentication()
                .verifyPasswordQuality(username, password, currentUser);
    }

    @Override
    public void createOrUpdateAdminUserInfo(UserInfo userInfo,
            String password) throws RemoteException {

        // The account is given all six rights before saving, whatever the caller set on it.
        userInfo.setCreateCompany(Boolean.TRUE);
        userInfo.setCreateUser(Boolean.TRUE);
        userInfo.setChangePassword(Boolean.TRUE);
        userInfo.setDeleteCompany(Boolean.TRUE);
        userInfo.setGrantPermission(Boolean.TRUE);
        userInfo.setManageAll(Boolean.TRUE);

        int quality = authentication.verifyPasswordQuality(userInfo.getUsername(), password, null);
        // A quality score of 0 is the only value rejected here; any other score is accepted.
        if (quality == 0) {
            throw new RuntimeException("createOrUpdateAdminUserInfo password has low quality");
        }
        Long userCount = findUserInfoCountInternal(null, true);
        // Only works while no admin exists yet (admin count 0). The user is put into the default
        // group, saved through the internal path and given an encrypted password. Once any admin
        // exists, every call fails.
        if (userCount == 0L) {
            OpaqueId idCsSkupina = csDatabase.getDefaultGroup();
            userInfo.setLicenseGroup(idCsSkupina);
            csDatabase.createOrUpdateUserInternal(userInfo);
            String encryptedPassword = authentication.encryptPassword(password);
            csDatabase.changeUserPassword(userInfo, encryptedPassword);
        } else {
            throw new RuntimeException("createOrUpdateAdminUserInfo admin already exists");
        }
    }

    @Override
    public OpaqueId findDefaultSkupina() {
        return csDatabase.getDefaultGroup();
    }

    @Override
    public void deleteUserInfo(UserInfo userInfo,
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        UserInfo authUser = authentication.authenticate(authenticator);
        // Unlike most methods, a null authenticated user is turned into an explicit error that
        // names the login.
        if (authUser == null)
            throw new WSNotAuthorizedException(String.format("Unknown user '%s'",
                    authenticator.getUser()));

        csDatabase.deleteUserInternal(userInfo);
        // After the record is removed, the user's logins on this instance (by central instance id)
        // are ended.
        FlexiContainer.getMainComponent(UserLoginManager.class).logoutUser(csDatabase.getInstanceId(), userInfo.getUsername());
    }

    @Override
    @SetCurrentCompany(fromArgument = 1)
    public List<UserInfo> createUsersWithAccess(List<UserInfo> userInfos, DatabaseInfo databaseInfo,
            Authenticator authenticator) throws WSApplicationException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        // The whole batch runs in one transaction on the "postgres" connection, because role
        // grants happen on that connection alongside the central record changes.
        return defaultDb.getInTransaction(
                jdbc ->
                {
                    List<UserInfo> result = new ArrayList<>();
                    CentralServerDatabase csDb = databaseManager.getCentralServerDatabase();
                    // The central user list is read once, before the loop, so users created
                    // earlier in the same batch are not in it.
                    List<UserInfo> csUserInfos = csDb.findUserInfosInternal();
                    OpaqueId companyGroup = csDb.findDatabaseInfo(databaseInfo.getDbNazev()).getLicenseGroup();
                    for (UserInfo userInfo : userInfos) {
                        // Names are matched without regard to case. A name missing from the list
                        // but found by findUser with the flag true is skipped entirely: it is
                        // neither created nor granted access.
                        if (!isUserInfoInList(csUserInfos, userInfo)) {
                            if (csDb.findUser(userInfo.getUsername(), true) != null) {
                                continue;
                            }
                            // new user gets the license group of the company
                            userInfo.setLicenseGroup(companyGroup);
                            createOrUpdateUser(csDb, userInfo);
                            // The result holds only newly created users, and holds the caller's
                            // objects as they were before the reload. Example: input [a, b] where
                            // a exists and b is new gives [b], while both may be granted access.
                            result.add(userInfo);
                            // Reloaded so that grantDatabaseAccess sees the stored license group
                            // and any user type changed by createOrUpdateUser.
                            userInfo = csDb.findUser(userInfo.getUsername());
                        } else {
                            userInfo = csDb.findUser(userInfo.getUsername());
                        }
                        grantDatabaseAccess(csDb, userInfo, databaseInfo, companyGroup, jdbc.connection);
                    }

                    return result;
                },
                WSApplicationException.class
        );
    }

    /**
     * Linear scan with a case-insensitive name match; an empty list always gives false.
     */
    private boolean isUserInfoInList(List<UserInfo> userInfos, UserInfo userInfo) {
        for (UserInfo csUserInfo : userInfos) {
            if (csUserInfo.getUsername().equalsIgnoreCase(userInfo.getUsername()))
                return true;
        }
        return false;
    }

    private void grantDatabaseAccess(CentralServerDatabase csDb, UserInfo userInfo, DatabaseInfo databaseInfo,
            OpaqueId companyGroup, Connection connection) throws WSApplicationException {
        // give access for all users for default group or for the same group
        if (csDb.isUserInDefaultGroup(userInfo) || companyGroup.equals(userInfo.getLicenseGroup())) {
            // The access record is created only when none exists, so repeated calls do not
            // duplicate it.
            if (csDb.findAccessCount(userInfo, databaseInfo) == 0L) {
                AccessInfo accessInfo = new AccessInfo();
                accessInfo.setDbNazev(databaseInfo.getDbNazev());
                accessInfo.setUzivatel(userInfo.getUsername());
                csDb.createOrUpdateAccessInfoInternal(accessInfo);
            }
            // connect user to current company
            new WSDatabaseUtil(connection).grantRoles(databaseInfo.getDbNazev(), userInfo.getUsername());
        }
    }

    @Override
    @SetCurrentCompany(fromArgument = 1)
    public void createSystemUserWithPassword(UserInfo userInfo, DatabaseInfo databaseInfo,
            String newPassword, Authenticator authenticator) throws WSApplicationException, WSServerStateException {
        checkAuthAndServerState(authenticator);

        defaultDb.getInTransaction(jdbc ->
        {
            CentralServerDatabase csDb = databaseManager.getCentralServerDatabase();
            List<UserInfo> csUserInfos = csDb.findUserInfosInternal();
            OpaqueId companyGroup = csDb.findDatabaseInfo(databaseInfo.getDbNazev()).getLicenseGroup();
            // Starts as the caller's object so that a new user's license group is set on it before
            // saving; it is replaced by the stored record below.
            UserInfo persistedUserInfo = userInfo;
            if (!isUserInfoInList(csUserInfos, userInfo)) {
                // When findUser with the flag true already finds the name, nothing is created, but
                // the stored record is still looked up and used below.
                if (csDb.findUser(userInfo.getUsername(), true) == null) {
                    // new user gets the license group of the company
                    persistedUserInfo.setLicenseGroup(companyGroup);
                    createOrUpdateUser(csDb, persistedUserInfo);
                }

            }
            persistedUserInfo = csDb.findUser(userInfo.getUsername());
            // Access and the password are handled only when a stored user exists. A null
            // newPassword leaves the current password unchanged.
            if (persistedUserInfo != null) {
                grantDatabaseAccess(csDb, persistedUserInfo, databaseInfo, companyGroup, jdbc.connection);
            }
            if (persistedUserInfo != null && newPassword != null) {
                String encryptedPassword = authentication.encryptPassword(newPassword);
                csDb.changeUserPassword(persistedUserInfo, encryptedPassword);
            }
            return null;
        }, WSApplicationException.class);
    }

    protected void createOrUpdateUser(CentralServerDatabase csDatabase, UserInfo userInfo)
            throws WSUserEmailDuplicatedException
    {
        // The user is first saved through the license-checked path. If the named-user limit is
        // hit, the caller's object is switched to AUTOMATIC and saved again through the internal
        // path, so that save is not subject to the named-user limit.
        try {
            csDatabase.createOrUpdateUserInfo(userInfo);
        } catch (NamedUsersLimitExceededException e) {
            // mark user as automatic, if named user limit is reached
            userInfo.setUserType(NamedUserType.AUTOMATIC);
            csDatabase.createOrUpdateUserInternal(userInfo);
        }
    }

    @Override
    @SetCurrentCompany(fromArgument = 1)
    public void deleteUserFromCompany(String userName, DatabaseInfo databaseInfo, Authenticator authenticator)
            throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        if (userInfo == null) {
            throw new WSNotAuthorizedException(String.format("Unknown user '%s'", authenticator.getUser()));
        }

        UserInfo deletedUser = csDatabase.findUser(userName);
        if (deletedUser == null)
            throw new WSServerRTException("uzivatelNepodariloZiskat");

        // Access count for this company only; passing null as the database below counts access
        // across all companies.
        Long accessCount = csDatabase.findAccessCount(deletedUser, databaseInfo);
        boolean lastNonManageAllAccess;
        if (deletedUser.isManageAll()) {
            lastNonManageAllAccess = false;
        } else {
            Long allAccessCount = csDatabase.findAccessCount(deletedUser, null);
            // True when a non-manageAll user's only access, or no access at all, belongs to this
            // company. Examples: total 1 and this company 1 gives true; total 2 and this 1 gives
            // false; total 0 and this 0 gives true.
            lastNonManageAllAccess = allAccessCount <= 1 && allAccessCount.equals(accessCount);
        }

        // Only existing access is torn down. The central record goes first, then the user's
        // context in the company, then the database roles in their own transaction.
        if (!Long.valueOf(0L).equals(accessCount)) {
            csDatabase.deleteAccessInternal(deletedUser, databaseInfo.getDbNazev());
            FlexiContainer.getMainComponent(CompanyManager.class).disposeUserContext(
                    csDatabase.getInstanceId(), databaseInfo.getDbNazev(), deletedUser.getUsername());
            defaultDb.doInTransaction(jdbc ->
            {
                WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
                dbUtil.revokeRoles(databaseInfo.getDbNazev(), deletedUser.getUsername());
                // When this was the last access, a role that owns a database keeps existing but
                // loses its password. Any other role is dropped.
                if (lastNonManageAllAccess) {
                    if (dbUtil.isDatabaseOwner(deletedUser)) {
                        dbUtil.removeRolePassword(deletedUser.getUsername());
                    } else {
                        dbUtil.dropUserRoleIfExists(deletedUser);
                    }
                }
            });
        }
        // Outside the access block, so the user record is deleted and logged out even when this
        // company held no access.
        if (lastNonManageAllAccess) {
            csDatabase.deleteUserInternal(deletedUser);
            FlexiContainer.getMainComponent(UserLoginManager.class)
                    .logoutUser(csDatabase.getInstanceId(), deletedUser.getUsername());
        }
    }

    @Override
    public SettingInfo findServerSetting(ServerVariables settingName,
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        // Reads one server setting chosen by the enum value.
        return csDatabase.findServerSetting(settingName);
    }

    @Override
    public void createOrUpdateSettingInfo(SettingInfo settingInfo,
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticate(authenticator);
        csDatabase.createOrUpdateSettingInfo(settingInfo);

    }

    @Override
    public void createOrUpdateAccessInfo(AccessInfo accessInfo,
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticate(authenticator);
        csDatabase.createOrUpdateAccessInfoInternal(accessInfo);
    }

    @Override
    public AccessInfo findAccessInfo(UserInfo userInfo,
            DatabaseInfo databaseInfo, Authenticator authenticator)
            throws WSNotAuthorizedException, RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return csDatabase.findAccessInfo(userInfo, databaseInfo);
    }

    @Override
    public Map<String, List<AccessInfo>> listAccessInfo(
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return csDatabase.listAccessInfo();
    }

    @Override
    public void deleteAccessInfo(UserInfo userInfo,
            DatabaseInfo databaseInfo, Authenticator authenticator)
            throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticate(authenticator);
        // Removes the central access record and then disposes the user's context in that company.
        // Database roles are left untouched here, unlike deleteUserFromCompany.
        csDatabase.deleteAccessInternal(userInfo, databaseInfo.getDbNazev());
        FlexiContainer.getMainComponent(CompanyManager.class)
                .disposeUserContext(csDatabase.getInstanceId(), databaseInfo.getDbNazev(), userInfo.getUsername());
    }

    @Override
    @SetCurrentCompany(fromArgument = 1)
    public void grantAdminRoles(UserInfo userInfo, DatabaseInfo databaseInfo,
            Authenticator authenticator) throws WSNotAuthorizedException,
            RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        UserInfo authUserInfo = authentication.authenticate(authenticator);

        // Callers without manageAll get neither an error nor a change; only manageAll callers
        // grant roles on the "postgres" connection.
        if (authUserInfo.isManageAll()) {
            defaultDb.doInTransaction(jdbc ->
            {
                WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
                dbUtil.grantRoles(databaseInfo.getDbNazev(), userInfo.getUsername());
            });
        }
    }

    public void updateDatabaseInternal(DatabaseInfo databaseInfo,
            Authenticator authenticator) throws WSServerRTException, WSNotAuthorizedException, FixLobsOwnerException {
        // The schema upgrade is refused while the warranty has expired.
        if (isWarrantyExpired()) {
            String msg = "Pokus o upgrade databaze, jenze je propadla licence - neslo by se vratit k stare verzi.";
            throw new WSServerRTException(msg);
        }
        UserInfo userInfo = null;
        // A null authenticator is allowed and skips user registration. A non-null authenticator
        // whose user resolves to null makes the method do nothing.
        if (authenticator != null)
            userInfo = authentication.authenticate(authenticator);
        if (userInfo != null || authenticator == null) {
            if (userInfo != null) {
                // register the user as entering the company
                userLoginManager.userEnteringCompany(userInfo, databaseInfo.getDbNazev());
            }

            // The role fix runs in its own one-time transaction before the schema update, so the
            // company role exists and is fixed first.
            ConnectionSource connectionSource = serverConnManager.getConnectionSource(databaseInfo.getDbNazev());
            try {
                TxManager.onetime(connectionSource).
                        doInTransaction(jdbc ->
                        {
                            new WSDatabaseUtil(jdbc.connection)
                                    .createOrFixCompanyRole(databaseInfo.getDbNazev());
                        }, Exception.class);

                CompanyDatabase.updateDatabase(connectionSource, databaseInfo);

            } catch (FixLobsOwnerException e) {
                throw e;
            } catch (Exception e) {
                throw new WSServerRTException("updateDatabaseInternal", e);
            }
        }
    }

    @Override
    @SetCurrentCompany(fromArgument = 0)
    public boolean canUpdateDatabase(DatabaseInfo databaseInfo, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticate(authenticator);
        // Opens a JDBC connection straight to the company database, closed by try-with-resources.
        // An SQLException becomes SqlRuntimeException.
        try (Connection connection = serverConnManager.getJDBCConnection(databaseInfo.getDbNazev())) {
            CompanySchemaVersionInfo resolver = CompanySchemaVersionInfo.getInstance(connection);
            return resolver.canRunUpdate();
        } catch (SQLException e) {
            throw new SqlRuntimeException(e);
        }
    }

    @Override
    @SetCurrentCompany(fromArgument = 0)
    public void updateDatabase(DatabaseInfo databaseInfo,
            Authenticator authenticator) throws WSServerRTException, WSNotAuthorizedException,
            RemoteException, WSServerStateException, FixLobsOwnerException {
        checkAuthAndServerState(authenticator);
        updateDatabaseInternal(databaseInfo, authenticator);
    }

    @Override
    public String findUniqueDbName(DatabaseInfo databaseInfo,
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        defaultDb.doInTransaction(jdbc ->
        {
            // The unique name is written back into the caller's DatabaseInfo, so the argument
            // itself is changed as well as returned.
            String nazev = databaseManager.getCompanyDatabase().getUniqueCompanyName(jdbc.connection, databaseInfo.getDbNazev());
            databaseInfo.setDbNazev(nazev);
        });
        return databaseInfo.getDbNazev();
    }

    @Override
    @SetCurrentCompany(fromArgument = 0)
    public boolean deleteDatabase(DatabaseInfo databaseInfo,
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException,
            WSCompanyNotFoundException, WSCompanyStateException {
        deleteAllAboutCompany(databaseInfo, authenticator);
        return false;
    }

    @Override
    public DatabaseInfo createDatabase(CreateCompanyInfo create,
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        // The company database is created inside a "postgres" transaction, with the caller's login
        // as creator and the caller's license group.
        return defaultDb.getInTransaction(
                jdbc -> databaseManager.getCompanyDatabase()
                        .createDatabase(jdbc, create, authenticator.getUser(), userInfo.getLicenseGroup()));
    }

    @Override
    @SetCurrentCompany(fromArgument = 0)
    public void deleteAllAboutCompany(DatabaseInfo databaseInfo,
            Authenticator authenticator) throws WSNotAuthorizedException, WSServerStateException, WSCompanyNotFoundException,
            WSCompanyStateException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        // A caller without deleteCompany gets no error and nothing is deleted.
        if (userInfo.isDeleteCompany()) {
            try {
                defaultDb.doInTransaction(jdbc
                        -> databaseManager.getCompanyDatabase().deleteAllAboutCompany(jdbc.connection, databaseInfo)
                );
            } catch (WSServerRTException e) {
                // The failure arrives wrapped, so the cause chain is searched. A
                // CompanyStateException becomes a state error and a CompanyNotFoundException
                // becomes not found, both named by getNazev; anything else is rethrown as it is.
                CompanyStateException state = (CompanyStateException) ExceptionUtils.throwableOfType(e, CompanyStateException.class);
                if (state != null) {
                    throw new WSCompanyStateException(databaseInfo.getNazev(), state.getState());
                } else if (ExceptionUtils.throwableOfType(e, CompanyNotFoundException.class) != null) {
                    throw new WSCompanyNotFoundException(databaseInfo.getNazev());
                } else {
                    throw e;
                }
            }
        }
    }

    @Override
    public LicenseData findLicense(OpaqueId idCsSkupina, Authenticator authenticator) throws WSNotAuthorizedException, RemoteException {
        // Only the authenticator check runs here, with no warranty check and no authentication of
        // the user.
        Authentication.checkAuthenticatorAndThrowRemote(authenticator);
        return csDatabase.getLicense(idCsSkupina);
    }

    @Override
    public void createOrUpdateLicense(LicenseData licenseData, OpaqueId idCsSkupina, Authenticator authenticator)
            throws WSNotAuthorizedException, RemoteException {
        // With an old central schema, the caller's rights are not checked for this change.
        boolean reallyCheckAuth = !csDatabase.isDatabaseSchemaOld();
        changeLicense(licenseData, idCsSkupina, authenticator, reallyCheckAuth);
    }

    @Override
    public void deleteLicense(OpaqueId idCsSkupina, Authenticator authenticator)
            throws WSNotAuthorizedException, RemoteException {
        // Deleting is changeLicense with null data, always with the rights check.
        changeLicense(null, idCsSkupina, authenticator, true);
    }

    /**
     * In-process entry point without an authenticator, so no rights check runs and the current
     * user passed on is null.
     */
    public void updateLicense(LicenseData licenseData, OpaqueId idCsSkupina) throws WSNotAuthorizedException {
        changeLicense(licenseData, idCsSkupina, null, false);
    }

    private void changeLicense(
            LicenseData licenseData, OpaqueId idCsSkupina, Authenticator authenticator, boolean checkAuth)
            throws WSNotAuthorizedException {
        if (checkAuth)
            Authentication.checkAuthenticatorAndThrowRemote(authenticator);
        UserInfo userInfo = null;
        if (checkAuth)
            userInfo = authentication.authenticate(authenticator);

        // With the check on, a caller whose user is unknown or who lacks licenseMgmt is refused.
        if (checkAuth && (userInfo == null || !userInfo.isLicenseMgmt())) {
            throw new WSNotAuthorizedOperationException("licenseMgmt");
        }
        // Applies even without checkAuth, so updateLicense is refused in the cloud outside test
        // mode as well.
        if (WSUtils.isCloudAndNotTest()) {
            throw new WSNotAuthorizedOperationException("Cannot change license in cloud.");
        }
        try {
            String currentUser = (authenticator != null) ? authenticator.getUser() : null;
            csDatabase.changeLicenseAndUpdateDatabase(licenseData, idCsSkupina, currentUser);
        } catch (VerificatorException exc) {
            throw new WSServerRTException(logLicenseException(exc), exc);
        }
    }

    @Override
    public boolean canConnectApplication(String companyId, Authenticator authenticator, boolean checkAlreadyAuth)
            throws WSNotAuthorizedException, RemoteException, WSServerStateException, WSCompanyStateException, WSAlreadyAuthenticatedException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);

        try {
            // An unknown company is refused with a warning and false, while a company that is not
            // established raises a state exception instead.
            DatabaseInfo dbInfo = csDatabase.findDatabaseInfo(companyId);
            if (dbInfo == null) {
                LOG.warn(String.format(
                        "[%s] Connection refused: Unknown company '%s'",
                        instanceNameProvider.getCurrent(), companyId));
                return false;
            }
            if (!dbInfo.isEstablished()) {
                LOG.info(String.format(
                        "[%s] Connection refused: Company '%s' in state %s",
                        instanceNameProvider.getCurrent(), companyId, dbInfo.getStavEnum()));
                throw new WSCompanyStateException(dbInfo.getNazev(), dbInfo.getStavEnum());
            }
            AccessInfo ai = csDatabase.findAccessInfo(userInfo, dbInfo);
            ConnectionType connType;
            // With no access record, only manageAll users get in, treated as read-write.
            if (ai == null) {
                if (!userInfo.isManageAll()) {
                    LOG.warn(String.format(
                            "[%s] Connection refused: User '%s' has no access to company '%s'",
                            instanceNameProvider.getCurrent(), userInfo, companyId));
                    return false;
                } else {
                    connType = ConnectionType.RW;
                }
            } else {
                connType = ai.getConnectionType();
            }

            // A null type or ALL is refused, so only a concrete connection type reaches the
            // license check.
            if ((connType == null) || (connType == ConnectionType.ALL)) {
                LOG.warn(String.format(
                        "[%s] Connection refused: User '%s' has unsupported connection type '%s' to company '%s'",
                        instanceNameProvider.getCurrent(), userInfo, connType, companyId));
                return false;
            }

            // A user without a type is counted as AUTOMATIC against the license of the user's own
            // group, as a desktop client.
            NamedUserType userType = WSUtils.defaultIfNull(userInfo.getUserType(), NamedUserType.AUTOMATIC);
            CsLicenseHelper licenseHelper = CsLicenseHelper.instance(userInfo.getLicenseGroup());

            boolean canConnect = licenseHelper.canConnectApplication(connType, ClientType.DESKTOP, userType, authenticator, checkAlreadyAuth);
            if (!canConnect) {
                LOG.info(String.format(
                        "[%s] Connection refused: License does not allow another connection (%s -> %s)",
                        instanceNameProvider.getCurrent(), userInfo, companyId));
            }
            return canConnect;
        } catch (WSAlreadyAuthenticatedException e) {
            LOG.info(String.format(
                    "[%s] Connection refused: User '%s' is already autehticated",
                    instanceNameProvider.getCurrent(), userInfo));
            // Logged and rethrown unchanged, so the client can tell a duplicate login from other
            // refusals.
            throw e;
        } catch (VerificatorException e) {
            throw new WSServerRTException(logLicenseException(e), e);
        }
    }

    /**
     * Logs the license failure with its stack trace at error level and returns the message, which
     * callers use as the text of the WSServerRTException they throw.
     */
    private String logLicenseException(VerificatorException e) {
        String msg = String.format("Unexpected license problem: %s", e.getLocalizedMessage());
        LOG.error(msg, e);
        return msg;
    }

    @Override
    public String getFirstLicenseErrorCreatingCompany(CompanyInfo companyInfo, Authenticator authenticator)
            throws WSNotAuthorizedException, RemoteException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        try {
            UserInfo userInfo = authentication.authenticate(authenticator);
            // The company's group is used when company data is given, otherwise the caller's own
            // group.
            OpaqueId groupId = (companyInfo != null) ? companyInfo.getLicenseGroup() : userInfo.getLicenseGroup();
            CsLicenseHelper licenseHelper = CsLicenseHelper.instance(groupId);
            // Loads the group's application license into the helper before the feature check.
            licenseHelper.setLicense(licenseHelper.getApplicationLicense());
            if (companyInfo != null && companyInfo.isPodvojUcto()
                    && !licenseHelper.hasFeature("podvojne-ucetnictvi")) {
                // Returns a message key rather than throwing; null at the end means a new company
                // is allowed.
                return "licenceNeumoznujePodvojneUcetnictvi";
            }
            boolean enableNewCompany = false;
            License license = licenseHelper.getApplicationLicense();
            int licenceCompanies = license.getCompanies();
            // -1 means no company limit. Otherwise the count comes from findDatabaseInfoCount,
            // which checks the caller again and leaves out deleting companies. Example: limit 3
            // with 2 companies gives null, and with 3 gives the limit key; a null count also gives
            // the key.
            if (licenceCompanies == -1) {
                enableNewCompany = true;
            } else {
                Long pocetFirem = findDatabaseInfoCount(groupId, authenticator);
                enableNewCompany = (pocetFirem != null) && pocetFirem < licenceCompanies;
            }
            if (enableNewCompany) return null;
            return "licenceCheckCompaniesLimitVycerpan";
        } catch (VerificatorException exc) {
            throw new WSServerRTException(logLicenseException(exc), exc);
        }
    }

    @Override
    public DatabaseInfo getConnection(String serverId, Authenticator authenticator) throws WSNotAuthorizedException,
            WSServerStateException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        DatabaseInfo result = csDatabase.getConnection(serverId, userInfo);
        LOG.debug("Awaiting new connection on port " + databaseManager.getPort());
        // The host is replaced by the literal marker string followed by the database manager's
        // port, whatever host the stored record had.
        result.setDbHost("$$centralServer$$:" + databaseManager.getPort());
        return result;

    }


    /**
     * Has no caller or server state check, so it can describe a server whose warranty has expired.
     */
    public ServerInfo getServerInfo() {
        String dbServerVersion = csDatabase.getVersion();
        String pgsqlVersion = csDatabase.getPgsqlVersion();
        Long userCount = null;
        boolean isOld = false;
        try {
            isOld = csDatabase.isDatabaseSchemaOld();
            // If the schema check throws, isOld stays false. If either call throws, the count is
            // forced to 1, so the server is reported as having users.
            userCount = findUserInfoCountInternal(null, false);
        } catch (JdbcException e) {
            LOG.warn("JDBC exception while determining ServerInfo", e);
            userCount = 1L; // on error, assume the server already has users
        }
        return new ServerInfo(
                userCount != 0L, TalreTroServer.getVersion(),
                dbServerVersion, pgsqlVersion,
                CentralServerSqlSchemaManager.getDbVersion(), CompanySqlSchemaManager.getDbVersion(),
                this.isWarrantyExpired(), isOld, Cloud.isCloud(), RestoreSkipList.getFile().isFile());
    }

    @Override
    public SmtpConf getServerXMLSmtpConf(Authenticator authenticator) throws WSServerStateException, WSNotAuthorizedException, RemoteException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return databaseManager.getServerConfiguration().getSmtpConf();
    }

    private static String addHost(String origHost, String newHost) {
        // Builds a comma-separated host list. Example: null and "db1:5432" give "db1:5432"; "a:1"
        // and "b:2" give "a:1,b:2".
        if (origHost == null)
            return newHost;
        return origHost + "," + newHost;
    }

    @Override
    public ConnectionInfo mangleConnectionInfo(ConnectionInfo original, Authenticator authenticator)
            throws WSServerStateException {
        checkAuthAndServerState(authenticator);

        String url = original.getUrl();
        String user = original.getUser();
        String[] urlParts = AbstractDbNameMangling.splitConnectionUrl(url);
        String companyId = null;
        // Only a URL split into three parts yields a company id, the middle part. It is put into
        // CurrentInstanceCompanyKeys so the name mangling can use it, and it is removed in the
        // finally block.
        if (urlParts.length == 3) {
            companyId = urlParts[1];
            CurrentInstanceCompanyKeys.setCompanyId(companyId);
        }

        try {
            DbNameMangling nameMangling = databaseManager.getDbConnConfig().nameMangling();
            if (Cloud.isMultiInstanceCloud()) {
                String hosts = null;
                HostAndPort hostAndPort;
                // use the database zone of the current instance
                hostAndPort = Cloud.instanceRegistry().getZoneForInstance(Cloud.instanceRegistry().getCurrent());
                if (hostAndPort != null)
                    hosts = addHost(hosts, hostAndPort.toString());

                if (hosts != null && urlParts.length == 3)
                    url = "jdbc:postgresql://" + hosts + "/" + urlParts[1] + urlParts[2];
            }
            // The URL and role name are mangled only when present; the password is passed through
            // unchanged.
            String newUrl = (url == null) ? null : nameMangling.mangleConnectionUrl(url);
            String newUser = (user == null) ? null : nameMangling.mangleRoleName(user);
            LOG.info("Mangling " + url);

            return new ConnectionInfo(newUrl, newUser, original.getPassword());
        } finally {
            CurrentInstanceCompanyKeys.removeCompanyId();
        }
    }

    private void checkAuthAndServerState(Authenticator authenticator) throws WSServerStateException {
        // Order is fixed: the authenticator check runs before the warranty check, so a missing
        // authenticator is reported first.
        Authentication.checkAuthenticatorAndThrowRemote(authenticator);
        checkServerState();
    }

    private void checkServerState() throws WSServerStateException {
        // Each call asks the central database for the warranty state again; nothing is cached
        // here.
        if (isWarrantyExpired()) {
            throw new WSServerStateException("licenseHasExpiredWarranty");
        }
    }

    @Override
    public void automatickyOdeslatFaktury(String companyId, String userId, List<Integer> fakturyId, Authenticator authenticator) throws WSServerStateException, WSNotAuthorizedException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        // One context, built from the current host and port, company, user and default locale, is
        // shared by all events. An empty id list queues nothing.
        EventContext context = new EventContext(CurrentHostAndPort.get(), companyId, userId, LocaleResolver.getDefaultLocale());
        for (Integer id : fakturyId) {
            // Each invoice id becomes an UPDATED event on outgoing invoices, pushed into the mail
            // event loop one at a time.
            AsyncEvent event = new AsyncEvent(EvidenceType.FAKTURA_OUT, id.longValue(), EventReason.UPDATED);
            MailEventLoop.get().pushEvent(event, context);
        }
    }

    @Override
    public TempObjectStoreInfo saveTempObject(String companyDbName, String objectType, byte[] data, String contentType, Authenticator authenticator)
            throws WSServerStateException, WSNotAuthorizedException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return ObjectStoreHelper.saveTempObject(companyDbName, objectType, data, contentType);
    }

    @Override
    public void deleteTempObject(String storagePath, Authenticator authenticator) throws WSServerStateException, WSNotAuthorizedException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        // Deleting a stored temporary object is limited to manageAll users, while saving one needs
        // only a valid caller.
        if (userInfo == null || !userInfo.isManageAll()) {
            throw new WSNotAuthorizedException();
        }
        ObjectStoreHelper.deleteTempObject(storagePath);
    }

    @Override
    public int getTempObjectMaxUrlLength(Authenticator authenticator) throws WSServerStateException, WSNotAuthorizedException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return ObjectStoreHelper.getMaxUrlLength();
    }

    @Override
    public void logout(Authenticator authenticator) throws RemoteException, WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        try {
            authentication.authenticateVoid(authenticator);
            // A caller that no longer authenticates is ignored, so logging out an expired session
            // ends quietly. The authenticator and warranty check above can still throw.
            authSessionRegistry.disposeSession(instanceNameProvider.getCurrent(), authenticator.getAuthSessionId());
        } catch (WSNotAuthorizedException e) {
            // ignore
        }
    }

    @Override
    public CompanySession acquireSession(String companyId, Authenticator authenticator, Calendar clientDate)
            throws RemoteException, WSServerStateException, WSNotAuthorizedException {
        // CurrentInstanceCompanyKeys is set manually for the duration of this call
        CurrentInstanceCompanyKeys.setCompanyId(companyId);
        try {
            checkAuthAndServerState(authenticator);
            UserInfo userInfo = authentication.authenticate(authenticator);

            if (userInfo == null) {
                throw new WSNotAuthorizedException(String.format(
                        "Unknown user '%s'", authenticator.getUser()));
            }

            DatabaseInfo databaseInfo = csDatabase.findDatabaseInfo(companyId);
            if (databaseInfo == null) {
                // An unknown company is reported as an authorization failure, not as company not
                // found.
                throw new WSNotAuthorizedException(String.format(
                        "Unknown company '%s'", companyId));
            }

            // read-only flag based on user type, license and access information
            OpaqueId licenseGroup = userInfo.getLicenseGroup();

            CsLicenseHelper licenseHelper = CsLicenseHelper.instance(licenseGroup);

            LicenseCheckerService checkerService = FlexiContainer.getMainComponent(LicenseCheckerService.class);

            boolean readOnlySession;
            // Read-only is decided in order: a READ_ONLY user type, then a license that is
            // read-only for the client's date, then an RO access record. No access record means
            // read-write.
            if (userInfo.getUserType() == NamedUserType.READ_ONLY) {
                readOnlySession = true;
            } else if (checkerService.isLicenseReadOnly(licenseHelper, clientDate)) {
                readOnlySession = true;
            } else {
                AccessInfo ai = csDatabase.findAccessInfo(userInfo, databaseInfo);
                readOnlySession = ai != null && ai.getConnectionType() == ConnectionType.RO;
            }

            // Named-user session takeover and the not-logged-out mark run only when the client has
            // an auth session id.
            if (authenticator.getAuthSessionId() != null) {
                authSessionRegistry.takeOverOtherSessionsIfNamedUsers(authenticator.getAuthSessionId(), licenseGroup);
                authSessionRegistry.markNotLoggedOut(authenticator.getAuthSessionId());
            }
            userLoginManager.userEnteringCompany(userInfo, databaseInfo.getDbNazev());
            // The session id pairs a random hexadecimal string (the helper is given 32) with the
            // company id.
            CompanySessionId companySessionId = new CompanySessionId(WSUtils.randomHexadecimalString(32), companyId);
            return new CompanySession(companySessionId, readOnlySession);
        } catch (VerificatorException e) {
            throw new WSServerRTException(logLicenseException(e), e);
        } catch (WSBusinessException e) {
            throw new WSServerRTException(e.getMessage(), e);
        } finally {
            CurrentInstanceCompanyKeys.removeCompanyId();
        }
    }

    @Override
    public void reacquireSession(Authenticator authenticator) throws RemoteException, WSServerStateException, WSNotAuthorizedException {
        checkAuthAndServerState(authenticator);
        UserInfo userInfo = authentication.authenticate(authenticator);
        try {
            // take over other sessions again if named users require it
            authSessionRegistry.takeOverOtherSessionsIfNamedUsers(authenticator.getAuthSessionId(), userInfo.getLicenseGroup());
        } catch (VerificatorException e) {
            throw new WSServerRTException(logLicenseException(e), e);
        }
    }

    @Override
    public KeepAliveResponse keepAlive(CompanySessionId sessionId, Authenticator authenticator)
            throws RemoteException, WSServerStateException, WSNotAuthorizedException {
        // Passing null skips the client version check entirely.
        return keepAlive(sessionId, authenticator, null);
    }

    @Override
    public KeepAliveResponse keepAlive(CompanySessionId sessionId, Authenticator authenticator, String clientVersion)
            throws RemoteException, WSServerStateException, WSNotAuthorizedException {
        checkAuthAndServerState(authenticator);
        if (clientVersion != null) {
            String serverVersion = TalreTroServer.getVersion();
            // A version mismatch ends the session for maintenance before the caller is
            // authenticated, with a text in the server's default language rather than the
            // client's.
            if (serverVersion != null && !WSUtils.isCompatibleVersion(serverVersion, clientVersion)) {
                String lang = Locale.getDefault().getLanguage();
                return new KeepAliveResponse(KeepAliveResponse.Status.QUIT_MAINTANANCE,
                        CompanyManager.instance().getText(lang, "labels", "clientVersionMissmatch"));
            }
        }
        authentication.authenticateVoid(authenticator); // refresh client session
        AuthSessionInfo asi = authSessionRegistry.keepAlive(instanceNameProvider.getCurrent(), authenticator.getAuthSessionId());
        // No registry entry means OK. Obsolete is checked before logged-out, so a session that is
        // both gets the remote-logout question.
        if (asi != null) {
            if (asi.isObsolete()) {
                String lang = Locale.getDefault().getLanguage();
                return new KeepAliveResponse(KeepAliveResponse.Status.OBSOLETE,
                        CompanyManager.instance().getText(lang, "labels", "remoteLogoutQuestion"));
            } else if (asi.isLoggedOut()) {
                String lang = Locale.getDefault().getLanguage();
                return new KeepAliveResponse(KeepAliveResponse.Status.QUIT_LOGOUT,
                        CompanyManager.instance().getText(lang, "messages", "authSessionClosed"));
            }
        }
        return new KeepAliveResponse(KeepAliveResponse.Status.OK);
    }

    @Override
    public List<AuthSession> getOtherAuthSessions(Authenticator authenticator)
            throws RemoteException, WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        Set<AuthSessionInfo> sessions =
                authSessionRegistry.getSessionsForUser(true, instanceNameProvider.getCurrent(), authenticator.getUser(), ClientType.DESKTOP, true);
        List<AuthSession> result = new ArrayList<>(sessions.size());
        for (AuthSessionInfo asi : sessions) {
            // skip the current ...
            if (!asi.getAuthSessionId().equals(authenticator.getAuthSessionId())) {
                result.add(new AuthSession(asi.getAuthSessionId(), asi.getClientType(), asi.getCreateDate(), asi.getAddresses()));
            }
        }

        return result;
    }

    @Override
    public void releaseSession(CompanySessionId sessionId, Authenticator authenticator)
            throws RemoteException, WSServerStateException, WSNotAuthorizedException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
    }

    @Override
    public AuthInformation getAuthInformation(String username) throws RemoteException, WSServerStateException {
        // Needs no authenticator; only the warranty state is checked before the auth information
        // is returned.
        checkServerState();
        return databaseManager.getAuthInformation(username);
    }

    @Override
    public AuthInformation getAuthGlobalInformation() throws RemoteException, WSServerStateException {
        checkServerState();
        return databaseManager.getGlobalAuthInformation();
    }

    @Override
    public void sendMail(String mail, Authenticator authenticator, SmtpConf smtpConf) throws RemoteException, WSServerStateException, WSNotAuthorizedException, MailException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        // The caller's SMTP settings are handed to the server mailer along with the message; mail
        // failures surface as MailException.
        serverMailer.send(mail, smtpConf);
    }

    @Override
    public int getNamedUsersCount(Authenticator authenticator, NamedUserType userType, OpaqueId licenseGroup, String excludedUser)
            throws RemoteException, WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        // The excluded user is passed on so that it can be left out of the named-user count.
        return csDatabase.getNamedUsersCount(userType, licenseGroup, excludedUser);
    }

    @Override
    public int getNamedAdminsCount(Authenticator authenticator, NamedUserType userType, OpaqueId licenseGroup)
            throws RemoteException, WSNotAuthorizedException, WSServerStateException {
        checkAuthAndServerState(authenticator);
        authentication.authenticateVoid(authenticator);
        return csDatabase.getNamedAdminsCount(userType, licenseGroup);
    }
}
