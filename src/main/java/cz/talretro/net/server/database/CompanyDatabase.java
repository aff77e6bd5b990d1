/*
 * Manages company databases on the PostgreSQL server and keeps each one in step with its record in
 * CentralServerDatabase. It finds a free database name and creates a company in one of two ways:
 * by adopting a precreated one through PrecreateHelper, or by creating the database, role and
 * central record and then building the schema. It deletes everything about a company under an
 * advisory lock, upgrades a schema through a temporary upgrade role, and reads statistics, the
 * latest journal entry and the server version. Connections for a company come from
 * ServerDbConnManager, keyed by the company's database name.
 */
package cz.talretro.net.server.database;

import cz.softeu.fixopia.Fixopia;
import cz.softeu.svninfo.SVNInfo;
import cz.softeu.svninfo.VersionInfo;
import cz.talretro.api.AdminHelper;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.http.error.CompanyNotFoundException;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.data.CompanyStatistics;
import cz.talretro.net.server.services.data.CompanyZurnal;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.PrecreateHelper;
import cz.talretro.service.WSServerRTException;
import cz.talretro.sql.CompanySqlSchemaManager;
import cz.talretro.sql.FixLobsOwnerException;
import cz.talretro.sql.IncludeResourceProvider;
import cz.talretro.sql.SqlReplacementSet;
import cz.talretro.sql.SqlRuntimeException;
import cz.talretro.sql.SqlSchemaUpdateException;
import cz.talretro.sql.SqlScriptException;
import cz.talretro.sql.VarResourceProvider;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.jdbc.ConnectionSource;
import cz.talretro.util.jdbc.FailableTxManagerAction;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.RowMapper;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.license.License;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.function.Consumer;

