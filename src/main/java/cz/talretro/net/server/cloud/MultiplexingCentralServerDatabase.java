/*
 * Routes the calls of CentralServerDatabase to a per-tenant CouchdbCentralServerDatabase, chosen
 * by the instance id that InstanceRegistry reports as current for the calling thread, or to a
 * shared global delegate built with an empty instance id. Per-instance delegates are created
 * lazily and cached in a concurrent map, and an instance-deleted event evicts the cached entry. A
 * thread-local precreate flag sends a thread's instance-scoped calls to the global delegate, while
 * company pre-creation, the firewall and long-lasting deletion always use the global one. Settings
 * are read by walking the instance hierarchy but written only to the current delegate. The
 * constructor also subscribes to change events to refresh license, certificate and company state.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.HostAndPort;
import cz.talretro.api.NamedUserType;
import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.connector.RefreshToken;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DatabaseConnectException;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.InsuficientDbRoleException;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.cloud.InstanceInfo;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.cloud.CsCloudLicenseHelper;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.Mutable;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.IntegrationInfo;
import cz.talretro.vo.IntegrationService;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.SettingInfo;
import cz.talretro.vo.UserAuth;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.LicenseData;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Contains multiple delegates, one for each tenant ('instance')
 * handled on this server.
 */
public final class MultiplexingCentralServerDatabase
    implements CentralServerDatabase
{
    private static final Logger LOG = LoggerFactory.getLogger(MultiplexingCentralServerDatabase.class);

    /**
     * Supplies the current thread's instance id, which selects the delegate, and walks the
     * instance hierarchy when settings are read.
     */
    private final InstanceRegistry instanceRegistry;
    /**
     * Company connection pools; deleteDatabaseInfo removes a company's pool here after its record
     * has been removed from the delegate.
     */
    private final CompanyPools companyPools;
    /**
     * Passed unchanged to every delegate this class creates, both the global one and each
     * per-instance one.
     */
    private final CouchdbHolder couchdbHolder;
    /**
     * Besides being handed to delegates, used directly by alterDbRolePassword for the connection
     * config and the company's connection source.
     */
    private final ServerDbConnManager serverConnManager;
    /**
     * Delegate built with an empty instance id and kept outside the map, so
     * delegateForInstance("") would build a second, separate delegate rather than return this one.
     */
    private final CouchdbCentralServerDatabase globalDatabase;
    /**
     * Cache of per-instance delegates keyed by instance id, filled by delegateForInstance and
     * pruned when an instance is reported deleted; it is touched both from change listeners and
     * from request handling.
     */
    protected final ConcurrentMap<String, CouchdbCentralServerDatabase>
        centralServerDatabases;
    /**
     * Set to TRUE only by markCurrentThreadAsPrecreate; while TRUE on a thread, delegateForCurrent
     * returns the global delegate on that thread.
     */
    private final ThreadLocal<Boolean> currentThreadIsPrecreate;

    /**
     * Building this object touches the database, because the global central database is created or
     * updated during construction, and it registers its listeners on the given watcher.
     */
    public MultiplexingCentralServerDatabase(InstanceRegistry instanceRegistry,
        CompanyPools companyPools,
        CouchdbHolder couchdbHolder,
        CouchdbChangesWatcher changesWatcher,
        ServerDbConnManager serverConnManager)
    {
        this.instanceRegistry = instanceRegistry;
        this.companyPools = companyPools;
        this.couchdbHolder = couchdbHolder;
        this.serverConnManager = serverConnManager;
        centralServerDatabases = new ConcurrentHashMap<String, CouchdbCentralServerDatabase>();
        globalDatabase = new CouchdbCentralServerDatabase(serverConnManager, couchdbHolder, "");

        // The settings listener is a static constant of CouchdbCentralServerDatabase, so a single
        // registration covers all delegates rather than one per instance.
        changesWatcher.addSettingsChangedListener(
            CouchdbCentralServerDatabase.SETTINGS_CHANGED_LISTENER);

        currentThreadIsPrecreate = new ThreadLocal<Boolean>();
        // Only the global database is prepared here; each tenant's database is prepared through
        // createAndUpdateCentralDatabaseForInstance, since the overriding
        // createAndUpdateCentralDatabase below does nothing.
        globalDatabase.createAndUpdateCentralDatabase();

        changesWatcher.addGroupChangedListener(new GroupChangedListener()
        {
            @Override
            public void onGroupChanged(String instance, OpaqueId group)
            {
                // A group change with a null or empty instance id is logged and skipped, so this
                // path never creates a cached delegate keyed by an empty id.
                if (StringUtils.isEmpty(instance))
                {
                    LOG.warn(String.format("Change of group '%s' for empty instance ignored", group));
                } else
                {
                    // Marks the group's license data for refresh first, then has that instance's
                    // delegate reload warranty info; the delegate is created and cached if it was
                    // not there yet.
                    CsLicenseHelper.needRefresh(group);
                    delegateForInstance(instance).refreshWarrantyInfo();
                }
            }
        });

        changesWatcher.addInstanceChangedListener(new InstanceChangedListener()
        {
            @Override
            public void onInstanceChanged(String instance, boolean deleted)
            {
                // Only deletions matter: the cached delegate is dropped and a later request for
                // the same id builds a fresh one, while other instance changes keep the cached
                // delegate.
                if (deleted)
                {
                    centralServerDatabases.remove(instance);
                }
            }
        });

        changesWatcher.addCertificateChangedListener(new CertificateChangedListener()
        {
            @Override
            public void onCertificateChanged()
            {
                LOG.debug("Certificate changed.");
                // Loads the global certificate into the secure chat key store before
                // reinitialising the SSL context factory, so the rebuilt context is made from the
                // new certificate.
                SecureChatKeyStore.setCertificate(getCertificate(true));
                SecureChatSslContextFactory.init();
            }
        });

        // The company listener is registered only when a CompanyManager component exists at
        // construction time; without one, company changes are not forwarded anywhere.
        final CompanyManager companyManager =
            (CompanyManager) FlexiContainer.getMainComponentIfExists(CompanyManager.class);
        if (companyManager != null)
        {
            // Refresh the company manager's company info when a company changes
            changesWatcher.addCompanyChangedListener((instance, companyId) ->
            {
                DatabaseInfo databaseInfo = delegateForInstance(instance).findDatabaseInfo(companyId);
                // A company the instance's delegate cannot find yields null and is skipped
                // silently; otherwise the manager receives the fresh info together with the
                // instance id.
                if (databaseInfo != null)
                {
                    LOG.debug("Company info changed: {}#{}", instance, companyId);
                    companyManager.refreshDatabaseInfo(databaseInfo, instance);
                }
            });
        }
    }

    /**
     * Picks the delegate for the calling thread: the global one when the thread is marked
     * precreate, otherwise the delegate of the registry's current instance. Any exception thrown
     * while resolving the current instance propagates to the caller; getCertificate is the only
     * method here that catches it.
     */
    private CouchdbCentralServerDatabase delegateForCurrent()
    {
        if (Boolean.TRUE.equals(currentThreadIsPrecreate.get()))
        {
            return globalDatabase;
        }
        String instance = instanceRegistry.getCurrent();
        return delegateForInstance(instance);
    }

    /**
     * Reports the registry's current instance id as is; unlike delegateForCurrent it ignores the
     * precreate flag.
     */
    @Override
    public String getInstanceId() throws InstanceNotFoundException
    {
        return instanceRegistry.getCurrent();
    }

    /**
     * Returns the cached delegate for the id, creating and caching one on a miss; for example the
     * first call for "a" builds a delegate with id "a", and later calls return that same object
     * until a deletion event for "a" evicts it.
     */
    CouchdbCentralServerDatabase delegateForInstance(String instance)
    {
        CouchdbCentralServerDatabase centralServerDatabase =
            centralServerDatabases.get(instance);
        if (centralServerDatabase == null)
        {
            centralServerDatabase = new CouchdbCentralServerDatabase(
                serverConnManager, couchdbHolder, instance);
            centralServerDatabases.put(instance, centralServerDatabase);
        }
        return centralServerDatabase;
    }

    /**
     * Package-private; after this call every later delegateForCurrent call on the same thread
     * returns the global delegate, as this class only ever sets the flag to TRUE.
     */
    void markCurrentThreadAsPrecreate()
    {
        currentThreadIsPrecreate.set(Boolean.TRUE);
    }

    /**
     * Lets a hierarchy walk over InstanceInfo operate on delegates: each visited instance is
     * mapped to its delegate through delegateForInstance, creating it if needed, and the
     * subclass's boolean answer is handed back to the walk.
     */
    private abstract
    class DelegateAdapterInstanceVisitor
        implements Visitor<InstanceInfo>
    {
        @Override
        public boolean visit(InstanceInfo instance) throws WSBusinessException
        {
            return visit(delegateForInstance(instance.getId()));
        }

        public abstract boolean visit(CouchdbCentralServerDatabase delegate) throws WSBusinessException;
    }

    /**
     * Resolves the setting across the instance hierarchy rather than only the current instance:
     * each visited delegate is asked for the key and each non-null answer overwrites the previous
     * one.
     */
    @Override
    public String readDbSetting(final ServerVariables key)
    {
        String instanceId;
        try
        {
            instanceId = getInstanceId();
        } catch (InstanceNotFoundException e)
        {
            // An unknown current instance yields null with a warning instead of an exception.
            LOG.warn(String.format("Reading DB setting for unknown instance: " + e.getMessage()));
            return null;
        }
        final Mutable<String> result = new Mutable<String>();
        try
        {
            // The visitor returns true for every delegate, and when several hold the key the one
            // visited last wins; for example answers null, "x", then "y" give "y".
            instanceRegistry.visitInReverseHierarchy(instanceId,
                new DelegateAdapterInstanceVisitor()
                {
                    @Override
                    public boolean visit(CouchdbCentralServerDatabase delegate)
                    {
                        String value = delegate.readDbSetting(key);
                        if (value != null)
                        {
                            result.set(value);
                        }
                        return true;
                    }
                }
            );
        } catch (WSBusinessException e)
        {
            // ignored
        }
        // If the walk ended on a WSBusinessException, this is whatever value had been collected
        // before it.
        return result.get();
    }

    @Override
    public void putDbSetting(ServerVariables key, String value)
    {
        try
        {
            instanceRegistry.visitParents(new DelegateAdapterInstanceVisitor()
            {
                @Override
                public boolean visit(CouchdbCentralServerDatabase delegate) throws WSBusinessException
                {
                    return true;
                }
            });
        } catch (WSBusinessException e)
        {
            // ignored
        }
        // The value is stored only in the current delegate, or the global one on a precreate
        // thread, even though readDbSetting consults the whole hierarchy.
        delegateForCurrent().putDbSetting(key, value);
    }

    @Override
    public void deleteDbSetting(ServerVariables key)
    {
        // Deletes only from the current delegate; a value held by another instance in the
        // hierarchy can still be returned by readDbSetting afterwards.
        delegateForCurrent().deleteDbSetting(key);
    }

    @Override
    public SettingInfo findServerSetting(ServerVariables settingName)
    {
        // Goes through the hierarchical readDbSetting, so the returned setting may come from an
        // instance other than the current one; null means no visited delegate had a value.
        final String value = readDbSetting(settingName);
        if (value == null)
        {
            return null;
        }
        return new SettingInfo(settingName, value);
    }

    @Override
    public void createOrUpdateSettingInfo(SettingInfo settingInfo)
    {
        // Same storage path as putDbSetting, so the value lands in the current delegate only.
        putDbSetting(settingInfo.getKlic(), settingInfo.getHodnota());

    }

    @Override
    public IntegrationInfo findIntegration(IntegrationService service)
    {
        LOG.debug("findIntegration(service={})", service);
        // Integration records are per instance, read and written through the current delegate.
        return delegateForCurrent().findIntegration(service);
    }

    @Override
    public void createIntegration(IntegrationInfo integration)
    {
        LOG.debug("createIntegration(integration={})", integration);
        delegateForCurrent().createIntegration(integration);
    }

    @Override
    public void markIntegrationRegistered(IntegrationService service, Date registeredAt)
    {
        LOG.debug("markIntegrationRegistered(service={}, registeredAt={})", service, registeredAt);
        delegateForCurrent().markIntegrationRegistered(service, registeredAt);
    }

    @Override
    public byte[] getCertificate(boolean global)
    {
        LOG.debug("getCertificate(global={})", global);
        // The global certificate bypasses current-instance resolution entirely, so it works on
        // threads that have no current instance; the certificate listener in the constructor
        // relies on this path.
        if (global)
        {
            return globalDatabase.getCertificate(global);
        } else
        {
            CouchdbCentralServerDatabase delegateForCurrent;
            // If the current delegate cannot be resolved, the failure is logged with its stack
            // trace and null is returned instead of propagating.
            try
            {
                delegateForCurrent = delegateForCurrent();
            } catch (Exception e)
            {
                LOG.warn(String.format("Delegate for current instance to get certificate is not available: %s",
                    e.getMessage()), e);
                return null;
            }
            return delegateForCurrent.getCertificate(global);
        }
    }

    @Override
    public void setCertificate(byte[] cert)
    {
        // Without a flag the certificate is stored for the current instance, not globally.
        setCertificate(false, cert);
    }

    /**
     * With global false the current instance must resolve; unlike getCertificate, any failure from
     * delegateForCurrent propagates to the caller.
     */
    @Override
    public void setCertificate(boolean global, byte[] cert)
    {
        ((global) ? globalDatabase : delegateForCurrent()).setCertificate(cert);
    }

    @Override
    public void deleteLongLasting(CompanyDatabase companyDatabase)
    {
        // Long-lasting deletion and the company pre-creation methods that follow always use the
        // global delegate, whatever the current instance or precreate flag of the thread.
        globalDatabase.deleteLongLasting(companyDatabase);
    }

    @Override
    public OpaqueId findAndSetRenaming(String kodLeg, boolean precreateEnabled)
    {
        return globalDatabase.findAndSetRenaming(kodLeg, precreateEnabled);
    }

    @Override
    public OpaqueId findOldAndSetUpdating()
    {
        return globalDatabase.findOldAndSetUpdating();
    }

    @Override
    public int countPrecreatedOrCreating(String kodLeg)
    {
        return globalDatabase.countPrecreatedOrCreating(kodLeg);
    }

    @Override
    public OpaqueId getNextIdCsPrefirma()
    {
        // Id allocation for pre-created companies also happens in the global delegate, so ids are
        // drawn from one source shared across instances.
        return globalDatabase.getNextIdCsPrefirma();
    }

    @Override
    public void createPrefirma(OpaqueId newIdCsPrefirma, CreateCompanyInfo ccInfo, String kodLeg)
    {
        globalDatabase.createPrefirma(newIdCsPrefirma, ccInfo, kodLeg);
    }

    @Override
    public String findPrefirmaDbName(OpaqueId idcsprefirma)
    {
        return globalDatabase.findPrefirmaDbName(idcsprefirma);
    }

    @Override
    public void markPrefirmaAsCreated(OpaqueId idCsPrefirma)
    {
        globalDatabase.markPrefirmaAsCreated(idCsPrefirma);
    }

    @Override
    public void deletePrefirma(OpaqueId idCsPrefirma)
    {
        globalDatabase.deletePrefirma(idCsPrefirma);
    }

    /**
     * Not an interface override; the firewall always comes from the global delegate.
     */
    public CouchFirewall getFirewall()
    {
        return globalDatabase.getFirewall();
    }

    @Override
    public OpaqueId getDefaultGroup()
    {
        // From here the license, company, user, group and access methods mostly forward unchanged
        // to delegateForCurrent, so their data is scoped to the current instance, or to the global
        // delegate on a precreate thread.
        return delegateForCurrent().getDefaultGroup();
    }

    @Override
    public LicenseData getLicense(OpaqueId idCsSkupina)
    {
        return delegateForCurrent().getLicense(idCsSkupina);
    }

    @Override
    public LicenseData getLicenseFromOldSchema()
    {
        return delegateForCurrent().getLicenseFromOldSchema();
    }

    @Override
    public void changeLicense(LicenseData licenseData, OpaqueId idCsSkupina)
    {
        delegateForCurrent().changeLicense(licenseData, idCsSkupina);
    }

    @Override
    public void changeLicenseAndUpdateDatabase(LicenseData licenseData, OpaqueId idCsSkupina, String currentUser) throws VerificatorException
    {
        delegateForCurrent().changeLicenseAndUpdateDatabase(licenseData, idCsSkupina, currentUser);
    }

    @Override
    public boolean existsDatabaseInfo(String dbNazev)
    {
        return delegateForCurrent().existsDatabaseInfo(dbNazev);
    }

    @Override
    public Long findDatabaseInfoCountInternal(String dbName,
                                              OpaqueId idCsSkupina)
    {
        return delegateForCurrent().findDatabaseInfoCountInternal(dbName, idCsSkupina);
    }

    @Override
    public DatabaseInfo findDatabaseInfo(String dbNazev)
    {
        return delegateForCurrent().findDatabaseInfo(dbNazev);
    }

    @Override
    public DatabaseInfo getConnection(String serverId, UserInfo userInfo)
    {
        return delegateForCurrent().getConnection(serverId, userInfo);
    }

    @Override
    public DatabaseInfo getDatabaseInfo(TalreTroPrincipal user,
                                        String companyId,
                                        boolean limitToUser,
                                        boolean showCompany)
    {
        return delegateForCurrent().getDatabaseInfo(user, companyId, limitToUser, showCompany);
    }

    @Override
    public List<DatabaseInfo> findDatabaseInfos(boolean withAccess,
                                                Boolean admin,
                                                Boolean connected,
                                                UserInfo userInfo)
    {
        return delegateForCurrent().findDatabaseInfos(withAccess, admin, connected, userInfo);
    }

    @Override
    public List<DatabaseInfo> listServersInternal(TalreTroPrincipal user, boolean autostart, boolean show)
    {
        return delegateForCurrent().listServersInternal(user, autostart, show);
    }

    @Override
    public void createDatabaseInfo(DatabaseInfo databaseInfo)
    {
        delegateForCurrent().createDatabaseInfo(databaseInfo);
    }

    @Override
    public DatabaseInfo updateDatabaseInfo(DatabaseInfoUpdate update)
    {
        return delegateForCurrent().updateDatabaseInfo(update);
    }

    /**
     * Looks the company up through the current delegate first; an unknown name is a no-op,
     * otherwise the DatabaseInfo overload removes both the record and the pool.
     */
    @Override
    public void deleteDatabaseInfo(String dbNazev)
    {
        DatabaseInfo company = findDatabaseInfo(dbNazev);
        if (company != null)
        {
            deleteDatabaseInfo(company);
        }
    }

    @Override
    public void deleteDatabaseInfo(DatabaseInfo expected)
    {
        // The record is removed before the pool; the pool deletion runs under a principal built
        // from nulls and true, and is keyed by the registry's current instance id rather than by
        // the delegate that was used.
        delegateForCurrent().deleteDatabaseInfo(expected);

        final TalreTroPrincipal user = new TalreTroPrincipal(null, null, null, true);
        companyPools.delete(instanceRegistry.getCurrent(), expected.getDbNazev(), user);
    }

    @Override
    public DatabaseInfo beginCompanyDeletion(DatabaseInfo expected,
                                             boolean includingMaintenance)
    {
        return delegateForCurrent().beginCompanyDeletion(expected, includingMaintenance);
    }

    @Override
    public Long findUserInfoCountInternal(OpaqueId idCsSkupina,
                                          boolean onlyAdmins)
    {
        return delegateForCurrent().findUserInfoCountInternal(idCsSkupina, onlyAdmins);
    }

    @Override
    public UserInfo findUser(String userId)
    {
        return delegateForCurrent().findUser(userId);
    }

    @Override
    public UserInfo findUser(UserInfo currentuser, String userId)
    {
        return delegateForCurrent().findUser(currentuser, userId);
    }

    @Override
    public UserInfo findUser(String userId, boolean deleted)
    {
        return delegateForCurrent().findUser(userId, deleted);
    }

    @Override
    public UserAuth findUserAuth(String userId)
    {
        return delegateForCurrent().findUserAuth(userId);
    }

    @Override
    public UserInfo findUserBySsoIdentifier(String ssoIdentifier)
    {
        return delegateForCurrent().findUserBySsoIdentifier(ssoIdentifier);
    }

    @Override
    public List<UserInfo> listUsersByEmail(String email)
    {
        return delegateForCurrent().listUsersByEmail(email);
    }

    @Override
    public UserInfo findUserByResetToken(String rt)
    {
        // Surrounding whitespace is stripped before the lookup, so " abc " and "abc" find the same
        // user.
        return delegateForCurrent().findUserByResetToken(rt.trim());
    }

    @Override
    public Optional<UserInfo> findUserByUuid(String uuid)
    {
        return delegateForCurrent().findUserByUuid(uuid);
    }

    @Override
    public Optional<UserAuth> findUserAuthByUuid(String uuid)
    {
        return delegateForCurrent().findUserAuthByUuid(uuid);
    }

    @Override
    public void clearResetToken(String userId)
    {
        delegateForCurrent().clearResetToken(userId);
    }

    @Override
    public void setResetToken(String userId, String token, Date validTo)
    {
        delegateForCurrent().setResetToken(userId, token, validTo);
    }

    @Override
    public RefreshToken generateNewRefreshToken(String username)
    {
        // Refresh tokens are issued, fetched and cleared per instance through the current
        // delegate, so the same username in two instances has separate tokens.
        return delegateForCurrent().generateNewRefreshToken(username);
    }

    @Override
    public void clearRefreshToken(String username)
    {
        delegateForCurrent().clearRefreshToken(username);
    }

    @Override
    public List<UserInfo> findAdminUsers(String companyId)
    {
        return delegateForCurrent().findAdminUsers(companyId);
    }

    @Override
    public UserInfo findUserOldSchema(String userId)
    {
        return delegateForCurrent().findUserOldSchema(userId);
    }

    @Override
    public List<UserInfo> listUsers(TalreTroPrincipal currentUser)
    {
        return delegateForCurrent().listUsers(currentUser);
    }

    @Override
    public List<UserInfo> listDeletedUsers(TalreTroPrincipal currentUser)
    {
        return delegateForCurrent().listDeletedUsers(currentUser);
    }

    @Override
    public List<UserInfo> listSystemUsers(TalreTroPrincipal currentUser)
    {
        return delegateForCurrent().listSystemUsers(currentUser);
    }

    @Override
    public List<UserInfo> findUserInfosInternal()
    {
        return delegateForCurrent().findUserInfosInternal();
    }

    @Override
    public List<UserInfo> findUserInfosFromMyCompanies(Authenticator authenticator)
    {
        return delegateForCurrent().findUserInfosFromMyCompanies(authenticator);
    }

    @Override
    public String fetchInternalPassword(String username)
    {
        return delegateForCurrent().fetchInternalPassword(username);
    }

    @Override
    public boolean isDatabasePasswordSupported()
    {
        return delegateForCurrent().isDatabasePasswordSupported();
    }

    @Override
    public String fetchDatabasePassword(String username)
    {
        return delegateForCurrent().fetchDatabasePassword(username);
    }

    @Override
    public OTPInfo fetchOTPInfo(String username)
    {
        return delegateForCurrent().fetchOTPInfo(username);
    }

    @Override
    public void createOrUpdateUserInternal(UserInfo userInfo)
    {
        delegateForCurrent().createOrUpdateUserInternal(userInfo);
    }

    @Override
    public void changeUserPassword(UserInfo userInfo,
                                   String encryptedPassword)
    {
        delegateForCurrent().changeUserPassword(userInfo, encryptedPassword);
    }

    @Override
    public void changeDatabasePassword(UserInfo userInfo,
                                       String plainPassword)
    {
        delegateForCurrent().changeDatabasePassword(userInfo, plainPassword);
    }

    @Override
    public void changeOTP(UserInfo userInfo, OTPInfo otp)
    {
        delegateForCurrent().changeOTP(userInfo, otp);
    }

    @Override
    public void deleteUserInternal(UserInfo userInfo)
    {
        delegateForCurrent().deleteUserInternal(userInfo);
    }

    @Override
    public boolean markUserDeleted(String username)
    {
        return delegateForCurrent().markUserDeleted(username);
    }

    /**
     * Unlike its neighbours, works over JDBC instead of through a delegate: it binds the company
     * id to the thread, alters the role password in a one-time transaction on that company's
     * connection source, and unbinds the id afterwards.
     */
    @Override
    public void alterDbRolePassword(final UserInfo userInfo,
                                    final String password,
                                    String companyId)
    {
        // The company id stays bound to the thread for the whole call, including the transaction
        // below.
        CurrentInstanceCompanyKeys.setCompanyId(companyId);
        // Host and port are derived only to name the server in the log messages.
        HostAndPort currentServer = DbConnConfig.toHostAndPort(serverConnManager.getDbConnConfig());
        final String dbUsername = userInfo.getDbUsername();
        try
        {
            LOG.info("Altering password of role '{}' on server '{}'", dbUsername, currentServer);
            // The transaction is opened on the connection source of the given company and used for
            // a single statement, so nothing else shares it.
            TxManager.onetime(
                serverConnManager.getConnectionSource(companyId)
                ).doInTransaction(
                jdbc -> new WSDatabaseUtil(jdbc.connection).alterRolePassword(
                    userInfo.getUsername(), password));
        } catch (Exception e)
        {
            // Failures are logged and swallowed, so the caller gets no exception; putting the
            // exception last in the argument array makes SLF4J log it as a throwable with its
            // stack trace.
            LOG.error("Alter DB password for user '{}' on server '{}' failed:",
                new Object[]{dbUsername, currentServer, e});
            return;
        } finally
        {
            // Runs on success and on failure, so the company id never outlives this call on the
            // thread.
            CurrentInstanceCompanyKeys.removeCompanyId();
        }
    }

    @Override
    public void updateAccessForNewGroup(UserInfo userInfo)
    {
        delegateForCurrent().updateAccessForNewGroup(userInfo);
    }

    @Override
    public GroupInfo findGroup(OpaqueId groupId, UserInfo userInfo)
    {
        return delegateForCurrent().findGroup(groupId, userInfo);
    }

    @Override
    public List<GroupInfo> listGroups(TalreTroPrincipal currentUser)
    {
        return delegateForCurrent().listGroups(currentUser);
    }

    @Override
    public Optional<GroupInfo> findGroupByName(String groupName)
    {
        return delegateForCurrent().findGroupByName(groupName);
    }

    @Override
    public void createOrUpdateGroup(GroupInfo groupInfo,
                                    TalreTroPrincipal currentUser)
    {
        delegateForCurrent().createOrUpdateGroup(groupInfo, currentUser);
    }

    @Override
    public void deleteGroup(OpaqueId groupId, TalreTroPrincipal currentUser)
    {
        delegateForCurrent().deleteGroup(groupId, currentUser);
    }

    @Override
    public Long findAccessCount(UserInfo userInfo, DatabaseInfo databaseInfo)
    {
        return delegateForCurrent().findAccessCount(userInfo, databaseInfo);
    }

    @Override
    public AccessInfo findAccessInfo(UserInfo userInfo,
                                     DatabaseInfo databaseInfo)
    {
        return delegateForCurrent().findAccessInfo(userInfo, databaseInfo);
    }

    @Override
    public Map<String, List<AccessInfo>> listAccessInfo()
    {
        return delegateForCurrent().listAccessInfo();
    }

    @Override
    public List<AccessInfo> listAccessInfo(UserInfo userInfo)
    {
        return delegateForCurrent().listAccessInfo(userInfo);
    }

    @Override
    public List<AccessInfo> listAccessInfo(DatabaseInfo databaseInfo)
    {
        return delegateForCurrent().listAccessInfo(databaseInfo);
    }

    @Override
    public void createOrUpdateAccessInfoInternal(AccessInfo accessInfo)
    {
        delegateForCurrent().createOrUpdateAccessInfoInternal(accessInfo);
    }

    @Override
    public void deleteAccessInternal(UserInfo userInfo, String dbNazev)
    {
        delegateForCurrent().deleteAccessInternal(userInfo, dbNazev);
    }

    @Override
    public String getVersion()
    {
        return delegateForCurrent().getVersion();
    }

    @Override
    public String getPgsqlVersion()
    {
        return delegateForCurrent().getPgsqlVersion();
    }

    @Override
    public boolean isDatabaseSchemaOld()
    {
        return delegateForCurrent().isDatabaseSchemaOld();
    }

    @Override
    public void updateCentralServerDatabase(DatabaseInfo dbInfo)
    {
        delegateForCurrent().updateCentralServerDatabase(dbInfo);
    }

    @Override
    public void createAndUpdateCentralDatabase()
    {
    }

    @Override
    public boolean isWarrantyExpired(boolean updateFromWeb)
        throws VerificatorException
    {
        // When the instance-administration check passes for a principal built from nulls and true,
        // the warranty is reported as not expired without asking any delegate, and updateFromWeb
        // has no effect.
        if (CsCloudLicenseHelper.instanceAdministration(new TalreTroPrincipal(null, null, null, true)))
        {
            return false;
        }
        return delegateForCurrent().isWarrantyExpired(updateFromWeb);
    }

    @Override
    public void refreshWarrantyInfo()
    {
        delegateForCurrent().refreshWarrantyInfo();
    }

    /**
     * Creates or reuses the named instance's delegate and prepares its central database,
     * independent of which instance is current on the calling thread or of the precreate flag.
     */
    public void createAndUpdateCentralDatabaseForInstance(String instance)
    {
        CouchdbCentralServerDatabase delegate = delegateForInstance(instance);
        delegate.createAndUpdateCentralDatabase();
    }

    @Override
    public boolean isWatchingChanges(String companyId)
    {
        // Change-watching flags for companies are stored per instance through the current
        // delegate.
        return delegateForCurrent().isWatchingChanges(companyId);
    }

    @Override
    public void setWatchingChanges(String companyId, boolean enabled)
    {
        delegateForCurrent().setWatchingChanges(companyId, enabled);
    }

    @Override
    public List<String> listCompanyIdsWithWatchingChangesEnabled()
    {
        return delegateForCurrent().listCompanyIdsWithWatchingChangesEnabled();
    }

    @Override
    public boolean isSchemaUpToDate()
    {
        return delegateForCurrent().isSchemaUpToDate();
    }

    /**
     * Named-user counts and the user-switching methods below return whatever the current
     * instance's delegate reports, counting only that instance's users.
     */
    @Override
    public int getNamedUsersCount(NamedUserType type,
                                  final OpaqueId licenseGroup,
                                  String excludedUser)
    {
        return delegateForCurrent().getNamedUsersCount(type, licenseGroup, excludedUser);
    }

    @Override
    public int switchNormalUsersToAutomatic(OpaqueId licenseGroup, String excludedUser)
    {
        return delegateForCurrent().switchNormalUsersToAutomatic(licenseGroup, excludedUser);
    }

    @Override
    public int switchApiUserToInactive(OpaqueId licenseGroup, String excludedUser)
    {
        return delegateForCurrent().switchApiUserToInactive(licenseGroup, excludedUser);
    }

    @Override
    public int getNamedAdminsCount(NamedUserType userType, OpaqueId licenseGroup)
    {
        return delegateForCurrent().getNamedAdminsCount(userType, licenseGroup);
    }

    @Override
    public Map<OpaqueId, Integer> getNamedUsersCountByGroup(NamedUserType namedUserType)
    {
        return delegateForCurrent().getNamedUsersCountByGroup(namedUserType);
    }

    @Override
    public void testDirectConnection() throws DatabaseConnectException,
        InsuficientDbRoleException
    {

    }

    @Override
    public RefreshToken fetchRefreshToken(String username)
    {
        return delegateForCurrent().fetchRefreshToken(username);
    }

    @Override
    public void updateAccessForNewCompanyGroup(DatabaseInfo databaseInfo)
    {
        delegateForCurrent().updateAccessForNewCompanyGroup(databaseInfo);
    }

    @Override
    public void updateLastLoginDate(String username)
    {
        // Login and API activity dates are recorded in the current instance's delegate, which
        // getRecentlyActiveAdmin below also reads through.
        delegateForCurrent().updateLastLoginDate(username);
    }

    @Override
    public void updateLastApiDate(String username)
    {
        delegateForCurrent().updateLastApiDate(username);
    }

    @Override
    public void disableCompanyWatching(String companyId)
    {
        delegateForCurrent().disableCompanyWatching(companyId);
    }

    @Override
    public String getRecentlyActiveAdmin(OpaqueId groupId)
    {
        return delegateForCurrent().getRecentlyActiveAdmin(groupId);
    }
}
