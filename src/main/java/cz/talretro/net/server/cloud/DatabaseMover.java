/*
 * Moves a company's PostgreSQL database in one of two ways: to another database server pool inside
 * the current instance, or to a different instance. Each move backs the database up from its
 * current server and restores it on the target pool's master. The two public move methods check
 * server authorization and company access, then resolve and validate the target pool, then build
 * and run a task. Both tasks reuse the same base steps: reject a target that already has the
 * database or role, read the original ACLs, lock the company and kill its backends, back up to a
 * temp file, recreate and restore, and record the company's pool. The instance move also sets the
 * thread's instance id while restoring, copies the users, and then deals with the original
 * according to MoveMode.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.HostAndPort;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.UnauthorizedException;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.cloud.DatabaseMoverPermsHelper.DatabasePerms;
import cz.talretro.net.server.cloud.DatabaseMoverPermsHelper.DbRole;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.DbNameMangling;
import cz.talretro.net.server.database.OverridingDbConnConfig;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.cloud.CompanyPoolsInfo;
import cz.talretro.net.server.services.cloud.CompanyPoolsUpdate;
import cz.talretro.net.server.services.cloud.DbServerPoolInfo;
import cz.talretro.net.server.services.cloud.InstanceInfo;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.WSPostgreBackup;
import cz.talretro.service.WSPostgreRestore;
import cz.talretro.sql.SqlSchemaUpdateException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.jdbc.ConnectionSource;
import cz.talretro.util.jdbc.FailableTxManagerAction;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static cz.talretro.net.server.database.DatabaseInfoUpdate.stav;
import static cz.talretro.util.WSStringUtils.machineName;
import static cz.talretro.util.WSStringUtils.toUpperCase;
import static cz.talretro.util.WSUtils.defaultIfNull;
import static java.lang.String.format;

public final class DatabaseMover {

    static final Logger LOG = LoggerFactory.getLogger(DatabaseMover.class);
    /**
     * Collaborators are injected here, while the tasks pull their own components from the main
     * FlexiContainer at construction time.
     */
    private final DbServerPools dbServerPools;
    private final CompanyPools companyPools;
    private final InstanceRegistry instanceRegistry;
    private final CompanyManager companyManager;

    public DatabaseMover(DbServerPools dbServerPools, CompanyPools companyPools, InstanceRegistry instanceRegistry, CompanyManager companyManager) {
        this.dbServerPools = dbServerPools;
        this.companyPools = companyPools;
        this.instanceRegistry = instanceRegistry;
        this.companyManager = companyManager;
    }

    /**
     * Requires a server-authenticated principal and access to the company, then moves the
     * company's database to another pool of the current instance. The work runs synchronously in
     * the calling thread.
     */
    public void move(String companyId, String targetDbPoolId, TalreTroPrincipal currentUser) throws Exception {
        if (!currentUser.isServerAuth()) throw new UnauthorizedException("Server authorization is required.");
        final DatabaseInfo company = companyManager.checkAccess(currentUser, companyId, false);
        final DbServerPoolInfo targetDbPool = dbServerPools.getById(targetDbPoolId);

        validateDbPool(targetDbPool, targetDbPoolId);
        // A move onto the pool the company already uses is rejected before any database work
        // starts.
        if (targetDbPoolId.equals(getCurrentDbServerPoolForCompany(company))) {
            throw new WSBusinessException(format("Target %s is already current DB pool for company '%s'", targetDbPool, companyId));
        }

        MoveCompanyToDbServerPoolTask task = new MoveCompanyToDbServerPoolTask(FlexiContainer.getMainContainer(), company, targetDbPool);
        task.run();
    }

    /**
     * Copies the company to another instance's default pool, optionally under a new id and name;
     * moveMode decides what happens to the original afterwards.
     */
    public void move(String companyId, String targetInstanceName, String targetCompanyId, String targetCompanyName,
                     MoveMode moveMode, TalreTroPrincipal currentUser) throws Exception {
        if (!currentUser.isServerAuth()) throw new UnauthorizedException("Server authorization is required.");
        final DatabaseInfo company = companyManager.checkAccess(currentUser, companyId, false);
        final InstanceInfo targetInstance = instanceRegistry.get(targetInstanceName);
        if (targetInstance == null) throw new WSBusinessException(format("Requested instance '%s' not found.", targetInstanceName));
        final DbServerPoolInfo targetDbPool = dbServerPools.getById(targetInstance.getDbServerPool());

        validateDbPool(targetDbPool, targetInstance.getDbServerPool());

        // defaultIfNull returns Object, hence the casts. When machineName yields null or no new
        // name is given, the copy keeps the original database name or display name.
        String targetDbNazev = (String) defaultIfNull(machineName(targetCompanyId), company.getDbNazev());
        String targetNazev = (String) defaultIfNull(targetCompanyName, company.getNazev());
        MoveCompanyToInstanceTask task = new MoveCompanyToInstanceTask(FlexiContainer.getMainContainer(), company,
                targetInstance, targetDbNazev, targetNazev, moveMode, targetDbPool);
        task.run();
    }

    /**
     * Both move paths require a pool that exists and has name mangling switched on.
     * overrideDbConnConfig takes its mangling from this flag.
     */
    private void validateDbPool(DbServerPoolInfo targetDbPool, String targetDbPoolId) throws Exception {
        if (targetDbPool == null) {
            throw new WSBusinessException(format("Target DB server pool '%s' doesn't exist", targetDbPoolId));
        }
        if (!targetDbPool.isHasNameMangling()) {
            throw new WSBusinessException(format("Target %s has name mangling disabled", targetDbPool));
        }
    }

    /**
     * A per-company pool entry for the current instance wins; without one, the instance's own
     * default pool is the company's pool.
     */
    private String getCurrentDbServerPoolForCompany(DatabaseInfo company) {
        final String currentInstance = instanceRegistry.getCurrent();
        CompanyPoolsInfo info = companyPools.getByInstanceAndCompany(currentInstance, company.getDbNazev());
        return info != null ? info.getDbServerPool() :
                instanceRegistry.get(currentInstance).getDbServerPool();
    }

    /**
     * Controls the original company after a successful instance move. DELETE drops everything,
     * HIDE keeps it in maintenance and hidden, RENAME renames database and record, MAINTENANCE
     * simply leaves it locked, NOTHING never locks it at all.
     */
    public enum MoveMode {
        DELETE, MAINTENANCE, HIDE, RENAME, NOTHING
    }

    /**
     * Null means NOTHING, and other input is trimmed and upper-cased, so " hide " gives HIDE. An
     * unknown value gives an Exception that lists the lower-cased constants, like
     * "{delete,maintenance,hide,rename,nothing}".
     */
    public MoveMode getMoveMode(String paramName, String mode) throws Exception {
        try {
            return mode != null ? MoveMode.valueOf(toUpperCase(mode.trim())) : MoveMode.NOTHING;
        } catch (IllegalArgumentException ex) {
            throw new Exception(format("Parameter '%s' specifies unknown mode '%s'. Possible values: %s", paramName, mode,
                    ArrayUtils.toString(MoveMode.values()).toLowerCase()));
        }
    }

    /**
     * Holds the steps shared by both moves. A subclass's run decides their order and which
     * failures are cleaned up.
     */
    private static abstract class MoveCompanyTask {

        protected final ServerDbConnManager dbConnManager;
        protected final DatabaseManager dbManager;
        protected final CentralServerDatabase csDatabase;
        protected final CompanyPools companyPools;
        protected final InstanceRegistry instanceRegistry;
        protected final DbServerPoolInfo targetDbPool;

        final DatabaseInfo company;
        /**
         * Only the instance move passes true. It makes restoreBackupToNewDatabase run
         * CompanyDatabase.updateDatabase on the restored copy.
         */
        protected final boolean updateDb;

        public MoveCompanyTask(FlexiContainer c, DatabaseInfo company, DbServerPoolInfo targetDbPool, boolean updateDb) {
            this.dbConnManager = c.getComponent(ServerDbConnManager.class);
            this.dbManager = c.getComponent(DatabaseManager.class);
            this.csDatabase = c.getComponent(CentralServerDatabase.class);
            this.companyPools = c.getComponent(CompanyPools.class);
            this.instanceRegistry = c.getComponent(InstanceRegistry.class);
            this.company = company;
            this.targetDbPool = targetDbPool;
            this.updateDb = updateDb;
        }

        public abstract void run() throws Exception;

        /**
         * Snapshots the host, port and name mangling of the database manager's current config into
         * an override. Later steps that use it go to the company's present server.
         */
        protected OverridingDbConnConfig rememberDbConnConfig() {
            final DbConnConfig cfg = dbManager.getDbConnConfig();
            return new OverridingDbConnConfig(cfg.host(), cfg.port(), cfg.nameMangling(), cfg);
        }

        /**
         * Points at the target pool's master host and port, with mangling chosen by the pool's
         * flag. Everything else delegates to cfg.
         */
        protected OverridingDbConnConfig overrideDbConnConfig(DbConnConfig cfg, DbServerPoolInfo dbPool) throws WSBusinessException {
            HostAndPort master = HostAndPort.from(dbPool.getMaster());
            DbNameMangling nameMangling = getMultiplexingDbConnConfig().nameMangling(dbPool.isHasNameMangling());
            return new OverridingDbConnConfig(master.getHost(), master.getPort(), nameMangling, cfg);
        }

        /**
         * Assumes the database manager was configured with a MultiplexingDbConnConfig; any other
         * type fails here with a ClassCastException.
         */
        protected MultiplexingDbConnConfig getMultiplexingDbConnConfig() {
            return (MultiplexingDbConnConfig) this.dbManager.getDbConnConfig();
        }

        /**
         * The central update carries the state read earlier as expectedStav. Only after it returns
         * is the in-memory DatabaseInfo switched to MAINTENANCE.
         */
        protected void setMaintenanceMode(final DatabaseInfo company) {
            final DatabaseInfoUpdate lock = stav(company, DatabaseInfo.DB_STAV.MAINTENANCE);
            lock.expectedStav = company.getStavEnum();
            csDatabase.updateDatabaseInfo(lock);
            company.setStavEnum(DatabaseInfo.DB_STAV.MAINTENANCE);
            LOG.info("Access to company '{}' disabled, now in maintenance mode.", company.getDbNazev());
        }

        /**
         * Connects to the postgres database, so the connection doing the terminating is not itself
         * a backend of the company database.
         */
        protected void terminateBackends(final DbConnConfig dbConnConfig, final DatabaseInfo company) {
            createTxManager(dbConnConfig, "postgres").doInTransaction(jdbc ->
                    new WSDatabaseUtil(jdbc.connection, dbConnConfig)
                            .tryToTerminateAllBackends(company.getDbNazev()));
        }

        /**
         * Reads the owner and the roles with access on the source server before anything is
         * locked. This lets the target database get the same grants.
         */
        protected DatabasePerms readOriginalDatabaseAcls(final DbConnConfig dbConn) {
            return createTxManager(dbConn, "postgres").getInTransaction(jdbc ->
                    new DatabaseMoverPermsHelper(jdbc, dbConn).databaseAcls(company.getDbNazev(), false));
        }

        /**
         * The temp file name uses dbNazev as its suffix. The server version number is read from
         * the company database itself and passed to the backup tool.
         */
        protected File createBackup(final DbConnConfig dbConn) throws IOException {
            final String dbNazev = company.getDbNazev();
            LOG.info("Starting backup of company '{}'.", dbNazev);
            final File backupFile = File.createTempFile("talretroMoveCompanyBackup", dbNazev);

            final int psqlServerVersionNum = createTxManager(dbConn, dbNazev)
                    .getInTransaction(jdbc -> (new WSDatabaseUtil(jdbc.connection, dbConn)).dbServerVersionNum());
            new WSPostgreBackup(backupFile, dbNazev, dbConn, psqlServerVersionNum, getClientId()).backupDatabase();
            // The size is shifted right by 20 to get whole MiB, so a 5,242,880-byte file logs as
            // 5.
            LOG.info("Finished backup of company '{}', backup file is '{}' ({} MiB).",
                    dbNazev, backupFile.getCanonicalPath(), backupFile.length() >> 20);
            return backupFile;
        }

        /**
         * The two flags make the cleanup drop the target database only if this call created it and
         * the restore then failed. If creation itself fails, for example because the database
         * exists, the existing database is left alone.
         */
        protected void restoreBackupToTargetDbServerPool(File backup, DatabasePerms originalPerms,
                                                         DbConnConfig targetDbConn, DatabaseInfo company) throws Exception {
            boolean created = false;
            boolean success = false;
            try {
                LOG.info("Starting restore of company '{}' backup to {}.", company.getDbNazev(), targetDbPool);
                createDatabaseInTargetDbServerPool(originalPerms, targetDbConn, company);
                created = true;
                restoreBackupToNewDatabase(backup, targetDbConn, company);
                success = true;
                LOG.info("Finished restore of company '{}' backup to {}.", company.getDbNazev(), targetDbPool);
            } finally {
                // The drop uses force false and swallows its own errors, so the original exception
                // from creation or restore still propagates.
                if (!success && created) tryToRemoveDatabase(targetDbConn, company, false);
            }
        }

        /**
         * Runs in one transaction on the target's postgres database. It checks for clashes,
         * creates the empty database without rights, recreates the role grants, and finally sets
         * the original owner.
         */
        private void createDatabaseInTargetDbServerPool(final DatabasePerms originalPerms,
                                                        final DbConnConfig targetDbConn,
                                                        final DatabaseInfo company) throws Exception {
            FailableTxManagerAction<Exception> action = jdbc -> {
                final DbNameMangling nameMangling = targetDbConn.nameMangling();
                final WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection, targetDbConn);

                ensureCompanyNotExists(dbUtil, company.getDbNazev());

                boolean dbCreated = dbManager.getCompanyDatabase()
                        .createDatabaseForRestoreWithoutDbRights(dbUtil, company);
                if (!dbCreated) {
                    throw new Exception("Database '" + company.getDbNazev() + "' already exists.");
                }
                // Each role is mangled for the target pool. A role whose mangled name is the
                // schema owner role is skipped.
                for (DbRole role : originalPerms.rolesWithAccess()) {
                    String roleName = role.name(), mangledRoleName = nameMangling.mangleRoleName(roleName);
                    if (mangledRoleName.equals(dbUtil.getSchemaOwnerRole())) continue;
                    // A login user is created only when mangling changed the name and pg_user has
                    // no such user yet. Unchanged names are assumed to exist already.
                    if (!roleName.equals(mangledRoleName) &&
                            jdbc.queryForBoolean("select count(*) = 0 from pg_user where usename = ?",
                                    Parameters.string(mangledRoleName))) {
                        jdbc.update("create user " + WSDatabaseUtil.getWrappedString(mangledRoleName));
                    }
                    // grantRoles receives the unmangled role name together with the database name.
                    dbUtil.grantRoles(company.getDbNazev(), roleName);
                }
                dbUtil.setOwner(company.getDbNazev(), originalPerms.owner());
            };

            createTxManager(targetDbConn, "postgres").doInTransaction(action, Exception.class);
        }

        /**
         * Checks the database first and then the company role; either one existing aborts with a
         * message. For a role, the message includes a ready DROP ROLE statement.
         */
        protected void ensureCompanyNotExists(WSDatabaseUtil dbUtil, String dbNazev) throws Exception {
            if (dbUtil.existsDB(dbNazev)) {
                throw new Exception(format("Database '%s' already exists in %s.", dbNazev, targetDbPool));
            }
            if (dbUtil.existsCompanyRole(dbNazev)) {
                throw new Exception(format("Role for database '%s' already exists in %s, probably you may drop it: DROP ROLE \"%s\";",
                        dbNazev, targetDbPool, dbUtil.getCompanyRole(dbNazev)));
            }
        }

        /**
         * Each call makes a one-time TxManager over a fresh, unpooled connection to dbName on the
         * given server. Nothing is shared between steps.
         */
        protected TxManager createTxManager(final DbConnConfig dbConnConfig, final String dbName) {
            return TxManager.onetime(() -> dbConnManager.getConnectionWithoutPool(dbConnConfig, dbName));
        }

        /**
         * Restores inside a transaction on the new database. The connection source is kept so the
         * optional schema update can open its own connection after the restore commits.
         */
        private void restoreBackupToNewDatabase(final File backupFile, final DbConnConfig targetDbConn,
                                                final DatabaseInfo company) throws Exception {
            ConnectionSource connectionSource = () -> dbConnManager.getConnectionWithoutPool(targetDbConn, company.getDbNazev());
            TxManager.onetime(connectionSource).doInTransaction(jdbc -> {
                int serverVersion = new WSDatabaseUtil(jdbc.connection, targetDbConn).dbServerVersionNum();
                // false is passed as the restore's last argument, and an empty list is passed next
                // to the client id.
                boolean asNewCompany = false;
                WSPostgreRestore restore = new WSPostgreRestore(backupFile, company.getDbNazev(), targetDbConn,
                        serverVersion, getClientId(), Collections.emptyList(), this.dbConnManager.getJdbcConnectTimeout(),
                        this.dbConnManager.getJdbcLoginTimeout(), asNewCompany);
                restore.restoreDatabase(jdbc.connection);
            }, SqlSchemaUpdateException.class);

            // Only the instance move reaches this schema update, and only after the restore
            // transaction has completed without throwing.
            if (updateDb) {
                CompanyDatabase.updateDatabase(connectionSource, company, targetDbConn);
            }
        }

        /**
         * Creates or updates the per-company pool entry for whatever instance instanceRegistry
         * reports as current. It then refreshes the multiplexing config's cached pool for that
         * instance and company.
         */
        protected void setCorrectDbServerPoolForCompany(DbServerPoolInfo targetDbPool, DatabaseInfo company) throws WSBusinessException {
            final String currentInstance = instanceRegistry.getCurrent();
            // This principal is built with no identity and true as its last argument. It is passed
            // to the pool create and update calls.
            TalreTroPrincipal user = new TalreTroPrincipal(null, null, null, true);
            CompanyPoolsInfo pools = companyPools.getByInstanceAndCompany(currentInstance, company.getDbNazev());
            if (pools == null) {
                pools = new CompanyPoolsInfo();
                pools.setCompanyId(company.getDbNazev());
                pools.setDbServerPool(targetDbPool.getId());
                companyPools.create(currentInstance, pools, user);
            } else {
                CompanyPoolsUpdate poolsUpdate = new CompanyPoolsUpdate();
                poolsUpdate.companyId = company.getDbNazev();
                poolsUpdate.setDbServerPool = targetDbPool.getId();
                companyPools.update(currentInstance, poolsUpdate, user);
            }
            getMultiplexingDbConnConfig().updateDbServerPoolCache(currentInstance, company.getDbNazev(), targetDbPool);
        }

        /**
         * backup is null when the failure happened before createBackup returned. A failed delete
         * is only logged and never throws.
         */
        protected void deleteBackupFile(File backup) {
            if (backup == null) return;

            // delete backup file
            boolean deleted = FileUtils.deleteQuietly(backup);
            if (!deleted)
                LOG.info("Backup file wasn't deleted (WTF?)");
        }

        /**
         * Expects the record to be in MAINTENANCE, sets it to ESTABLISHED, and mirrors the state
         * on the in-memory object.
         */
        protected void enableAccessToCompanyAndRemoveMaintenanceMode(DatabaseInfo company) {
            DatabaseInfoUpdate established = stav(company, DatabaseInfo.DB_STAV.ESTABLISHED);
            established.expectedStav = DatabaseInfo.DB_STAV.MAINTENANCE;
            csDatabase.updateDatabaseInfo(established);
            company.setStavEnum(DatabaseInfo.DB_STAV.ESTABLISHED);
        }

        /**
         * First closes pooled connections for this instance and database. Then, if the database
         * exists, it kills remaining backends and renames both database and role; if it does not
         * exist, nothing is renamed.
         */
        protected void renameDatabase(final DbConnConfig dbConn, final DatabaseInfo originalDi, final DatabaseInfo renamedDi) {
            final String dbNazev = originalDi.getDbNazev();

            dbConnManager.closeForCombination(instanceRegistry.getCurrent(), dbNazev);
            createTxManager(dbConn, "postgres").doInTransaction(jdbc -> {
                WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection, dbConn);
                if (dbUtil.existsDB(dbNazev)) {
                    dbUtil.tryToTerminateAllBackends(dbNazev);
                    dbUtil.renameDatabaseAndRole(dbNazev, renamedDi.getDbNazev());
                }
            });
        }

        /**
         * Remove database and database role.
         *
         * @param dbConn  database connection configuration
         * @param company company to drop
         * @param force   force flag passed to the database deletion
         */
        protected void removeDatabase(final DbConnConfig dbConn, final DatabaseInfo company, final boolean force) {
            final String dbNazev = company.getDbNazev();

            createTxManager(dbConn, "postgres").doInTransaction(jdbc -> {
                WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection, dbConn);
                if (dbUtil.existsDB(dbNazev)) {
                    dbUtil.deleteDatabase(dbNazev, force);
                }
                // The role drop runs even when the database was already gone, so a leftover role
                // from a half-finished attempt is cleared too.
                dbUtil.dropDbRole(dbNazev);
            });
        }

        /**
         * Attempt to remove database and database role - ignoring failures.
         *
         * @param dbConnConfig database connection configuration
         * @param company      company to drop
         * @param force        force flag passed to the database deletion
         */
        protected void tryToRemoveDatabase(final DbConnConfig dbConnConfig, final DatabaseInfo company, final boolean force) {
            final String dbNazev = company.getDbNazev();
            HostAndPort hostAndPort = DbConnConfig.toHostAndPort(dbConnConfig);
            try {
                LOG.info("Removing database for company '{}' @ {}.", dbNazev, hostAndPort);
                removeDatabase(dbConnConfig, company, force);
                LOG.info("The database for company '{}' @ {} removed.", dbNazev, hostAndPort);
            } catch (Exception e) {
                // SLF4J treats the trailing exception as the throwable, so the stack trace is
                // logged while the failure is swallowed.
                LOG.error("Removing database '{}' @ {} failed.", dbNazev, hostAndPort, e);
            }
        }

        /**
         * Combines the task's simple class name with its hashCode, giving each task instance its
         * own id for the backup and restore tools.
         */
        protected String getClientId() {
            return getClass().getSimpleName() + hashCode();
        }

        /**
         * Builds a new record rather than a copy: only the database host comes from di, and it
         * starts visible and in ESTABLISHING state.
         */
        protected DatabaseInfo copyAndRenameCompanyInfo(DatabaseInfo di, String dbNazev, String nazev, OpaqueId licenseGroup) {
            final DatabaseInfo info = new DatabaseInfo();
            info.setDbNazev(dbNazev);
            info.setNazev(nazev);
            info.setLicenseGroup(licenseGroup);
            info.setDbHost(di.getDbHost());
            info.setShow(true);
            info.setStavEnum(DatabaseInfo.DB_STAV.ESTABLISHING);
            return info;

        }
    }

    /**
     * Moves the database between pools of the same instance without updating its schema (updateDb
     * false).
     */
    private static final class MoveCompanyToDbServerPoolTask extends MoveCompanyTask {

        MoveCompanyToDbServerPoolTask(FlexiContainer c, DatabaseInfo company, DbServerPoolInfo targetDbPool) {
            super(c, company, targetDbPool, false);
        }

        /**
         * Checks the target and reads the ACLs before locking anything, so those failures leave
         * the company untouched. After a successful move, access is re-enabled and the source
         * database is force-dropped.
         */
        @Override
        public void run() throws Exception {
            final String dbNazev = company.getDbNazev();
            boolean accessDisabled = false;
            File backup = null;

            LOG.info("Moving company '{}' to {}.", dbNazev, targetDbPool);

            DbConnConfig originalDbConn = rememberDbConnConfig();
            DbConnConfig targetDbConn = overrideDbConnConfig(originalDbConn, targetDbPool);

            // A database or role already on the target aborts here, before maintenance mode or a
            // backup.
            createTxManager(targetDbConn, "postgres").doInTransaction(jdbc -> ensureCompanyNotExists(new WSDatabaseUtil(jdbc.connection, targetDbConn), dbNazev), Exception.class);

            DatabasePerms originalPerms = readOriginalDatabaseAcls(originalDbConn);

            // accessDisabled is set right after the lock, so the finally block unlocks only a
            // company that this run actually locked.
            try {
                setMaintenanceMode(company);
                accessDisabled = true;
                terminateBackends(originalDbConn, company);

                backup = createBackup(originalDbConn);

                restoreBackupToTargetDbServerPool(backup, originalPerms, targetDbConn, company);

                setCorrectDbServerPoolForCompany(targetDbPool, company);
            } catch (Exception e) {
                LOG.error("Error while moving company '{}' to {}.", dbNazev, targetDbPool, e);
                throw e;
            } finally {
                deleteBackupFile(backup);
                try {
                    if (accessDisabled) enableAccessToCompanyAndRemoveMaintenanceMode(company);
                } finally {
                    dbConnManager.closeForCombination(instanceRegistry.getCurrent(), dbNazev);
                }
            }
            LOG.info("OK, company '{}' successfully moved to {}.", dbNazev, targetDbPool);
            // Only reached when no exception escaped above. Removal errors are just logged, so a
            // successful move is never reported as failed here.
            tryToRemoveDatabase(originalDbConn, company, true);
        }
    }

    /**
     * Copies a company into another instance's default pool under a possibly new id and name.
     * moveMode then decides what becomes of the original.
     */
    private static final class MoveCompanyToInstanceTask extends MoveCompanyTask {

        private final InstanceInfo targetInstance;
        private final String targetCompanyId;
        private final String targetCompanyName;
        private final MoveMode moveMode;

        public MoveCompanyToInstanceTask(FlexiContainer c, DatabaseInfo company, InstanceInfo targetInstance, String targetCompanyId,
                                         String targetCompanyName, MoveMode moveMode, DbServerPoolInfo targetDbPool) {
            super(c, company, targetDbPool, true);
            this.targetInstance = targetInstance;
            this.targetCompanyId = targetCompanyId;
            this.targetCompanyName = targetCompanyName;
            this.moveMode = moveMode;
        }

        /**
         * Takes the users gathered before the instance switch and recreates them in the target
         * central database, each with its access entry and internal password. It skips users who
         * are missing, blocked, or already present in the target.
         */
        private void restoreCompanyUsers(List<AccessInfo> accessInfo, Map<String, UserInfo> users, Map<String, String> secrets) {
            final OpaqueId defaultLicense = csDatabase.getDefaultGroup();
            for (final AccessInfo ai : accessInfo) {
                final UserInfo userInfo = users.get(ai.getUzivatel());

                if (userInfo == null) {
                    LOG.warn("User '{}' with access to company was not found.", ai.getUzivatel());
                    continue;
                }

                if (userInfo.isBlocked()) {
                    LOG.info("Skipping user '{}' because is blocked in original instance.", ai.getUzivatel());
                    continue;
                }

                // findUser is called here with true as its second argument; an existing user is
                // left untouched and keeps its existing access.
                if (csDatabase.findUser(ai.getUzivatel(), true) != null) {
                    LOG.info("Skipping user '{}' becuase already exists in target instance.", ai.getUzivatel());
                    continue;
                }

                // Copied users get the target's default license group and an inactivated version
                // of their user type.
                userInfo.setLicenseGroup(defaultLicense);
                // relax to AUTOMATIC
                userInfo.setUserType(relaxToAutomaticUserType(userInfo.getUserType()));
                csDatabase.createOrUpdateUserInternal(userInfo);
                csDatabase.createOrUpdateAccessInfoInternal(ai);
                csDatabase.changeUserPassword(userInfo, secrets.get(userInfo.getUsername()));
                LOG.info("User '{}' created with {}{} access.",
                        userInfo.getUsername(), ai.isAdmin() ? "admin " : "", ai.getConnectionType());
            }
        }

        /**
         * A null type becomes AUTOMATIC before inactivate is applied.
         */
        private NamedUserType relaxToAutomaticUserType(NamedUserType userType) {
            return ((NamedUserType) defaultIfNull(userType, NamedUserType.AUTOMATIC)).inactivate();
        }

        /**
         * Collects users, then locks and backs up the original unless moveMode is NOTHING. Under
         * the target instance id, it restores the copy, registers pool, record and users, then
         * clears the instance id and applies moveMode to the original.
         */
        @Override
        public void run() throws Exception {
            boolean accessDisabled = false;
            boolean ok = false;
            File backup = null;

            DatabaseInfo originalDi = company;
            final String origDbNazev = originalDi.getDbNazev();

            LOG.info("Moving company '{}' to instance '{}' ({}).", origDbNazev, targetInstance, targetDbPool);

            DbConnConfig originalDbConn = rememberDbConnConfig();
            DbConnConfig targetDbConn = overrideDbConnConfig(originalDbConn, targetDbPool);

            // The clash check uses the target company id, which can differ from the original
            // database name.
            createTxManager(targetDbConn, "postgres").doInTransaction(jdbc ->
                            ensureCompanyNotExists(new WSDatabaseUtil(jdbc.connection, targetDbConn), targetCompanyId),
                    Exception.class);

            DatabasePerms originalPerms = readOriginalDatabaseAcls(originalDbConn);

            // get user credentials
            final List<AccessInfo> accessInfo = csDatabase.listAccessInfo(originalDi);
            // Users and their internal passwords are read before the instance id is switched. A
            // user missing here is stored as null and skipped in restoreCompanyUsers.
            final Map<String, UserInfo> users = new HashMap<>(accessInfo.size());
            final Map<String, String> secrets = new HashMap<>(accessInfo.size());

            for (final AccessInfo ai : accessInfo) {
                final String username = ai.getUzivatel();
                final UserInfo ui = csDatabase.findUser(username);

                users.put(username, ui);
                secrets.put(username, csDatabase.fetchInternalPassword(username));
            }

            try {
                // With NOTHING the original stays open while the backup runs, and no backends are
                // terminated.
                if (moveMode != MoveMode.NOTHING) {
                    setMaintenanceMode(company);
                    accessDisabled = true;
                    terminateBackends(originalDbConn, company);
                }
                backup = createBackup(originalDbConn);

                // From the line below until the finally block, the target instance id is set
                // through CurrentInstanceCompanyKeys. removeInstanceId reverts it even when a step
                // fails.
                final String targetInstanceId = targetInstance.getId();
                LOG.info("Switching instance to '{}'.", targetInstanceId);
                CurrentInstanceCompanyKeys.setInstanceId(targetInstanceId);

                DatabaseInfo copyDi = copyAndRenameCompanyInfo(originalDi, targetCompanyId, targetCompanyName,
                        csDatabase.getDefaultGroup());

                restoreBackupToTargetDbServerPool(backup, originalPerms, targetDbConn, copyDi);

                setCorrectDbServerPoolForCompany(targetDbPool, copyDi);

                // The record is created as ESTABLISHED only after the restore and pool
                // registration succeed.
                copyDi.setStavEnum(DatabaseInfo.DB_STAV.ESTABLISHED);
                csDatabase.createDatabaseInfo(copyDi);

                restoreCompanyUsers(accessInfo, users, secrets);

                ok = true;
            } catch (Exception e) {
                LOG.error("Error while moving company '{}' to instance '{}'.", origDbNazev, targetInstance, e);
                throw e;
            } finally {

                CurrentInstanceCompanyKeys.removeInstanceId();
                LOG.info("Switched back to the original instance.");

                deleteBackupFile(backup);

                // Access is restored only on failure. On success a locked original stays in
                // MAINTENANCE, which is the end state for MAINTENANCE mode and the expected state
                // for HIDE.
                if (!ok && accessDisabled) {
                    enableAccessToCompanyAndRemoveMaintenanceMode(originalDi);
                    LOG.info("Access to the original company '{}' was restored.", origDbNazev);
                }
            }

            LOG.info("OK, company '{}' successfully moved to instance '{}'.", origDbNazev, targetInstance);

            // MAINTENANCE and NOTHING have no case, so the original is left as it is. Exceptions
            // thrown here propagate even though the copy is already complete.
            switch (moveMode) {
                case HIDE:
                    DatabaseInfoUpdate hide = new DatabaseInfoUpdate(originalDi);
                    hide.expectedStav = DatabaseInfo.DB_STAV.MAINTENANCE;
                    hide.setShow = Boolean.FALSE;
                    csDatabase.updateDatabaseInfo(hide);
                    LOG.info("The original company '{}' is hidden in maintenance mode now.", origDbNazev);
                    break;

                case DELETE:
                    terminateBackends(originalDbConn, originalDi);
                    createTxManager(originalDbConn, "postgres").doInTransaction(jdbc ->
                            dbManager.getCompanyDatabase().deleteAllAboutCompany(jdbc.connection, originalDi, true));
                    break;

                case RENAME:
                    LOG.info("Renaming original database for company '{}'.", origDbNazev);

                    // The name gets RENAME_PREFIX in front, so "acme" becomes "MOVED-acme", and
                    // the id is derived from that name by machineName.
                    String renamedCompanyName = RENAME_PREFIX + origDbNazev;
                    String renamedCompanyId = machineName(renamedCompanyName);
                    final DatabaseInfo renamedDi = copyAndRenameCompanyInfo(originalDi, renamedCompanyId, renamedCompanyName,
                            originalDi.getLicenseGroup());
                    renamedDi.setStavEnum(DatabaseInfo.DB_STAV.ESTABLISHED);

                    // The physical database and role are renamed before the records change. The
                    // new record is then inserted and the original deleted.
                    renameDatabase(originalDbConn, originalDi, renamedDi);

                    csDatabase.createDatabaseInfo(renamedDi);
                    csDatabase.deleteDatabaseInfo(originalDi);
                    LOG.info("The original company database '{}' renamed to '{}'.", origDbNazev, renamedDi.getDbNazev());
                    break;
            }
        }
    }

    /**
     * Prefix put in front of the original database name when RENAME mode keeps the old company
     * under a new name.
     */
    public static final String RENAME_PREFIX = "MOVED-";
}