import org.apache.commons.lang3.RandomStringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompanyDatabase {

    private static final Logger LOG = LoggerFactory.getLogger(CompanyDatabase.class);

    /**
     * Central records of companies, used to check whether a name is taken, to start and finish a
     * deletion, and to add or remove a record.
     */
    private final CentralServerDatabase centralServerDatabase;
    /**
     * Gives per-company connection sources and the name-mangling configuration, and closes pooled
     * connections of a company before its database is dropped.
     */
    private final ServerDbConnManager serverConnManager;

    public CompanyDatabase(
            CentralServerDatabase centralServerDatabase,
            ServerDbConnManager serverConnManager
    ) {
        this.centralServerDatabase = centralServerDatabase;
        this.serverConnManager = serverConnManager;
    }

    /**
     * The suffix is always added to the original dbNazev, not to the previous candidate, so
     * suffixes never pile up: the tries are dbNazev with "1", then with "2", and so on.
     */
    public String getUniqueCompanyName(Connection connection, String dbNazev) {
        DbNameMangling dnm = this.serverConnManager.getDbConnConfig().nameMangling();
        String tempName = dnm.mangleUnmangleDbName(dbNazev);

        // The reserved names get a random one-digit suffix instead, and that candidate still goes
        // through the loop's checks.
        if ("centralServer".equals(tempName) || "postgres".equals(tempName)) {
            tempName = dnm.dbNameWithSuffix(dbNazev, RandomStringUtils.randomNumeric(1));
        }

        WSDatabaseUtil dbUtil = new WSDatabaseUtil(connection);

        int postFix = 1;
        // A name is free only when no database, no company role and no central record uses it; the
        // first two checks run on the given connection.
        while (dbUtil.existsDB(tempName) ||  dbUtil.existsCompanyRole(tempName) ||  centralServerDatabase.existsDatabaseInfo(tempName)) {
            tempName = dnm.dbNameWithSuffix(dbNazev, Integer.toString(postFix));
            postFix++;
        }

        return tempName;
    }

    public void deleteAllAboutCompany(Connection connection, String dbNazev) {
        deleteAllAboutCompany(connection, dbNazev, false);
    }

    /**
     * A name without a central record gives a null record; the private overload then deletes the
     * database and role only.
     */
    public void deleteAllAboutCompany(Connection connection, String dbNazev, boolean includingMaintenance) {
        deleteAllAboutCompany(connection, dbNazev, centralServerDatabase.findDatabaseInfo(dbNazev), includingMaintenance);
    }

    public void deleteAllAboutCompany(Connection connection, DatabaseInfo expected) {
        deleteAllAboutCompany(connection, expected, false);
    }

    public void deleteAllAboutCompany(Connection connection, DatabaseInfo expected, boolean includingMaintenance) {
        deleteAllAboutCompany(connection, expected.getDbNazev(), expected, includingMaintenance);
    }

    /**
     * Steps run in order: lock, mark the record as deleting, close pooled connections and dispose
     * the context, stop watching, drop the database and role, commit, delete the record, commit.
     * Any failure is wrapped in WSServerRTException. The finally block rolls back unless ok is
     * set, and releases the lock only if it was taken.
     */
    private void deleteAllAboutCompany(Connection connection, String dbNazev, DatabaseInfo expected, boolean includingMaintenance) {

        boolean ok = false;
        boolean locked = false;
        // The lock key uses the mangled name, so concurrent deletions of the same company on the
        // same server database wait for each other.
        String databaseName = serverConnManager.getDbConnConfig().nameMangling().mangleDbName(dbNazev);
        try {
            // The advisory lock is session-level, so commits and rollbacks do not release it; only
            // the explicit unlock in finally does.
            setDeletionLock(connection, databaseName, true);
            locked = true;

            DatabaseInfo deleting;
            // With no record passed but one present for the name, the method refuses with
            // CompanyNotFoundException and drops nothing.
            if(expected == null) {
                if (this.centralServerDatabase.existsDatabaseInfo(dbNazev)) {
                    throw new CompanyNotFoundException(dbNazev);
                }
                deleting = null;
            } else {
                deleting = this.centralServerDatabase.beginCompanyDeletion(expected, includingMaintenance);
                // A null result means there is nothing to delete: ok is set so nothing is rolled
                // back, and finally still releases the lock.
                if(deleting == null) {
                    ok = true;
                    return;
                }
            }

            // Pooled connections and the company context are closed first, because PostgreSQL will
            // not drop a database that still has open connections.
            serverConnManager.closeForCompany(dbNazev);
            disposeCompanyContext(dbNazev);

            if (deleting != null) {
                this.centralServerDatabase.disableCompanyWatching(dbNazev);
            }

            WSDatabaseUtil dbUtil = new WSDatabaseUtil(connection, serverConnManager.getDbConnConfig());
            if (dbUtil.existsDB(dbNazev)) {
                dbUtil.deleteDatabase(dbNazev);
            }
            dbUtil.dropDbRole(dbNazev);
            // This commit makes the database and role removal final before the record is deleted,
            // so a later failure rolls back only the record deletion.
            connection.commit();

            if (deleting != null) {
                this.centralServerDatabase.deleteDatabaseInfo(deleting);
            }
            connection.commit();

            ok = true;
        } catch (Exception exc) {
            throw new WSServerRTException("deleteAllAboutCompany", exc);
        } finally {
            try {
                // A rollback failure is only logged, so the original exception is still the one
                // thrown.
                if (connection != null && !ok) {
                    connection.rollback();
                }
            } catch (SQLException exc) {
                LOG.error("Error closing connection", exc);
            }
            // The lock is released only if it was acquired, so the code never unlocks a lock this
            // session does not hold.
            if (locked) {
                try {
                    setDeletionLock(connection, databaseName, false);
                } catch (SQLException exc) {
                    LOG.error("Could not release company deletion lock for {}", databaseName, exc);
                }
            }
        }
    }

    /**
     * The lock key is a pair of hashes: one of the connection's current database and one of the
     * company name. Lock and unlock build the same pair, so they match. If the lock is not granted
     * within 30 seconds, the statement fails with SQLException.
     */
    private static void setDeletionLock(Connection connection, String databaseName, boolean lock) throws SQLException {
        String function;
        function = lock ? "pg_advisory_lock" : "pg_advisory_unlock";
        try (PreparedStatement statement = connection.prepareStatement("select " + function + "(hashtext(current_database()), hashtext(?))")) {
            statement.setQueryTimeout(30);
            statement.setString(1, databaseName);
            statement.execute();
        }
    }

    private void disposeCompanyContext(String dbNazev) {
        // Releases the company's context in CompanyManager for this central server instance.
        FlexiContainer.getMainComponent(CompanyManager.class).disposeCompanyContext(centralServerDatabase.getInstanceId(), dbNazev);
    }

    /**
     * Grants the roles before changing the owner, and always returns true.
     */
    public boolean setDatabaseRights(WSDatabaseUtil dbUtil, String dbNazev, String user) {
        dbUtil.grantRoles(dbNazev, user);
        dbUtil.setOwner(dbNazev, user);
        return true;
    }

    public DatabaseInfo createDatabase(JdbcTemplate jdbc,
                                       CreateCompanyInfo create,
                                       String user,
                                       OpaqueId idCsSkupina) {
        // Normal creation; it may adopt a precreated company instead of building a new one.
        return doCreateDatabase(jdbc, create, user, idCsSkupina, false);
    }

    public boolean createPreDatabase(CreateCompanyInfo create,
                                     String user,
                                     OpaqueId idCsSkupina) {
        // Runs in a one-time transaction on the "postgres" connection source and creates no
        // central record. Returns true when doCreateDatabase returned a record.
        return TxManager.onetime(serverConnManager.getConnectionSource("postgres"))
                .getInTransaction((jdbc) -> doCreateDatabase(jdbc, create, user, idCsSkupina, true)) != null;
    }

    /**
     * On the regular path, the database and role are created, the record is stored and committed,
     * and then the schema is built on a separate connection to the new database. If the database
     * was created but result was never set, finally removes everything again. A precreated company
     * returns from inside the try block, before that path starts.
     */
    private DatabaseInfo doCreateDatabase(JdbcTemplate jdbc, CreateCompanyInfo create,
                                          String user, OpaqueId idCsSkupina, boolean isPrecreate) {
        LOG.debug("doCreateDatabase(jdbc, create={}, user={}, idCsSkupina={}, isPrecreate={})", create, user, idCsSkupina, isPrecreate);
        boolean result = false;
        WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
        // Both the physical database and the central record are checked, so either one existing
        // stops creation.
        if (dbUtil.existsDB(create.getDbNazev())
                || centralServerDatabase.existsDatabaseInfo(create.getDbNazev())) {
            throw new RuntimeException("Company already exists in database");
        }
        DatabaseInfo databaseInfo = new DatabaseInfo();
        databaseInfo.setDbNazev(create.getDbNazev());
        databaseInfo.setNazev(create.getNazev());
        databaseInfo.setDbHost("$$centralServerCon$$");
        databaseInfo.setShow(true);
        databaseInfo.setLicenseGroup(idCsSkupina);
        databaseInfo.setStavEnum(DatabaseInfo.DB_STAV.ESTABLISHING);
        databaseInfo.setCountryCode(create.getStat());
        boolean created = false;
        boolean precreated = false;
        try {
            PrecreateHelper precreateHelper = FlexiContainer.getMainComponentIfExists(PrecreateHelper.class);

            // Adoption is tried only for normal creation and only when a PrecreateHelper component
            // is present and reports a matching precreated company.
            if (!isPrecreate && precreateHelper != null) {
                OpaqueId idcsprefirma = precreateHelper.hasCreatedCompany(create);
                if (idcsprefirma != null) {
                    boolean preOk = false;
                    try {
                        precreated = precreateHelper.createCompany(jdbc.connection, idcsprefirma, databaseInfo, create);
                        if (precreated) {
                            setDatabaseRights(dbUtil, databaseInfo.getDbNazev(), user);
                            centralServerDatabase.createDatabaseInfo(databaseInfo);
                            jdbc.connection.commit();
                            preOk = true;
                            // Both of these calls run after the commit and after preOk is set, so
                            // if one fails, the adopted company is not rolled back and the
                            // prefirma is not marked again.
                            this.centralServerDatabase.deletePrefirma(idcsprefirma);

                            renameFirstUser(databaseInfo.getDbNazev(), user);
                        }
                    } finally {
                        // If adoption fails or throws before the commit, the connection is rolled
                        // back and the prefirma is marked as created.
                        if (!preOk) {
                            jdbc.connection.rollback();
                            this.centralServerDatabase.markPrefirmaAsCreated(idcsprefirma);
                        }
                    }
                    // When a precreated company was reported but adoption returned false, null is
                    // returned and no fresh database is tried.
                    return precreated ? databaseInfo : null;
                }
            }

            // created is false when a central record already blocks the name or the database could
            // not be created; result then stays false and null is returned.
            created = createDatabaseForRestore(dbUtil, databaseInfo, user);
            if (created) {
                if (!isPrecreate) {
                    //vytvoreni zaznamu databaze
                    centralServerDatabase.createDatabaseInfo(databaseInfo);
                }
                // This commit makes the new database and record final before schema creation,
                // which opens its own connection to the company database.
                jdbc.connection.commit();
                //vytvoreni tabulek ve firme
                FailableTxManagerAction<SqlSchemaUpdateException> createDbAction = (firmaJdbc) -> {
                    boolean restApiEnabled = isRestApiEnabled(databaseInfo);
                    SqlReplacementSet replacements = createRegexReplacementPairs(create.getDbNazev());
                    SqlReplacementSet includeReplacements = new IncludeResourceProvider().getReplacements();
                    CompanySqlSchemaManager manager = new CompanySqlSchemaManager(firmaJdbc.connection, replacements, includeReplacements);
                    manager.create(create.getStat(), create.getTypOrganizace(), create.getUcto(), restApiEnabled);
                    manager.addLocaleType(WSDatabaseUtil.determineLocaleCode(create.getStat()));
                    try {
                        SchemaUpgradeRole.migrateOwnership(
                                firmaJdbc.connection,
                                DatabaseManagerFactory.instance().getDbConnConfig(),
                                create.getDbNazev());
                    } catch (SQLException e) {
                        throw new SqlSchemaUpdateException("Ownership migration of the new company failed.", e);
                    }
                };

                TxManager.onetime(serverConnManager.getConnectionSource(create.getDbNazev()))
                        .getInTransaction(createDbAction, SqlSchemaUpdateException.class);

                result = true;
            }
        } catch (SQLException | SqlSchemaUpdateException e) {
            throw new WSServerRTException("Database could not be created!", e);
        } finally {
            // Cleanup also runs for unchecked exceptions. The record is passed only if it has a
            // record id, otherwise null, so deletion goes ahead without a central record. Cleanup
            // errors are logged so the original exception still propagates.
            if (!result && created) {
                try {
                    deleteAllAboutCompany(jdbc.connection, create.getDbNazev(), databaseInfo.getRecordId() == null ? null : databaseInfo, false);
                } catch (Exception thr) {
                    LOG.error(thr.getLocalizedMessage(), thr);
                }
            }
        }
        return result ? databaseInfo : null;
    }

    /**
     * Sets kod of every row in wuzivatel to the user's name. Pooled connections of the company are
     * closed afterwards, even if the update fails.
     */
    private void renameFirstUser(String dbName, String user) {
        LOG.debug("renameFirstUser(dbName={}, user={})", dbName, user);
        try {
            TxManager.onetime(serverConnManager.getConnectionSource(dbName))
                    .doInTransaction(jdbc -> jdbc.update("update wuzivatel set kod = ?", Parameters.string(user)));
        } finally {
            serverConnManager.closeForCompany(dbName);
        }
    }

    public boolean createDatabaseForRestore(WSDatabaseUtil dbUtil,
                                            DatabaseInfo databaseInfo,
                                            String user) throws WSServerRTException {
        // Creates the database and role, and also gives the user the rights.
        return doCreateDatabaseForRestore(dbUtil, databaseInfo, user, true);
    }

    public boolean createDatabaseForRestoreWithoutDbRights(WSDatabaseUtil dbUtil,
                                                           DatabaseInfo databaseInfo) throws WSServerRTException {
        // Creates the database and role without granting rights to any user.
        return doCreateDatabaseForRestore(dbUtil, databaseInfo, null, false);
    }

    /**
     * Vytvori databazi firmy.
     */
    private boolean doCreateDatabaseForRestore(WSDatabaseUtil dbUtil,
                                               DatabaseInfo databaseInfo,
                                               String user,
                                               boolean doSetDbRights) {
        // With rights requested, any existing record blocks creation. Without them, only a record
        // that is being deleted does, so a restore can reuse a name that still has a live record.
        DatabaseInfo existing = this.centralServerDatabase.findDatabaseInfo(databaseInfo.getDbNazev());
        if(existing != null && (doSetDbRights || existing.isDeleting())) {
            return false;
        }

        boolean ok = false;
        boolean dbCreated = false;
        try {
            try {
                dbCreated = dbUtil.createDatabase(databaseInfo.getDbNazev(), databaseInfo.getCountryCode());
                // When nothing was created, ok and dbCreated stay false, so finally only rolls
                // back.
                if (!dbCreated) {
                    return false;
                }

                dbUtil.createOrFixCompanyRole(databaseInfo.getDbNazev());
                if (doSetDbRights) {
                    setDatabaseRights(dbUtil, databaseInfo.getDbNazev(), user);
                }
                ok = true;
            } finally {
                // If role setup or the rights fail after the database was made, the database is
                // dropped again and dbUtil's connection is rolled back.
                if (!ok) {
                    if (dbCreated) {
                        dbUtil.deleteDatabase(databaseInfo.getDbNazev());
                    }
                    dbUtil.rollback();
                }
            }
            return ok;
        } catch (SQLException exc) {
            throw new WSServerRTException("createDatabaseWithDatabaseInfo", exc);
        }
    }

    /**
     * Reads the pg_stat_database counters plus the computed sizes and version; the *_pretty
     * columns of the query are not read.
     */
    private static final RowMapper<CompanyStatistics> COMPANY_STATISTICS_ROW_MAPPER = new RowMapper<>() {
        @Override
        public CompanyStatistics mapRow(ResultSet rs) throws SQLException {
            CompanyStatistics si = new CompanyStatistics();
            si.setBlks_hit(rs.getLong("blks_hit"));
            si.setBlks_read(rs.getLong("blks_read"));
            si.setBlob_size(rs.getLong("blob_size"));
            si.setDbName(rs.getString("datname"));
            si.setDbVersion(rs.getString("version"));
            si.setDb_size(rs.getLong("db_size"));
            si.setNumbackends(rs.getInt("numbackends"));
            si.setTup_deleted(rs.getLong("tup_deleted"));
            si.setTup_fetched(rs.getLong("tup_fetched"));
            si.setTup_inserted(rs.getLong("tup_inserted"));
            si.setTup_returned(rs.getLong("tup_returned"));
            si.setTup_updated(rs.getLong("tup_updated"));
            si.setXact_commit(rs.getLong("xact_commit"));
            si.setXact_rollback(rs.getLong("xact_rollback"));
            return si;
        }
    };

    /**
     * Static, so it gets the connection manager from DatabaseManagerFactory. An empty
     * CompanyStatistics is passed as the fallback value.
     */
    public static CompanyStatistics getStatistics(String companyId) {
        return TxManager.onetime(
                DatabaseManagerFactory.instance().getServerConnManager().getConnectionSource(companyId))
                .getInTransaction((jdbc) -> jdbc.queryForSingle(
                                "select *, " +
                                "pg_database_size(current_database()) as db_size, " +
                                "pg_size_pretty(pg_database_size(current_database())) as db_size_pretty, " +
                                "version() as version, " +
                                "pg_total_relation_size('pg_largeobject') as blob_size, " +
                                "pg_size_pretty(pg_total_relation_size('pg_largeobject')) as blob_size_pretty " +
                                "from pg_stat_database where datname = current_database();",
                        COMPANY_STATISTICS_ROW_MAPPER, new CompanyStatistics()
                ));
    }

    /**
     * Maps one row of the journal query: date, database name and user.
     */
    private static final RowMapper<CompanyZurnal> COMPANY_ZURNAL_ROW_MAPPER = rs -> {
        CompanyZurnal zurnal = new CompanyZurnal();
        zurnal.setDate(rs.getString("datcas"));
        zurnal.setDbName(rs.getString("current_database"));
        zurnal.setUser(rs.getString("uziv"));
        return zurnal;
    };

    /**
     * Returns the newest journal entry, by idzurnal, made by any user other than dba or postgres
     * within the last unusedDaysLimit days. For example, 30 gives the condition "datcas > now() -
     * interval '30 days'". null is passed as the fallback.
     */
    public CompanyZurnal getZurnal(String dbName, int unusedDaysLimit) {
        String dateCond = "datcas > now() - interval '" + unusedDaysLimit + " days'";
        return TxManager.onetime(serverConnManager.getConnectionSource(dbName))
                .getInTransaction((jdbc) -> jdbc.queryForSingle(
                ("select datcas::date, current_database(), uziv" +
                        " from wzurnal" +
                        " where uziv !~ '^(dba|postgres)$' and " + dateCond +
                        " order by idzurnal desc limit 1;"),
                COMPANY_ZURNAL_ROW_MAPPER, null
        ));
    }

    public int getServerVersionNum(String companyId) {
        // Reads the server version number inside a one-time transaction on the company's
        // connection.
        return TxManager.onetime(serverConnManager.getConnectionSource(companyId))
                .getInTransaction((jdbc) -> new WSDatabaseUtil(jdbc.connection).dbServerVersionNum());
    }

    /**
     * Fills the variables of the company SQL scripts: mangled database name, company role, schema
     * owner role and a version text. With no version info the text is "UNKNOWN"; otherwise it
     * reads, for example, "1.2 rev 345". Runtime failures from the provider are wrapped in
     * WSServerRTException.
     */
    public static SqlReplacementSet createRegexReplacementPairs(String dbName) {
        LOG.debug("createRegexReplacementPairs(dbName={})", dbName);
        DbConnConfig dbConnConfig = DatabaseManagerFactory.instance().getDbConnConfig();
        String roleName = dbConnConfig.nameMangling().createCompanyRoleName(dbName);
        String mangledDbName = dbConnConfig.nameMangling().mangleDbName(dbName);
        String ownerRole = dbConnConfig.nameMangling().createSchemaOwnerRoleName();
        VersionInfo versionInfo = SVNInfo.fetchVersion("talretro-server");
        String version = versionInfo == null ? "UNKNOWN" : versionInfo.getVersion() + " rev " + versionInfo.getRevision();

        VarResourceProvider provider = new VarResourceProvider();
        try {
            return provider.getReplacements(mangledDbName, roleName, ownerRole, version);
        } catch (RuntimeException e) {
            throw new WSServerRTException("Nastal problém při načítání SQL proměnných", e);
        }
    }

    public static void updateDatabase(ConnectionSource db, DatabaseInfo dbInfo) throws SqlSchemaUpdateException {
        // Uses the DbConnConfig from DatabaseManagerFactory.
        updateDatabase(db, dbInfo, DatabaseManagerFactory.instance().getDbConnConfig());
    }

    /**
     * First, over an admin connection, it prepares a temporary upgrade role and fixes LOB owners.
     * Then it runs the schema update on a connection opened as that role. The upgrade role is
     * dropped in the outer finally whatever happens; SQLExceptions become SqlRuntimeException.
     */
    public static void updateDatabase(ConnectionSource db, DatabaseInfo dbInfo, DbConnConfig dbConnConfig) throws SqlSchemaUpdateException {
        SqlReplacementSet replacements = createRegexReplacementPairs(dbInfo.getDbNazev());
        SqlReplacementSet includeReplacements = new IncludeResourceProvider().getReplacements();
        boolean restApiEnabled = isRestApiEnabled(dbInfo);

        final SchemaUpgradeRole upgradeRole = new SchemaUpgradeRole(dbConnConfig, dbInfo.getDbNazev());
        try {
            try (Connection adminConnection = db.createConnection()) {
                upgradeRole.prepare(adminConnection);
                fixLobOwnersAndSetupLobPermissions(adminConnection, replacements, includeReplacements);
            } catch (SQLException e) {
                throw new SqlRuntimeException(e);
            }

            try (Connection connection = upgradeRole.openConnection()) {
                try {
                    AdminHelper adminHelper = FlexiContainer.getMainComponentLazy(AdminHelper.class);
                    Consumer<Object> upgradeCallback = getUpgradeCallback(adminHelper, connection, dbInfo);
                    Consumer<SqlScriptException> testErrCallback = getTestExceptionCallback(dbInfo);
                    CompanySqlSchemaManager manager = new CompanySqlSchemaManager(connection, replacements, includeReplacements);
                    manager.update(restApiEnabled, upgradeCallback, testErrCallback);
                    connection.commit();
                    // Turning autocommit back on marks success: the finally below sees autocommit
                    // still off only when the commit was never reached.
                    connection.setAutoCommit(true);
                } finally {
                    if (!connection.getAutoCommit()) {
                        connection.rollback();
                        connection.setAutoCommit(true);
                    }
                }
            } catch (SQLException e) {
                throw new SqlRuntimeException(e);
            }
        } finally {
            upgradeRole.dropQuietly(db);
        }
    }

    /**
     * Runs in its own transaction whatever the caller's mode, and restores the earlier autocommit
     * setting. Script and LOB-owner errors are rolled back and rethrown as
     * SqlSchemaUpdateException; other SQLExceptions propagate without an explicit rollback.
     */
    private static void fixLobOwnersAndSetupLobPermissions(Connection adminConnection,
                                                           SqlReplacementSet replacements,
                                                           SqlReplacementSet includeReplacements) throws SQLException, SqlSchemaUpdateException {
        boolean autoCommit = adminConnection.getAutoCommit();
        adminConnection.setAutoCommit(false);
        try {
            CompanySqlSchemaManager manager = new CompanySqlSchemaManager(adminConnection, replacements, includeReplacements);
            manager.fixLobOwnersAndSetupLobPermissionManagement();
            adminConnection.commit();
        } catch (SqlScriptException | FixLobsOwnerException e) {
            adminConnection.rollback();
            throw new SqlSchemaUpdateException("LOB permission management setup failed.", e);
        } finally {
            adminConnection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Passes each performed upgrade step, identified by an Integer or a String, to AdminHelper on
     * the upgrade connection; values of any other type are ignored.
     */
    private static Consumer<Object> getUpgradeCallback(AdminHelper adminHelper,
                                                                       Connection con,
                                                                       DatabaseInfo dbInfo) {
        return version -> {
            if(version instanceof  Integer) {
                adminHelper.upgradeScriptPerformed(con, dbInfo, (Integer) version);
            }else if(version instanceof String) {
                adminHelper.upgradeScriptPerformed(con, dbInfo, (String) version);
            }
        };
    }

    /**
     * If the license cannot be verified, the warning is logged and "unknown" is used, so reporting
     * a failed test never throws for lack of a license.
     */
    private static String getLicenseId(DatabaseInfo dbInfo) {
        try {
            License license = CsLicenseHelper.instance(dbInfo.getLicenseGroup()).getApplicationLicense();
            return license.getId();
        } catch (VerificatorException e) {
            LOG.warn("Could not get an application license. Using 'unknown'.", e);
            return "unknown";
        }
    }

    /**
     * When the post-upgrade tests fail, an error mail is sent carrying the license id, the
     * database name and the script exception as its cause.
     */
    private static Consumer<SqlScriptException> getTestExceptionCallback(DatabaseInfo dbInfo) {
        return scriptException -> {
            String licenseId = getLicenseId(dbInfo);
            Exception ex = new Exception("Firme s licence id "
                    + licenseId + " neprochazi testy po upgrade databaze '" + dbInfo.getDbNazev() + "'",
                    scriptException);
            Fixopia.sendErrorMail(ex, scriptException.getLocalizedMessage() + " $$ ");
        };
    }

    /**
     * The REST API flag comes from the license of the company's license group.
     */
    private static boolean isRestApiEnabled(DatabaseInfo dbInfo) {
        return CsLicenseHelper.instance(dbInfo.getLicenseGroup()).getRestApiEnabled();
    }
}
