/*
 * Stores and reads the central server's shared metadata in PostgreSQL. This covers settings,
 * integrations, the certificate, license groups and licenses, company records in csfirma, users in
 * csuzivatel, access rows in cspristup and csprefirma rows. Most public methods run their SQL in a
 * transaction that centralServerTxManager opens on the "centralServer" connection, and they turn
 * rows into value objects with the static row mappers declared at the top. Several methods share
 * cached state: setting values, the csuzivatel select list, whether the deleted column exists, and
 * the warranty verdict. schemaVersionUpgraded must run after any schema change so the two
 * schema-dependent caches are rebuilt. Checks on the schema version decide whether per-group
 * licenses, reset tokens, refresh tokens and last-login dates are used, so the same calls also
 * work against older central schemas.
 */
package cz.talretro.net.server.database;

import cz.softeu.svninfo.SVNInfo;
import cz.softeu.svninfo.VersionInfo;
import cz.talretro.api.ConnectionType;
import cz.talretro.api.NamedUserType;
import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.connector.RefreshToken;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.server.http.error.CompanyNotFoundException;
import cz.talretro.net.server.http.error.CompanyStateException;
import cz.talretro.net.server.http.error.LocalizedBusinessException;
import cz.talretro.net.server.rmi.LicenseWarranty;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.service.PrecreateHelper.PrefirmaState;
import cz.talretro.service.WSServerRTException;
import cz.talretro.service.WSServerStateException;
import cz.talretro.sql.CentralServerSqlSchemaManager;
import cz.talretro.sql.SqlReplacementSet;
import cz.talretro.sql.SqlRuntimeException;
import cz.talretro.sql.SqlSchemaUpdateException;
import cz.talretro.sql.VarResourceProvider;
import cz.talretro.sql.jdbc.PgDbServer;
import cz.talretro.sql.jdbc.PgSqlState;
import cz.talretro.sql.v.CentralServerSchemaVersionInfo;
import cz.talretro.sql.v.CompanySchemaVersionInfo;
import cz.talretro.sql.v.SchemaVersionInfoException;
import cz.talretro.sql.v.SqlSchemaVersionInfo;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSUtils;
import cz.talretro.util.jdbc.AbstractRowMapper;
import cz.talretro.util.jdbc.JdbcException;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.RowMapper;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.DatabaseInfo.DB_STAV;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.IntegrationInfo;
import cz.talretro.vo.IntegrationService;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.SettingInfo;
import cz.talretro.vo.UserAuth;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.LicenseData;

import java.sql.Blob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.postgresql.util.PSQLException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static cz.talretro.util.jdbc.Parameters.NO_PARAMS;
import static cz.talretro.util.jdbc.RowMappers.INTEGER_ROW_MAPPER;
import static cz.talretro.util.jdbc.RowMappers.LONG_ROW_MAPPER;
import static cz.talretro.util.jdbc.RowMappers.STRING_ROW_MAPPER;

/**
 * Exposes its own TxManager through HasTxManager, so callers can run extra work through the same
 * manager that serves every query in this class.
 */
public final class PgsqlCentralServerDatabase extends AbstractCentralServerDatabase implements HasTxManager {

    private static final Logger LOG = LoggerFactory.getLogger(PgsqlCentralServerDatabase.class);
    /**
     * Id value that marks a SettingInfo or UserInfo as not yet stored. createOrUpdateSettingInfo
     * and createOrUpdateUserInternal insert a new row when the id equals it and update the row
     * otherwise.
     */
    private static final int UNSAVED_OBJECT_ID = -1;

    /**
     * These csuzivatel column names are used both in SQL text and as keys for the row mappers. The
     * ones listed in CSUZIVATEL_SECRET_COLUMNS are kept out of the generic user select.
     */
    private static final String CSUZIVATEL_HESLO = "heslo";
    private static final String CSUZIVATEL_DBPASSWORD = "dbpassword";
    private static final String CSUZIVATEL_OTPSECRET = "otpsecret";
    /**
     * otpenabled and reset_token_filled are not stored columns. getColumnsFromCsUzivatelAliasU
     * computes them as boolean "is not null" expressions, so the user mapper can report whether a
     * secret exists without ever reading it.
     */
    private static final String CSUZIVATEL_OTPSECRET_ENABLED = "otpenabled";
    private static final String CSUZIVATEL_RESET_TOKEN_FILLED = "reset_token_filled";
    private static final String CSUZIVATEL_OTPPREFIX = "otpprefix";
    private static final String CSUZIVATEL_RESET_TOKEN = "reset_token";
    private static final String CSUZIVATEL_RESET_TOKEN_VALID_TO = "reset_token_valid_to";
    private static final String CSUZIVATEL_UUID = "uuid";
    private static final String CSUZIVATEL_REFRESH_TOKEN = "refresh_token";
    private static final String CSUZIVATEL_REFRESH_TOKEN_VALID_TO = "refresh_token_valid_to";
    private static final String CSUZIVATEL_DEFAULT_ROLE = "default_role";
    private static final String CSUZIVATEL_OVERRIDE_ROLE = "override_role";
    private static final String CSUZIVATEL_API_ACCESS_ENABLED = "api_access_enabled";

    /**
     * Narrow column list for getConnection, which needs only the database name and host. Its
     * results must go through SIMPLE_DATABASE_INFO_ROW_MAPPER, because DATABASE_INFO_ROW_MAPPER
     * reads more columns.
     */
    private static final String SELECT_SIMPLE_DATABASE_INFO_COLUMNS_FROM_CSFIRMA_ALIAS_F = "select f.dbnazev, f.dbhost from csfirma f";

    private static final RowMapper<DatabaseInfo> SIMPLE_DATABASE_INFO_ROW_MAPPER = rs -> {
        DatabaseInfo di = new DatabaseInfo();
        di.setDbNazev(rs.getString("dbnazev"));
        di.setDbHost(rs.getString("dbhost"));
        return di;
    };

    /**
     * DATABASE_INFO_ROW_MAPPER reads every column here without checking that it exists. Any query
     * mapped by it must start from this select, optionally with joins and conditions appended.
     */
    private static final String SELECT_DATABASE_INFO_COLUMNS_FROM_CSFIRMA_ALIAS_F =
        "select f.idcsfirma, f.dbhost, f.dbnazev, f.nazev, f.show, f.create_dt, f.last_dt, " +
            "f.autostart, f.idcsskupina, f.stav, f.watching_changes from csfirma f";

    /**
     * recordId is the id written as a string; getCompanyForDeletion compares it to make sure a
     * dbnazev still refers to the same record. DB_STAV.valueOf throws when stav is null or is not
     * one of the enum's constant names.
     */
    private static final RowMapper<DatabaseInfo> DATABASE_INFO_ROW_MAPPER = rs -> {
        DatabaseInfo di = new DatabaseInfo();
        di.setId(rs.getInt("idcsfirma"));
        di.setRecordId(Integer.toString(di.getId()));
        di.setDbHost(rs.getString("dbhost"));
        di.setDbNazev(rs.getString("dbnazev"));
        di.setNazev(rs.getString("nazev"));
        di.setShow(rs.getBoolean("show"));
        di.setCreateDt(rs.getDate("create_dt"));
        di.setLastDt(rs.getDate("last_dt"));
        di.setAutostart(rs.getBoolean("autostart"));
        // getInt returns 0 for a SQL null, so a company with no idcsskupina gets an OpaqueId of 0
        // rather than null.
        di.setLicenseGroup(new OpaqueId(rs.getInt("idcsskupina")));
        di.setStavEnum(DB_STAV.valueOf(rs.getString("stav")));
        di.setWatchingChanges(rs.getBoolean("watching_changes"));
        return di;
    };

    /**
     * A row whose license column is null maps to null. Callers pass null as the default for "no
     * row", so they see the same result in both cases.
     */
    private static final RowMapper<LicenseData> LICENSE_DATA_ROW_MAPPER = rs -> {
        Blob blob = rs.getBlob("license");
        if (blob == null)
            return null;

        LicenseData licenseData = new LicenseData();
        // JDBC Blob positions start at 1, so getBytes(1, length) copies the whole value; the
        // length is cast to int to size the array.
        licenseData.setLicense(blob.getBytes(1L, (int) blob.length()));
        return licenseData;
    };


    /**
     * Many columns are read only if resultContains finds them in the result. The generic select
     * list depends on the live schema, and findUserOldSchema selects a narrower set. Columns read
     * without a check (idcsuzivatel, jmeno, the permission flags, blocked, blocked_text,
     * create_dt, last_dt) must be present in every query that uses this mapper.
     */
    private static final RowMapper<UserInfo> USER_INFO_ROW_MAPPER = new AbstractRowMapper<UserInfo>() {
        @Override
        public UserInfo mapRow(ResultSet rs) throws SQLException {
            UserInfo ui = new UserInfo();
            ui.setId(rs.getInt("idcsuzivatel"));
            ui.setUsername(rs.getString("jmeno"));
            ui.setCreateCompany(rs.getBoolean("create_company"));
            ui.setManageAll(rs.getBoolean("manage_all"));
            ui.setCreateUser(rs.getBoolean("create_user"));
            if (resultContains(rs, "change_password")) {
                ui.setChangePassword(rs.getBoolean("change_password"));
            }
            ui.setDeleteCompany(rs.getBoolean("delete_company"));
            ui.setGrantPermission(rs.getBoolean("grant_permission"));
            if (resultContains(rs, "license_mgmt")) {
                ui.setLicenseMgmt(rs.getBoolean("license_mgmt"));
            }
            ui.setBlocked(rs.getBoolean("blocked"));
            ui.setBlockedText(rs.getString("blocked_text"));
            ui.setCreateDt(rs.getDate("create_dt"));
            ui.setLastDt(rs.getDate("last_dt"));
            // A null date leaves whatever default UserInfo has rather than setting null; the same
            // holds for last_api_date below.
            if (resultContains(rs, "last_login_date")) {
                Date lastLoginDate = rs.getDate("last_login_date");
                if (lastLoginDate != null) {
                    ui.setLastLoginDate(lastLoginDate);
                }
            }
            if (resultContains(rs, "last_api_date")) {
                Date lastApiDate = rs.getDate("last_api_date");
                if (lastApiDate != null) {
                    ui.setLastApiDate(lastApiDate);
                }
            }
            if (resultContains(rs, "idcsskupina")) {
                ui.setLicenseGroup(new OpaqueId(rs.getInt("idcsskupina")));
            }
            if (resultContains(rs, "sso_identifier")) {
                ui.setSsoIdentifier(rs.getString("sso_identifier"));
            }
            if (resultContains(rs, "dbusername")) {
                ui.setDbUsername(rs.getString("dbusername"));
            }
            if (resultContains(rs, CSUZIVATEL_DEFAULT_ROLE)) {
                ui.setDefaultRole(rs.getString(CSUZIVATEL_DEFAULT_ROLE));
            }
            if (resultContains(rs, "given_name")) {
                ui.setGivenName(rs.getString("given_name"));
            }
            if (resultContains(rs, "family_name")) {
                ui.setFamilyName(rs.getString("family_name"));
            }
            if (resultContains(rs, "email")) {
                ui.setEmail(rs.getString("email"));
            }
            if (resultContains(rs, "mobile")) {
                ui.setMobile(rs.getString("mobile"));
            }
            if (resultContains(rs, "system_user")) {
                ui.setSystemUser(rs.getBoolean("system_user"));
            }
            if (resultContains(rs, CSUZIVATEL_OTPSECRET_ENABLED)) {
                ui.setTwoPhaseAuthEnabled(rs.getBoolean(CSUZIVATEL_OTPSECRET_ENABLED));
            }
            if (resultContains(rs, CSUZIVATEL_UUID)) {
                ui.setUuid(rs.getString(CSUZIVATEL_UUID));
            }
            if (resultContains(rs, CSUZIVATEL_RESET_TOKEN_FILLED)) {
                ui.setResetTokenFilled(rs.getBoolean(CSUZIVATEL_RESET_TOKEN_FILLED));
            }
            if (resultContains(rs, CSUZIVATEL_DEFAULT_ROLE)) {
                ui.setDefaultRole(rs.getString(CSUZIVATEL_DEFAULT_ROLE));
            }
            if (resultContains(rs, CSUZIVATEL_OVERRIDE_ROLE)) {
                ui.setOverrideRole(rs.getBoolean(CSUZIVATEL_OVERRIDE_ROLE));
            }
            // The user type always goes through safeValueOf, with null passed when the column is
            // missing; what null or an unknown name becomes is decided by NamedUserType.
            ui.setUserType(NamedUserType.safeValueOf(resultContains(rs, "user_type") ? rs.getString("user_type") : null));
            if (resultContains(rs, CSUZIVATEL_API_ACCESS_ENABLED)) {
                ui.setApiAccessEnabled(rs.getBoolean(CSUZIVATEL_API_ACCESS_ENABLED));
            }
            return ui;
        }
    };


    /**
     * Holds a jmeno together with one password-like column; heslo carries whichever column
     * UserPasswordRowMapper was built for.
     */
    private static final class UserPassword {

        String jmeno;
        String heslo;
    }

    /**
     * One mapper class serves both heslo and dbpassword lookups. If the chosen column is not in
     * the result, heslo stays null and no SQLException is raised.
     */
    private static final class UserPasswordRowMapper extends AbstractRowMapper<UserPassword> {

        private final String passwordColumn;

        public UserPasswordRowMapper(final String passwordColumn) {
            this.passwordColumn = passwordColumn;
        }

        @Override
        public UserPassword mapRow(ResultSet rs) throws SQLException {
            UserPassword ui = new UserPassword();
            ui.jmeno = rs.getString("jmeno");
            if (resultContains(rs, passwordColumn)) {
                ui.heslo = rs.getString(passwordColumn);
            }
            return ui;
        }
    }

    /**
     * When a user exists but has no OTP set up, this produces an OTPInfo whose fields are null,
     * not a null object.
     */
    private static final RowMapper<OTPInfo> OTP_ROW_MAPPER = rs -> {
        OTPInfo ui = new OTPInfo();
        ui.secret = rs.getString("otpsecret");
        ui.prefix = rs.getString("otpprefix");
        return ui;
    };

    /**
     * getColumnsFromCsUzivatelAliasU leaves these columns out of the generic user select, so
     * passwords, OTP data, reset tokens and refresh tokens never reach USER_INFO_ROW_MAPPER. A new
     * secret column in csuzivatel has to be added here, or the generic select will return it with
     * the other columns.
     */
    private static final Set<String> CSUZIVATEL_SECRET_COLUMNS = new HashSet<>(Arrays.asList(CSUZIVATEL_HESLO,
        CSUZIVATEL_DBPASSWORD, CSUZIVATEL_OTPSECRET, CSUZIVATEL_OTPPREFIX, CSUZIVATEL_RESET_TOKEN,
        CSUZIVATEL_RESET_TOKEN_VALID_TO, CSUZIVATEL_REFRESH_TOKEN, CSUZIVATEL_REFRESH_TOKEN_VALID_TO
    ));

    private static final RowMapper<SettingInfo> SETTING_INFO_ROW_MAPPER = rs -> {
        SettingInfo si = new SettingInfo();
        si.setId(rs.getInt("idsetting"));
        // The key text goes through ServerVariables.findByKey; what that returns for a key it does
        // not know is decided there.
        si.setKlic(ServerVariables.findByKey(rs.getString("klic")));
        si.setHodnota(rs.getString("hodnota"));
        return si;
    };
    private static final RowMapper<IntegrationInfo> INTEGRATION_INFO_ROW_MAPPER = rs -> {
        IntegrationInfo ii = new IntegrationInfo();
        ii.setService(IntegrationService.fromCode(rs.getString("service")));
        ii.setInstanceRef(rs.getString("instanceref"));
        ii.setPrivateKey(rs.getString("privatekey"));
        ii.setPublicKey(rs.getString("publickey"));
        ii.setRegisteredAt(rs.getTimestamp("registeredat"));
        return ii;
    };

    /**
     * Ends with the from clause and a trailing space, so callers only need to append a where
     * clause.
     */
    private static final String COLUMNS_FROM_CSSKUPINA =
        "g.idcsskupina, g.nazev, g.is_default from csskupina g ";

    private static final RowMapper<GroupInfo> GROUP_INFO_ROW_MAPPER = rs -> {

        GroupInfo gi = new GroupInfo();

        gi.setId(new OpaqueId(rs.getInt("idcsskupina")));
        gi.setNazev(rs.getString("nazev"));
        gi.setDefault(rs.getBoolean("is_default"));

        return gi;
    };

    private static final RowMapper<AccessInfo> ACCESS_INFO_ROW_MAPPER = new RowMapper<AccessInfo>() {
        @Override
        public AccessInfo mapRow(ResultSet rs) throws SQLException {
            AccessInfo ai = new AccessInfo();
            ai.setAdmin(rs.getBoolean("isadmin"));
            // valueOf throws when connectiontype is null or is not one of the ConnectionType
            // constant names.
            ai.setConnectionType(ConnectionType.valueOf(rs.getString("connectiontype")));
            ai.setDbNazev(rs.getString("dbnazev"));
            ai.setUzivatel(rs.getString("jmeno"));
            return ai;
        }
    };

    /**
     * ConcurrentHashMap rejects null values, so this sentinel is cached in place of a null
     * setting. It also lets a known-missing setting be told apart from a key that has not been
     * looked up yet.
     */
    private final static Object NULL = new Object();
    /**
     * Static, so every instance shares one cache keyed by ServerVariables key. Only putDbSetting
     * and deleteDbSetting remove entries from it.
     */
    private static ConcurrentMap<String, Object> settingsCache = new ConcurrentHashMap<>();

    private final ServerDbConnManager serverConnManager;
    private final TxManager centralServerTxManager;
    /**
     * The warranty verdict is refreshed with double-checked locking. refreshWarrantyInfo marks the
     * verdict stale, the lock lets one thread recompute it, and both flags are volatile so the
     * check made without the lock sees other threads' writes. Both flags start true, so the first
     * isWarrantyExpired call always computes a verdict.
     */
    private final Lock refreshWarrantyLock = new ReentrantLock();
    private volatile boolean refreshWarrantyInfo = true;
    private volatile boolean warrantyExpired = true;

    /**
     * Cached select list for csuzivatel, built once from the catalog; null means it will be
     * rebuilt on next use. It is volatile so a rebuilt string becomes visible to other threads.
     */
    private volatile String csUzivatelCommonColumns;
    /**
     * Cached result of the schema check for the deleted column; null means not yet checked.
     * schemaVersionUpgraded resets it together with csUzivatelCommonColumns.
     */
    private Boolean csUzivatelHasDeleteFlag = null;

    /**
     * Every transaction opened through centralServerTxManager gets its connection from
     * serverConnManager under the name "centralServer".
     */
    public PgsqlCentralServerDatabase(ServerDbConnManager serverConnManager) {
        this.serverConnManager = serverConnManager;
        this.centralServerTxManager = new TxManager(() -> serverConnManager.getJDBCConnection("centralServer"));
    }

    @Override
    public TxManager getTxManager() {
        return centralServerTxManager;
    }

    /**
     * This fixed id is what the company-state methods pass to CompanyManager.refreshDatabaseInfo.
     */
    @Override
    public String getInstanceId() {
        return "default";
    }

    /**
     * A cache hit returns without a query. The sentinel is turned back into null, so a missing
     * setting is queried only once until putDbSetting or deleteDbSetting evicts it.
     */
    @Override
    public String readDbSetting(final ServerVariables var) {
        Object res = settingsCache.get(var.getKey());
        if (res != null) {
            return unmaskNull(res);
        }
        String value = centralServerTxManager.getInTransaction(jdbc ->
            jdbc.queryForString("select hodnota from cssetting where klic = ?",
                Parameters.string(var.getKey())));
        // A null value is cached as the sentinel, so the next call for this key also hits the
        // cache.
        settingsCache.put(var.getKey(), maskNull(value));
        return value;
    }

    private Object maskNull(final String value) {
        return value == null ? NULL : value;
    }

    private String unmaskNull(final Object value) {
        return value == NULL ? null : value.toString();
    }

    /**
     * Evicts the cached value before and after replacing the row by delete and insert in one
     * transaction.
     * Through this path a key ends up with at most one row.
     */
    @Override
    public void putDbSetting(final ServerVariables var, final String value) {
        settingsCache.remove(var.getKey());
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("delete from cssetting where klic = ?",
                Parameters.string(var.getKey()));
            jdbc.update("insert into cssetting (klic, hodnota) values (?, ?)",
                Parameters.string(var.getKey()), Parameters.string(value));
        });
        // This second eviction drops any value a concurrent readDbSetting cached from the old row
        // while the transaction was still open.
        settingsCache.remove(var.getKey());
    }

    /**
     * Uses the same evict, delete, evict sequence as putDbSetting but inserts nothing. The next
     * readDbSetting therefore caches the key's absence.
     */
    @Override
    public void deleteDbSetting(final ServerVariables var) {
        settingsCache.remove(var.getKey());
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("delete from cssetting where klic = ?",
                Parameters.string(var.getKey()));
        });
        settingsCache.remove(var.getKey());
    }

    /**
     * Bypasses settingsCache and returns the row together with its idsetting. When no row has the
     * key, the result is null, the default passed to queryForSingle.
     */
    @Override
    public SettingInfo findServerSetting(final ServerVariables var) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.queryForSingle("select s.idsetting, s.klic, s.hodnota from cssetting s where s.klic = ?",
                SETTING_INFO_ROW_MAPPER, null,
                Parameters.string(var.getKey()));
        });
    }

    /**
     * Picks the statement by id: UNSAVED_OBJECT_ID (-1) inserts a row with a new id from
     * seq_cssetting, any other id updates that row. The id parameter is added only for updates,
     * where it fills the third placeholder.
     */
    @Override
    public void createOrUpdateSettingInfo(SettingInfo settingInfo) {
        centralServerTxManager.doInTransaction(jdbc -> {
            final boolean persistent = settingInfo.getId() != UNSAVED_OBJECT_ID;
            String sql =
                persistent ?
                    "update cssetting set klic = ?, hodnota = ? where idsetting = ?" :
                    "insert into cssetting (idsetting, klic, hodnota) values (nextval('seq_cssetting'), ?, ?)";
            List<Parameter> params = new ArrayList<>();
            params.add(Parameters.string(settingInfo.getKlic().getKey()));
            params.add(Parameters.string(settingInfo.getHodnota()));
            if (persistent) {
                params.add(Parameters.integer(settingInfo.getId()));
            }
            jdbc.update(sql, params);
        });
    }

    /**
     * Looks up the integration by its service code; returns null when no csintegration row has
     * that code.
     */
    @Override
    public IntegrationInfo findIntegration(IntegrationService service) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.queryForSingle("select service, instanceref, privatekey, publickey, registeredat from csintegration where service = ?",
                INTEGRATION_INFO_ROW_MAPPER, null,
                Parameters.string(service.getCode()));
        });
    }

    @Override
    public void createIntegration(IntegrationInfo integration) {
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("insert into csintegration (service, instanceref, privatekey, publickey, registeredat) values (?, ?, ?, ?, ?)",
                Parameters.string(integration.getService().getCode()), Parameters.string(integration.getInstanceRef()),
                Parameters.string(integration.getPrivateKey()), Parameters.string(integration.getPublicKey()),
                Parameters.timestamp(integration.getRegisteredAt()));
        });
    }

    /**
     * Changes only registeredat. When no row exists for the service, zero rows are updated and no
     * error is raised.
     */
    @Override
    public void markIntegrationRegistered(final IntegrationService service,
                                          final Date registeredAt) {
        centralServerTxManager.doInTransaction(jdbc ->
            jdbc.update("update csintegration set registeredat = ? where service = ?",
                Parameters.timestamp(registeredAt), Parameters.string(service.getCode())));
    }

    /**
     * Reads the certificate row that setCertificate writes.
     */
    @Override
    public byte[] getCertificate(boolean global) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.queryForBytes("select certificate from cscert limit 1");
        });
    }

    /**
     * Deleting and inserting in one transaction leaves one row in cscert, which is why
     * getCertificate can use limit 1.
     */
    @Override
    public void setCertificate(byte[] cert) {
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("delete from cscert");
            jdbc.update("insert into cscert (certificate) values (?)",
                Parameters.bytes(cert));
        });
    }

    /**
     * Finds the default license group and, inside one transaction, fixes the data when no group is
     * flagged. Fallbacks, in order: the flagged group; a new group named "default" when there are
     * no groups; the only group when there is exactly one; the group of the most recently
     * logged-in license_mgmt user; the group of the most recently logged-in user of any kind; the
     * lowest group id. Each fallback sets is_default on the group it picks, so later calls stop at
     * the first query.
     */
    @Override
    protected OpaqueId getDefaultGroupImpl() {
        return centralServerTxManager.getInTransaction(jdbc -> {
            // When several groups carry is_default, limit 1 returns any one of them.
            Integer id = jdbc.queryForSingle("select idcsskupina from csskupina where is_default = true limit 1", INTEGER_ROW_MAPPER, null);
            if (id != null) {
                return new OpaqueId(id);
            }

            // No default group - check if any groups exist
            Integer groupCount = jdbc.queryForSingle("SELECT COUNT(*) FROM csskupina", INTEGER_ROW_MAPPER, 0);

            // The new group is created and flagged in this transaction, so an exception later in
            // the callback affects both writes together.
            if (groupCount == 0) {
                LOG.info("No groups exist in the system. Creating default group.");
                // Create a default group
                GroupInfo newDefaultGroup = new GroupInfo();
                newDefaultGroup.setNazev("default");
                OpaqueId newGroupId = createGroupInternal(jdbc, newDefaultGroup);
                setDefaultGroup(jdbc, newGroupId.intValue());
                return newGroupId;
            } else if (groupCount == 1) {
                // Single group exists - make it the default
                Integer singleGroupId = jdbc.queryForSingle("SELECT idcsskupina FROM csskupina LIMIT 1", INTEGER_ROW_MAPPER, null);
                // If the update matches no row, for example because the group disappeared after
                // the select, the method goes on to the user-based searches instead of returning.
                if (singleGroupId != null && setDefaultGroup(jdbc, singleGroupId)) {
                    return new OpaqueId(singleGroupId);
                }
            }

            // Try to find a group with license_mgmt user, preferring most recently active
            Integer groupByLicenseMgmt = jdbc.queryForSingle(
                "SELECT u.idcsskupina FROM csuzivatel u " +
                    "WHERE u.license_mgmt = true AND u.idcsskupina IS NOT NULL AND NOT u.deleted AND NOT u.system_user " +
                    "AND EXISTS (SELECT 1 FROM csskupina s WHERE s.idcsskupina = u.idcsskupina) " +
                    "ORDER BY u.last_login_date DESC NULLS LAST LIMIT 1",
                INTEGER_ROW_MAPPER, null);

            // The EXISTS clause ignores users whose idcsskupina points at a group that no longer
            // exists. NULLS LAST puts users who never logged in behind those who have. Deleted and
            // system users are never picked.
            if (groupByLicenseMgmt != null && setDefaultGroup(jdbc, groupByLicenseMgmt)) {
                return new OpaqueId(groupByLicenseMgmt);
            }

            // No license_mgmt user - try any user, preferring most recently active
            Integer groupByAnyUser = jdbc.queryForSingle(
                "SELECT u.idcsskupina FROM csuzivatel u " +
                    "WHERE u.idcsskupina IS NOT NULL AND NOT u.deleted AND NOT u.system_user " +
                    "AND EXISTS (SELECT 1 FROM csskupina s WHERE s.idcsskupina = u.idcsskupina) " +
                    "ORDER BY u.last_login_date DESC NULLS LAST LIMIT 1",
                INTEGER_ROW_MAPPER, null);

            // Same ordering and filters as the previous query, but without the license_mgmt
            // condition.
            if (groupByAnyUser != null && setDefaultGroup(jdbc, groupByAnyUser)) {
                return new OpaqueId(groupByAnyUser);
            }

            // Fall back to first group by ID
            Integer firstGroup = jdbc.queryForSingle(
                "SELECT idcsskupina FROM csskupina ORDER BY idcsskupina LIMIT 1",
                INTEGER_ROW_MAPPER, null);
            // A table that had rows always has a lowest id, so this branch is reached only if
            // csskupina became empty after the count query.
            if (firstGroup == null) {
                throw new WSServerRTException("No license groups exist in the system");
            }
            if (!setDefaultGroup(jdbc, firstGroup)) {
                throw new WSServerRTException("Failed to set default group");
            }
            return new OpaqueId(firstGroup);
        });
    }

    /**
     * Sets the flag on one group without clearing it on others. Its only caller is
     * getDefaultGroupImpl, after the flagged-group query found nothing. Returns whether any row
     * matched.
     */
    private boolean setDefaultGroup(JdbcTemplate jdbc, Integer groupId) {
        int updated = jdbc.update("UPDATE csskupina SET is_default = true WHERE idcsskupina = ?",
            Parameters.integer(groupId.intValue()));
        return updated > 0;
    }

    @Override
    public LicenseData getLicense(OpaqueId idCsSkupina) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql;
            List<Parameter> params = new ArrayList<>();
            // The old schema has no per-group link, so the group argument does not change the
            // query; the cslicense row is read directly.
            if (isDatabaseSchemaOld()) {
                sql = "select license from cslicense";
            } else {
                // On the new schema the license is reached through csskupina.idcslicense, so a
                // group with no linked license yields null.
                sql =
                    "select l.license from cslicense l inner join csskupina s on s.idcslicense = l.idcslicense where " +
                        ((idCsSkupina == null) ? // null selects the default group
                            " s.is_default = true" :
                            " s.idcsskupina = ?");
                if (idCsSkupina != null) {
                    params.add(Parameters.integer(idCsSkupina.intValue()));
                }
            }
            return jdbc.queryForSingle(sql, LICENSE_DATA_ROW_MAPPER, null, params);
        });
    }

    /**
     * Picks the row with the highest idcslicense, so one license comes back even when the old
     * table holds several; null when the table is empty.
     */
    @Override
    public LicenseData getLicenseFromOldSchema() {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.queryForSingle(
                "select l.idcslicense, l.license from cslicense l where l.idcslicense = (select max(idcslicense) from cslicense)",
                LICENSE_DATA_ROW_MAPPER, null);
        });
    }

    /**
     * Replaces a license in one transaction. On the old schema every cslicense row is deleted and,
     * if licenseData is non-null, one new row is inserted. On the new schema the group's current
     * license id is read, the group's link is cleared, that license row is deleted, and a new row
     * is inserted and linked. A null licenseData leaves the group with no license.
     */
    @Override
    public void changeLicense(final LicenseData licenseData, final OpaqueId idCsSkupina) {
        centralServerTxManager.doInTransaction(jdbc -> {
            if (isDatabaseSchemaOld()) {
                jdbc.update("delete from cslicense");
                if (licenseData != null) {
                    long idLic = jdbc.queryForLong("select nextval('seq_cslicense')");
                    jdbc.update("insert into cslicense (idcslicense, license) values (?, ?)",
                        Parameters.longInt(idLic), Parameters.serialBlob(licenseData.getLicense()));
                }

            } else {
                // idCsSkupina must be non-null on this branch, because intValue() is called on it
                // directly.
                int idCsLicense = jdbc.queryForInt("select s.idcslicense from csskupina s where s.idcsskupina = ?",
                    Parameters.integer(idCsSkupina.intValue()));
                // The link is cleared before the row it points at is deleted, and the new license
                // is linked only after it has been inserted.
                jdbc.update("update csskupina s set idcslicense = null where s.idcsskupina = ? ",
                    Parameters.integer(idCsSkupina.intValue()));
                jdbc.update("delete from cslicense l where l.idcslicense = ?",
                    Parameters.integer(idCsLicense));

                if (licenseData != null) {
                    long idLic = jdbc.queryForLong("select nextval('seq_cslicense')");
                    jdbc.update("insert into cslicense (idcslicense, license) values (?, ?)",
                        Parameters.longInt(idLic), Parameters.serialBlob(licenseData.getLicense()));
                    jdbc.update("update csskupina s set idcslicense = ? where s.idcsskupina = ?",
                        Parameters.longInt(idLic), Parameters.integer(idCsSkupina.intValue()));
                }
            }
        });
    }

    /**
     * Matches dbnazev exactly, with PostgreSQL's case-sensitive text comparison; true for one or
     * more rows.
     */
    @Override
    public boolean existsDatabaseInfo(final String dbNazev) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql = "select count(*) as pocet from csfirma where dbnazev = ?";
            int pocet = jdbc.queryForInt(sql,
                Parameters.string(dbNazev));
            return pocet >= 1;
        });
    }

    /**
     * Builds the filter as needed. "where 1=1" is added only when a filter is present, so each
     * condition can start with "and", and parameters are added in the same order as the
     * conditions. With both arguments null it counts every company. Example: dbName "x" and group
     * 3 give "... where 1=1 and f.dbnazev = ? and f.idcsskupina = ?" with parameters ["x", 3].
     */
    @Override
    public Long findDatabaseInfoCountInternal(final String dbName, final OpaqueId idCsSkupina) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            StringBuilder sql = new StringBuilder();
            sql.append("select count(1) from csfirma f ");
            if (dbName != null || idCsSkupina != null) {
                sql.append("where 1=1 ");
            }
            if (dbName != null) {
                sql.append("and f.dbnazev = ? ");
            }
            if (idCsSkupina != null) {
                sql.append("and f.idcsskupina = ? ");
            }
            List<Parameter> params = new ArrayList<>();
            if (dbName != null) {
                params.add(Parameters.string(dbName));
            }
            if (idCsSkupina != null) {
                params.add(Parameters.integer(idCsSkupina.intValue()));
            }
            return jdbc.queryForSingle(sql.toString(),
                LONG_ROW_MAPPER, null, params);

        });
    }

    /**
     * Reads the record without a row lock and without any user or group filtering. Returns null
     * when no company has that dbnazev.
     */
    @Override
    public DatabaseInfo findDatabaseInfo(final String dbNazev) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql =
                SELECT_DATABASE_INFO_COLUMNS_FROM_CSFIRMA_ALIAS_F +
                    " where f.dbnazev = ?";
            return jdbc.queryForSingle(sql, DATABASE_INFO_ROW_MAPPER, null,
                Parameters.string(dbNazev));
        });
    }

    /**
     * Returns name and host only for a shown company on which the user has an access row. Because
     * the where clause tests p.idcsuzivatel, the left join to cspristup acts as an inner join.
     * Returns null otherwise.
     */
    @Override
    public DatabaseInfo getConnection(String serverId, UserInfo userInfo) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.queryForSingle(
                SELECT_SIMPLE_DATABASE_INFO_COLUMNS_FROM_CSFIRMA_ALIAS_F +
                    " left join cspristup p on p.idcsfirma = f.idcsfirma" +
                    " where f.show and (f.dbnazev = ?)" +
                    " and (p.idcsuzivatel = ?)",
                SIMPLE_DATABASE_INFO_ROW_MAPPER, null,
                Parameters.string(serverId),
                Parameters.longInt(userInfo.getId())
            );
        });
    }

    /**
     * Finds one company by its trimmed companyId as seen by the principal. The principal's
     * csuzivatel row, joined by name, must be in the default group or in the company's group. With
     * limitToUser the principal also needs an access row, and with showCompany only shown
     * companies match. Parameters follow the placeholder order: name, company id, then the
     * optional user id and show flag. companyId must be non-null.
     */
    @Override
    public DatabaseInfo getDatabaseInfo(TalreTroPrincipal user, final String companyId, final boolean limitToUser,
                                        final boolean showCompany) {
        return centralServerTxManager.getInTransaction(jdbc -> {

            final String sql =
                SELECT_DATABASE_INFO_COLUMNS_FROM_CSFIRMA_ALIAS_F +
                    " left join csuzivatel u on u.jmeno = ?" +
                    (limitToUser ?
                        " left join cspristup p on p.idcsfirma = f.idcsfirma" +
                            " where f.dbnazev = ? and p.idcsuzivatel = ?" :
                        " where f.dbnazev = ?") +
                    " and (u.idcsskupina = (select idcsskupina from csskupina where is_default = true limit 1) or u.idcsskupina = f.idcsskupina)" +
                    (showCompany ?
                        " and f.show = ?" :
                        "");
            List<Parameter> params = new ArrayList<>();
            params.add(Parameters.string(user.getName()));
            params.add(Parameters.string(companyId.trim()));
            if (limitToUser) {
                params.add(Parameters.integer(user.getIdUzivatele().intValue()));
            }
            if (showCompany) {
                params.add(Parameters.bool(showCompany));
            }
            return jdbc.queryForSingle(sql, DATABASE_INFO_ROW_MAPPER, null, params);
        });
    }

    /**
     * Lists companies ordered by nazev, then idcsfirma. withAccess keeps only companies where
     * userInfo has an access row, and admin narrows that further by isadmin. A non-null connected
     * filters on show. When userInfo has a group, a company passes unless that group is an
     * existing non-default group different from the company's group.
     */
    @Override
    public List<DatabaseInfo> findDatabaseInfos(final boolean withAccess, final Boolean admin, final Boolean connected,
                                                final UserInfo userInfo) {
        return centralServerTxManager.getInTransaction(jdbc -> {

            String sql =
                SELECT_DATABASE_INFO_COLUMNS_FROM_CSFIRMA_ALIAS_F +
                    (withAccess ?
                        " left join cspristup p on p.idcsfirma = f.idcsfirma" +
                            " where p.idcsuzivatel = ?" +
                            (admin != null ? " and p.isadmin = ?" : "") +
                            (connected != null ? " and f.show = ?" : "") :
                        (connected != null ? " where f.show = ?" : "")) +
                    (userInfo != null && userInfo.getLicenseGroup() != null ?
                        ((withAccess || connected != null) ? " and " : " where ")
                            + "(not exists (select 1 from csskupina g where g.idcsskupina = ? and not g.is_default) or f.idcsskupina = ?)" : "") +
                    " order by f.nazev, f.idcsfirma";

            List<Parameter> params = new ArrayList<>();

            // When withAccess is true, userInfo must be non-null, because its id fills the first
            // placeholder.
            if (withAccess) {
                params.add(Parameters.integer(userInfo.getId()));
                if (admin != null) {
                    params.add(Parameters.bool(admin.booleanValue()));
                }
                if (connected != null) {
                    params.add(Parameters.bool(connected.booleanValue()));
                }
            } else if (connected != null) {
                params.add(Parameters.bool(connected.booleanValue()));
            }

            if (userInfo != null && userInfo.getLicenseGroup() != null) {
                params.add(Parameters.integer(userInfo.getLicenseGroup().intValue()));
                params.add(Parameters.integer(userInfo.getLicenseGroup().intValue()));
            }

            return jdbc.query(sql, DATABASE_INFO_ROW_MAPPER, params);
        });
    }

    /**
     * Only companies in stav ESTABLISHED with watching_changes on are returned.
     * beginCompanyDeletion clears the flag, so companies being deleted drop out.
     */
    @Override
    public List<String> listCompanyIdsWithWatchingChangesEnabled() {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final String sql = "select f.dbnazev from csfirma f " +
                "where f.watching_changes and f.stav = ?";
            return jdbc.query(sql, rs -> rs.getString("dbnazev"),
                Parameters.string(DB_STAV.ESTABLISHED.name()));
        });
    }

    /**
     * Server-authenticated principals see every company, filtered only by show and autostart.
     * Other principals need manage_all or an access row, plus the same group rule as
     * findDatabaseInfos. The join to csuzivatel on the principal's id is what makes u.manage_all
     * available, and "p is not null" tests whether the left join found an access row.
     */
    @Override
    public List<DatabaseInfo> listServersInternal(TalreTroPrincipal user, final boolean autostart, final boolean show) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql =
                SELECT_DATABASE_INFO_COLUMNS_FROM_CSFIRMA_ALIAS_F +
                    (user.isServerAuth() ?
                        "" :
                        " join csuzivatel u on u.idcsuzivatel = ? left join cspristup p on p.idcsfirma = f.idcsfirma and p.idcsuzivatel = ?") +
                    " where 1=1" +
                    (show ?
                        " and f.show" :
                        "") +
                    (user.isServerAuth() ?
                        "" :
                        " and (u.manage_all or p is not null)") +
                    (autostart ?
                        " and f.autostart" :
                        "") +
                    (user.isServerAuth() ?
                        "" :
                        " and (not exists (select 1 from csskupina g where g.idcsskupina = ? and not g.is_default) or f.idcsskupina = ?)");

            Parameter[] params = NO_PARAMS;
            // The parameters are the user id twice (for the csuzivatel join and the access join),
            // then the group id twice. Such principals must have a non-null license group.
            if (!user.isServerAuth()) {
                params = new Parameter[]{
                    Parameters.integer(user.getIdUzivatele()),
                    Parameters.integer(user.getIdUzivatele()),
                    Parameters.integer(user.getUserInfo().getLicenseGroup().intValue()),
                    Parameters.integer(user.getUserInfo().getLicenseGroup().intValue())
                };
            }

            return jdbc.query(sql, DATABASE_INFO_ROW_MAPPER, params);
        });
    }

    /**
     * Inserts the row with a new id from seq_csfirma and gets that id back through "returning
     * idcsfirma". The id and its string form are then written into the caller's DatabaseInfo. The
     * -1 default applies only if no row came back, and getLicenseGroup() must be non-null.
     */
    @Override
    protected void createDatabaseInfoImpl(DatabaseInfo databaseInfo) {
        final int id = centralServerTxManager.getInTransaction(jdbc -> {
                String sql =
                    "insert into csfirma" +
                        " (idcsfirma, dbhost, dbnazev, nazev, show, autostart, idcsskupina, stav, watching_changes)" +
                        " values (nextval('seq_csfirma'), ?, ?, ?, ?, ?, ?, ?, ?)" +
                        " returning idcsfirma";
                return jdbc.queryForSingle(sql,
                    (rs) -> rs.getInt(1),
                    -1,
                    Parameters.string(databaseInfo.getDbHost()), Parameters.string(databaseInfo.getDbNazev()),
                    Parameters.string(databaseInfo.getNazev()),
                    Parameters.bool(databaseInfo.getShow()), Parameters.bool(databaseInfo.getAutostart()),
                    Parameters.integer(databaseInfo.getLicenseGroup().intValue()),
                    Parameters.string(databaseInfo.getStav()), Parameters.bool(databaseInfo.isWatchingChanges())
                );
            }
        );
        databaseInfo.setId(id);
        databaseInfo.setRecordId(Integer.toString(id));
    }

    /**
     * Writes only the fields of the update that are non-null, then returns the stored record. If
     * the license group changed, access rows are adjusted through updateAccessForNewCompanyGroup.
     * When no field is set, nothing is written, but the original is still locked, checked and
     * reloaded.
     */
    @Override
    protected DatabaseInfo updateDatabaseInfoImpl(final DatabaseInfoUpdate update) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final List<String> columns = new ArrayList<>();
            final List<Parameter> params = new ArrayList<>();
            if (update.setNazev != null) {
                columns.add("nazev = ?");
                params.add(Parameters.string(update.setNazev));
            }
            if (update.setShow != null) {
                columns.add("show = ?");
                params.add(Parameters.bool(update.setShow.booleanValue()));
            }
            if (update.setLicenseGroup != null) {
                columns.add("idcsskupina = ?");
                params.add(Parameters.integer(update.setLicenseGroup.intValue()));
            }
            if (update.setStav != null) {
                columns.add("stav = ?");
                params.add(Parameters.string(update.setStav.name()));
            }
            // The row lock taken here lasts until the transaction ends, so update.check and the
            // write see the same state.
            final DatabaseInfo original = lockDatabaseInfo(jdbc, update.dbNazev);

            update.check(original);

            if (!columns.isEmpty()) {
                // dbnazev goes last to fill the final where placeholder. Example: setNazev "A" and
                // setShow false build "update csfirma set nazev = ?, show = ? where dbnazev = ?"
                // with ["A", false, dbNazev].
                params.add(Parameters.string(update.dbNazev));
                jdbc.update("update csfirma set " + String.join(", ", columns) +
                        " where dbnazev = ?",
                    params);
            }
            final DatabaseInfo updated = findDatabaseInfo(update.dbNazev);

            // Compares the group read under the lock with the group after reloading.
            if (!Objects.equals(original.getLicenseGroup(), updated.getLicenseGroup())) {
                updateAccessForNewCompanyGroup(updated);
            }

            return updated;
        });
    }

    /**
     * Finds the current record and passes it on; an unknown name does nothing.
     */
    @Override
    public void deleteDatabaseInfo(String dbNazev) {
        final DatabaseInfo company = findDatabaseInfo(dbNazev);
        if (company != null) {
            deleteDatabaseInfo(company);
        }
    }

    /**
     * Deletes the company only if the locked row is still the expected record and its deleting
     * state matches the caller's copy. Otherwise CompanyNotFoundException or IllegalStateException
     * ends the callback. cspristup rows are removed before the csfirma row they refer to by
     * idcsfirma. The commit happens inside the callback, and an SQLException from it is wrapped in
     * JdbcException.
     */
    @Override
    public void deleteDatabaseInfo(DatabaseInfo expected) {
        try {
            centralServerTxManager.doInTransaction(jdbc -> {
                final DatabaseInfo company = getCompanyForDeletion(jdbc, expected);
                if (company != null) {
                    if (company.isDeleting() != expected.isDeleting()) {
                        throw new IllegalStateException("Company deletion state has changed");
                    }
                    jdbc.update("delete from cspristup where idcsfirma = ?", Parameters.integer(company.getId()));
                    jdbc.update("delete from csfirma where idcsfirma = ?", Parameters.integer(company.getId()));
                    jdbc.connection.commit();
                }
            }, SQLException.class);
        } catch (SQLException e) {
            throw new JdbcException("Delete company metadata", null, e);
        }
    }

    /**
     * Sets stav to DELETING and turns off watching_changes, after the same identity check as
     * deleteDatabaseInfo. A company in MAINTENANCE is refused with CompanyStateException unless
     * includingMaintenance is true. The change is committed before the fresh record is read and
     * sent to CompanyManager. Returns null, without calling CompanyManager, when the company no
     * longer exists.
     */
    @Override
    public DatabaseInfo beginCompanyDeletion(final DatabaseInfo expected,
                                             final boolean includingMaintenance) {
        final DatabaseInfo updated;
        try {
            updated = centralServerTxManager.getInTransaction(jdbc -> {
                final DatabaseInfo company = getCompanyForDeletion(jdbc, expected);
                if (company == null) {
                    return null;
                }
                if (company.getStavEnum() == DB_STAV.MAINTENANCE && !includingMaintenance) {
                    throw new CompanyStateException(expected.getDbNazev(), company.getStavEnum());
                }
                jdbc.update("update csfirma set stav = 'DELETING', watching_changes = false where idcsfirma = ?",
                    Parameters.integer(company.getId()));
                jdbc.connection.commit();
                return findDatabaseInfo(expected.getDbNazev());
            }, SQLException.class);
        } catch (SQLException e) {
            throw new JdbcException("Persist company deletion", null, e);
        }
        if (updated != null) {
            CompanyManager.instance().refreshDatabaseInfo(updated, getInstanceId());
        }
        return updated;
    }

    /**
     * Locks the row by name and throws CompanyNotFoundException when its recordId differs from the
     * caller's, meaning the name now belongs to another record. Returns null when the name is
     * gone.
     */
    private DatabaseInfo getCompanyForDeletion(final JdbcTemplate jdbc,
                                               final DatabaseInfo expected) {
        final DatabaseInfo company = lockDatabaseInfo(jdbc, expected.getDbNazev());
        if (company != null && !Objects.equals(expected.getRecordId(), company.getRecordId())) {
            throw new CompanyNotFoundException(expected.getDbNazev());
        }
        return company;
    }

    /**
     * "for update" holds a row lock until the surrounding transaction ends, so the jdbc passed in
     * must belong to the transaction that goes on to change or delete the row.
     */
    private DatabaseInfo lockDatabaseInfo(final JdbcTemplate jdbc,
                                          final String dbNazev) {
        return jdbc.queryForSingle(SELECT_DATABASE_INFO_COLUMNS_FROM_CSFIRMA_ALIAS_F +
                " where f.dbnazev = ? for update",
            DATABASE_INFO_ROW_MAPPER, null,
            Parameters.string(dbNazev));
    }

    /**
     * Builds "u.col1, u.col2, ..., <derived flags> from csuzivatel u " from the live catalog,
     * skipping secret columns, and caches it. Callers write "select " + this + joins or a where
     * clause. Concurrent first calls may each build the string; the last one assigned is kept.
     */
    private String getColumnsFromCsUzivatelAliasU() {
        if (csUzivatelCommonColumns == null) {
            // generate SQL which lists all columns except the secret ones
            final String prefix = "u.";
            final String suffix = ", ";
            StringBuilder sb = new StringBuilder();
            // Example: catalog columns idcsuzivatel, jmeno, heslo give "u.idcsuzivatel, u.jmeno,
            // u.otpsecret is not null as otpenabled, u.reset_token is not null as
            // reset_token_filled from csuzivatel u ".
            for (String col : fetchCsUzivatelColumns()) {
                if (!CSUZIVATEL_SECRET_COLUMNS.contains(col)) {
                    sb.append(prefix).append(col).append(suffix);
                }
            }

            // add virtual columns which indicate whether the OTP secret and the reset token are set
            sb.append("u.").append(CSUZIVATEL_OTPSECRET).append(" is not null ")
                .append("as ").append(CSUZIVATEL_OTPSECRET_ENABLED).append(", ");
            sb.append("u.").append(CSUZIVATEL_RESET_TOKEN).append(" is not null ")
                .append("as ").append(CSUZIVATEL_RESET_TOKEN_FILLED);

            sb.append(" from csuzivatel u ");
            csUzivatelCommonColumns = sb.toString();
            LOG.info("Determined CSUZIVATEL columns for simple queries: {}", csUzivatelCommonColumns);
        }
        return csUzivatelCommonColumns;
    }

    /**
     * Reads the column names of csuzivatel from the PostgreSQL catalog in table order. System
     * columns (attnum <= 0) and dropped columns are left out.
     */
    private List<String> fetchCsUzivatelColumns() {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.query("select a.attname" +
                    " from pg_class c join pg_attribute a on a.attrelid = c.oid join pg_type t on t.oid = a.atttypid" +
                    " where relname = 'csuzivatel' and a.attnum > 0 and not a.attisdropped order by a.attnum",
                STRING_ROW_MAPPER);
        });
    }

    /**
     * Clears both schema-dependent caches, so the next user query re-reads the column list and
     * whether the deleted column exists. updateCentralServerDatabase and
     * createAndUpdateCentralDatabase call it after changing the schema.
     */
    protected void schemaVersionUpgraded() {
        csUzivatelCommonColumns = null;
        csUzivatelHasDeleteFlag = null;
    }

    /**
     * Counts users who are not deleted and not system users, optionally only those with manage_all
     * and only those in one group. 't' is PostgreSQL's literal for boolean true.
     */
    @Override
    public Long findUserInfoCountInternal(OpaqueId idCsSkupina, boolean onlyAdmins) {
        return centralServerTxManager.getInTransaction(jdbc -> {

            final StringBuilder sql = new StringBuilder();
            sql.append("select count(1) from csuzivatel u where not u.deleted and not u.system_user");

            if (onlyAdmins) {
                sql.append(" and u.manage_all = 't'");
            }

            if (idCsSkupina != null) {
                sql.append(" and u.idcsskupina = ?");
            }

            Parameter[] params = NO_PARAMS;
            if (idCsSkupina != null) {
                params = new Parameter[]{
                    Parameters.integer(idCsSkupina.intValue())
                };
            }

            return jdbc.queryForSingle(sql.toString(), LONG_ROW_MAPPER, null, params);
        });
    }

    /**
     * Deleted users are hidden.
     */
    @Override
    public UserInfo findUser(String userId) {
        return findUser(userId, false);
    }

    /**
     * Matches the name case-insensitively by applying lower() to both sides. Deleted users are
     * excluded only when deleted is false and the schema has the deleted column; on an older
     * schema every matching row can be returned.
     */
    @Override
    public UserInfo findUser(final String userId, final boolean deleted) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.queryForSingle("select " + getColumnsFromCsUzivatelAliasU() +
                    " where lower(u.jmeno) = lower(?)" +
                    (!deleted && isDeleteFlagSupported(jdbc) ?
                        " and not u.deleted" :
                        ""),
                USER_INFO_ROW_MAPPER, null,
                Parameters.string(userId)
            );
        });
    }

    /**
     * Finds a user as currentUser may see them. The target must pass the group rule (currentUser's
     * group is the default group or equals the target's group) and must not be deleted when the
     * schema supports the flag. Unless currentUser has manage_all, the target must be currentUser
     * or share at least one company's access with them.
     */
    @Override
    public UserInfo findUser(final UserInfo currentUser, final String userId) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final String sql = "select " + getColumnsFromCsUzivatelAliasU() +
                " where lower(u.jmeno) = lower(?) and (not exists (select 1 from csskupina g where g.idcsskupina = ? and not g.is_default) or u.idcsskupina = ?)" +
                (isDeleteFlagSupported(jdbc) ?
                    " and not u.deleted" :
                    "") +
                (!currentUser.isManageAll() ?
                    " and (idcsuzivatel = ? or idcsuzivatel in (select idcsuzivatel from cspristup where idcsfirma in (select idcsfirma from cspristup where idcsuzivatel = ?)))" :
                    "");
            // The parameters follow the placeholder order: name, group twice, then currentUser's
            // id twice in the branch without manage_all.
            final Parameter[] params;
            if (currentUser.isManageAll()) {
                params = new Parameter[]{
                    Parameters.string(userId),
                    Parameters.integer(currentUser.getLicenseGroup().intValue()),
                    Parameters.integer(currentUser.getLicenseGroup().intValue())
                };
            } else {
                params = new Parameter[]{
                    Parameters.string(userId),
                    Parameters.integer(currentUser.getLicenseGroup().intValue()),
                    Parameters.integer(currentUser.getLicenseGroup().intValue()),
                    Parameters.integer(currentUser.getId()),
                    Parameters.integer(currentUser.getId())
                };
            }
            return jdbc.queryForSingle(sql, USER_INFO_ROW_MAPPER, null, params);
        });
    }

    /**
     * Reads the profile first and returns null for an unknown or deleted user before any secret is
     * read. The stored password, OTP data and refresh token then come from three more calls, each
     * in its own transaction.
     */
    @Override
    public UserAuth findUserAuth(String userId) {
        UserInfo userInfo = findUser(userId);
        if (userInfo == null)
            return null;
        String password = fetchInternalPassword(userId);
        OTPInfo otp = fetchOTPInfo(userId);
        RefreshToken token = fetchRefreshToken(userId);
        return new UserAuth(userInfo, password, otp, token);
    }

    /**
     * Matches sso_identifier case-insensitively among users who are not deleted and not system
     * users. This query uses u.deleted without a schema check.
     */
    @Override
    public UserInfo findUserBySsoIdentifier(final String ssoIdentifier) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.queryForSingle("select " + getColumnsFromCsUzivatelAliasU() +
                    " where lower(u.sso_identifier) = lower(?) and not u.deleted and not u.system_user",
                USER_INFO_ROW_MAPPER, null,
                Parameters.string(ssoIdentifier));
        });
    }

    /**
     * Returns users with an admin access row on the company named companyId. This query has no
     * deleted or system_user filter.
     */
    @Override
    public List<UserInfo> findAdminUsers(String companyId) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.query("select " + getColumnsFromCsUzivatelAliasU() +
                    " join cspristup p on p.idcsuzivatel = u.idcsuzivatel and p.isadmin = true" +
                    " join csfirma f on f.idcsfirma = p.idcsfirma" +
                    " where f.dbnazev = ?",
                USER_INFO_ROW_MAPPER, Parameters.string(companyId));
        });
    }

    // only usable with the old central server schema
    @Override
    public UserInfo findUserOldSchema(String userId) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            // The old csuzivatel lacks several columns that USER_INFO_ROW_MAPPER reads without a
            // check, so constants stand in for them. license_mgmt copies manage_all, blocked is
            // false, create_dt is now(), and every user is placed in group 1.
            final String sql =
                "select idcsuzivatel, jmeno, create_company, manage_all, create_user, delete_company, grant_permission,  " +
                    "manage_all as license_mgmt, false as blocked, null as blocked_text, now() as create_dt, null as last_dt, 1 as idcsskupina  " +
                    "from csuzivatel u where lower(u.jmeno) = lower(?) ";
            return jdbc.queryForSingle(sql, USER_INFO_ROW_MAPPER, null,
                Parameters.string(userId)
            );
        });
    }

    @Override
    public List<UserInfo> listUsersByEmail(String email) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            // The column side is lowered in SQL, and the parameter goes through
            // convertEmailParameter before it is bound. Only users who are not deleted and not
            // system users match.
            final String sql = "select " + getColumnsFromCsUzivatelAliasU() +
                " where lower(u.email) = ? and not u.deleted and not u.system_user";
            return jdbc.query(sql, USER_INFO_ROW_MAPPER, Parameters.string(convertEmailParameter(email)));
        });
    }

    /**
     * Returns null for a blank token without running a query. The token is trimmed, must match
     * exactly, and is accepted only while current_timestamp is before reset_token_valid_to, and
     * only for users who are not deleted and not system users.
     */
    @Override
    public UserInfo findUserByResetToken(final String resetToken) {
        if (StringUtils.isBlank(resetToken)) {
            return null;
        }
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.queryForSingle("select " + getColumnsFromCsUzivatelAliasU() +
                    " where u.reset_token = ? and not u.deleted and not u.system_user and current_timestamp < u.reset_token_valid_to",
                USER_INFO_ROW_MAPPER, null,
                Parameters.string(resetToken.trim()));
        });
    }

    /**
     * Returns empty for a blank uuid without a query; otherwise matches uuid exactly among users
     * who are not deleted and not system users.
     */
    @Override
    public Optional<UserInfo> findUserByUuid(final String uuid) {
        if (StringUtils.isBlank(uuid)) {
            return Optional.empty();
        }
        final String sql = "select " + getColumnsFromCsUzivatelAliasU() +
            " where u.uuid = ? and not u.deleted and not u.system_user";
        return Optional.ofNullable(centralServerTxManager.getInTransaction(jdbc -> jdbc.queryForSingle(sql, USER_INFO_ROW_MAPPER, null, Parameters.string(uuid))));
    }

    /**
     * Finds the user by uuid, then reads the secrets by the stored username, as findUserAuth does
     * by name.
     */
    @Override
    public Optional<UserAuth> findUserAuthByUuid(final String uuid) {
        final Optional<UserInfo> info = findUserByUuid(uuid);
        if (!info.isPresent()) {
            return Optional.empty();
        }
        final String username = info.get().getUsername();
        final String password = fetchInternalPassword(username);
        final OTPInfo otp = fetchOTPInfo(username);
        final RefreshToken token = fetchRefreshToken(username);
        return Optional.of(new UserAuth(info.get(), password, otp, token));
    }

    /**
     * Clears both the token and its expiry by passing nulls to setResetToken.
     */
    @Override
    public void clearResetToken(final String userId) {
        try {
            setResetToken(userId, null, null);
        } catch (final WSServerStateException e) {
            // ignored: the schema does not support reset tokens yet
        }
    }

    /**
     * Throws WSServerStateException when the schema lacks reset-token support; naming the
     * exception class lets doInTransaction pass the checked exception through. Matches jmeno
     * exactly, unlike the lookups that apply lower().
     */
    @Override
    public void setResetToken(final String userId, final String resetToken, final Date validTo) throws WSServerStateException {
        centralServerTxManager.doInTransaction(jdbc -> {
            if (!isPasswordResetSupported(jdbc)) {
                throw new WSServerStateException("Password reset is not supported, centralServer database was not upgraded yet.");
            }
            jdbc.update("update csuzivatel set reset_token = ?, reset_token_valid_to = ? where jmeno = ?",
                Parameters.string(resetToken), Parameters.timestamp(validTo), Parameters.string(userId));
        }, WSServerStateException.class);
    }

    /**
     * Reuses the user's uuid or, if there is none, creates one and stores it in the same
     * transaction as the token. The username must belong to a user findUser can see, because its
     * result is used without a null check. Only getHashedToken's value and the expiry are written
     * to csuzivatel.
     */
    @Override
    public RefreshToken generateNewRefreshToken(final String username) throws WSServerStateException {
        String uuid = findUser(username).getUuid();
        final boolean setUuid;
        if (uuid == null) {
            uuid = getNewUserUuid();
            setUuid = true;
        } else {
            setUuid = false;
        }
        final RefreshToken refreshToken = RefreshToken.newToken(username, uuid);
        centralServerTxManager.doInTransaction(jdbc -> {
            if (!isRefreshTokenSupported(jdbc)) {
                throw new WSServerStateException("Refresh token is not supported, centralServer database was not upgraded yet.");
            }
            if (setUuid) {
                jdbc.update("UPDATE csuzivatel SET uuid = ? where jmeno = ?",
                    Parameters.string(refreshToken.getUuid()), Parameters.string(refreshToken.getUsername()));
            }
            updateRefreshToken(jdbc, refreshToken);
        }, WSServerStateException.class);
        return refreshToken;
    }

    /**
     * Does nothing on a schema without refresh-token support, where generateNewRefreshToken throws
     * instead. Otherwise it stores the values of RefreshToken.empty(username).
     */
    @Override
    public void clearRefreshToken(final String username) {
        centralServerTxManager.doInTransaction(jdbc -> {
            if (!isRefreshTokenSupported(jdbc)) {
                return;
            }
            updateRefreshToken(jdbc, RefreshToken.empty(username));
        });
    }

    /**
     * Writes the hashed token and its expiry for an exact jmeno match. A null username fails at
     * once with NullPointerException instead of running an update that would match nothing.
     */
    private static void updateRefreshToken(final JdbcTemplate jdbc, final RefreshToken token) {
        Objects.requireNonNull(token.getUsername(), "token.username must not be null");
        jdbc.update("update csuzivatel set refresh_token = ?, refresh_token_valid_to = ? where jmeno = ?",
            Parameters.string(token.getHashedToken()), Parameters.timestamp(token.getExpiryDate()),
            Parameters.string(token.getUsername())
        );
    }

    /**
     * Returns users who are neither deleted nor system users.
     */
    @Override
    public List<UserInfo> listUsers(final TalreTroPrincipal currentUser) {
        return listUsers(currentUser, false, false);
    }

    /**
     * Passes deleted true and system null, so deleted users of any kind are returned.
     */
    @Override
    public List<UserInfo> listDeletedUsers(final TalreTroPrincipal currentUser) {
        return listUsers(currentUser, true, null);
    }

    /**
     * Passes deleted null and system true, so system users are returned whether deleted or not.
     */
    @Override
    public List<UserInfo> listSystemUsers(final TalreTroPrincipal currentUser) {
        return listUsers(currentUser, null, true);
    }

    /**
     * A null deleted or system drops that filter. true or false adds "and u.deleted" or "and not
     * u.deleted", and likewise for system_user. The group and shared-access visibility of
     * findUser(currentUser, userId) then applies. Example: false/false for a manage_all user in
     * group 4 gives "... where 1=1 and not u.deleted and not u.system_user and (not exists ...)
     * order by u.jmeno" with [4, 4].
     */
    private List<UserInfo> listUsers(TalreTroPrincipal currentUser, final Boolean deleted, final Boolean system) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql =
                "select " + getColumnsFromCsUzivatelAliasU() +
                    " where 1=1" +
                    (deleted != null ?
                        " and" + (deleted ? "" : " not") + " u.deleted" :
                        "") +
                    (system != null ?
                        " and" + (system ? "" : " not") + " u.system_user" :
                        "") +
                    " and (not exists (select 1 from csskupina g where g.idcsskupina = ? and not g.is_default) or u.idcsskupina = ?)" +
                    (currentUser.getUserInfo().isManageAll() ?
                        "" :
                        " and (idcsuzivatel = ? or idcsuzivatel in (select idcsuzivatel from cspristup where idcsfirma in (select idcsfirma from cspristup where idcsuzivatel = ?)))") +
                    " order by u.jmeno";

            final Parameter[] params;
            if (currentUser.getUserInfo().isManageAll()) {
                params = new Parameter[]{
                    Parameters.integer(currentUser.getUserInfo().getLicenseGroup().intValue()),
                    Parameters.integer(currentUser.getUserInfo().getLicenseGroup().intValue())
                };
            } else {
                params = new Parameter[]{
                    Parameters.integer(currentUser.getUserInfo().getLicenseGroup().intValue()),
                    Parameters.integer(currentUser.getUserInfo().getLicenseGroup().intValue()),
                    Parameters.integer(currentUser.getIdUzivatele()),
                    Parameters.integer(currentUser.getIdUzivatele())
                };
            }
            return jdbc.query(sql, USER_INFO_ROW_MAPPER, params);
        });
    }

    /**
     * Returns every user who is not deleted and not a system user, with no group or access
     * filtering.
     */
    @Override
    public List<UserInfo> findUserInfosInternal() {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final String sql = "select " + getColumnsFromCsUzivatelAliasU() +
                " where not u.deleted and not u.system_user";
            return jdbc.query(sql, USER_INFO_ROW_MAPPER);
        });
    }

    /**
     * Returns users who have access to at least one company the authenticated user can access. The
     * authenticated user, deleted users and system users are excluded. distinct removes duplicates
     * for users who share several companies. Both placeholders take the authenticator's user name
     * and match it exactly.
     */
    @Override
    public List<UserInfo> findUserInfosFromMyCompanies(Authenticator authenticator) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final StringBuilder sql = new StringBuilder();

            sql.append("select distinct ");
            sql.append(getColumnsFromCsUzivatelAliasU());
            sql.append("left join cspristup p on u.idcsuzivatel = p.idcsuzivatel ");
            sql.append("where p.idcsfirma in ( ");
            sql.append("select distinct pad.idcsfirma from csuzivatel ad ");
            sql.append("left join cspristup pad on ad.idcsuzivatel = pad.idcsuzivatel ");
            sql.append("where ad.jmeno = ?) ");
            sql.append(" and u.jmeno != ?");
            sql.append(" and not u.deleted");
            sql.append(" and not u.system_user");

            return jdbc.query(sql.toString(), USER_INFO_ROW_MAPPER,
                Parameters.string(authenticator.getUser()),
                Parameters.string(authenticator.getUser()));
        });
    }

    /**
     * Reads heslo with a case-insensitive name match, then returns it only if the stored jmeno
     * equals the argument ignoring case. Returns null when no user matches. Deleted users are not
     * filtered out.
     */
    @Override
    public String fetchInternalPassword(final String username) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final UserPassword jh = jdbc.queryForSingle("select jmeno, heslo from csuzivatel u where lower(u.jmeno) = lower(?) ",
                new UserPasswordRowMapper(CSUZIVATEL_HESLO), null,
                Parameters.string(username));
            final String password = jh != null && username.equalsIgnoreCase(jh.jmeno) ? jh.heslo : null;
            return password;
        });
    }

    /**
     * Opens its own connection on every call, outside centralServerTxManager, and closes it with
     * try-with-resources. An SQLException is wrapped in SqlRuntimeException.
     */
    @Override
    public boolean isDatabasePasswordSupported() {
        try (Connection connection = serverConnManager.getJDBCConnection("centralServer")) {
            final CentralServerSchemaVersionInfo versionInfo = CentralServerSchemaVersionInfo.getInstance(connection);
            return versionInfo.isDatabasePasswordSupported();
        } catch (final SQLException e) {
            throw new SqlRuntimeException(e);
        }
    }

    /**
     * Runs the schema check once on a separate connection and caches the answer until
     * schemaVersionUpgraded clears it.
     */
    private boolean isDeleteFlagSupported(JdbcTemplate jdbc) {
        if (csUzivatelHasDeleteFlag == null) {
            try (Connection connection = serverConnManager.getJDBCConnection("centralServer")) {
                CentralServerSchemaVersionInfo resolver = CentralServerSchemaVersionInfo.getInstance(connection);
                csUzivatelHasDeleteFlag = resolver.isUserDeleteFlagSupported();
            } catch (final SQLException e) {
                throw new SqlRuntimeException(e);
            }
        }
        return csUzivatelHasDeleteFlag;
    }

    /**
     * Returns null on schemas without the dbpassword column; otherwise reads it with the same
     * case-insensitive match and check as fetchInternalPassword. The support check opens a second
     * connection while the transaction still holds its own.
     */
    @Override
    public String fetchDatabasePassword(final String username) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            if (isDatabasePasswordSupported()) {
                final String sql = "select jmeno, " + CSUZIVATEL_DBPASSWORD + " from csuzivatel u where lower(u.jmeno) = lower(?)";
                final UserPassword jh = jdbc.queryForSingle(sql, new UserPasswordRowMapper(CSUZIVATEL_DBPASSWORD), null,
                    Parameters.string(username));
                final String password = jh != null && username.equalsIgnoreCase(jh.jmeno) ? jh.heslo : null;
                return password;
            } else {
                return null;
            }
        });
    }

    /**
     * Case-insensitive lookup. Returns null for an unknown user, and an OTPInfo with null fields
     * for a user without OTP.
     */
    @Override
    public OTPInfo fetchOTPInfo(final String username) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.queryForSingle("select jmeno, otpsecret, otpprefix from csuzivatel u where lower(u.jmeno) = lower(?) ",
                OTP_ROW_MAPPER, null,
                Parameters.string(username));
        });
    }

    /**
     * Saves a user in one transaction. New users get a normalised login name, a dbusername if
     * theirs is empty, and heslo set to the literal '*'. For existing users the stored group is
     * compared with the new one, and a change triggers updateAccessForNewGroup after the write.
     */
    @Override
    public void createOrUpdateUserInternal(UserInfo userInfo) {
        centralServerTxManager.doInTransaction(jdbc -> {
            boolean persistent = userInfo.getId() != UNSAVED_OBJECT_ID;
            if (isDeleteFlagSupported(jdbc)) {
                // When the schema has the deleted column and a deleted user with exactly this
                // jmeno exists, that row is revived and updated instead of inserting a second row,
                // and the caller's id is replaced. The -1 default means no such user, and it
                // equals UNSAVED_OBJECT_ID.
                int deletedUserId = jdbc.queryForSingle(
                    "select u.idcsuzivatel from csuzivatel u where u.deleted and u.jmeno = ?",
                    INTEGER_ROW_MAPPER,
                    -1, Parameters.string(userInfo.getUsername()));
                if (deletedUserId != -1) {
                    persistent = true;
                    userInfo.setId(deletedUserId);
                    jdbc.update("update csuzivatel set deleted = false where idcsuzivatel = ?",
                        Parameters.integer(deletedUserId));
                    LOG.info(String.format("Deleted user '%s' (ID=%d) recovered.", userInfo.getUsername(),
                        deletedUserId));
                }
            }
            // Both statements take the same 21 leading parameters in the same order. The 22nd is
            // idcsuzivatel for the update and jmeno for the insert, which is why the insert lists
            // jmeno after the other columns. system_user is quoted because SYSTEM_USER is an SQL
            // keyword.
            String sql = persistent ?
                "update csuzivatel set" +
                    " create_company = ?, manage_all = ?, create_user = ?, change_password = ?, delete_company = ?," +
                    " grant_permission = ?, license_mgmt = ?, idcsskupina = ?, sso_identifier = ?, dbusername = ?," +
                    " default_role = ?, override_role = ?," +
                    " given_name = ?, family_name = ?, email = ?, mobile = ?, \"system_user\" = ?, blocked = ?, blocked_text = ?," +
                    " user_type = ?, api_access_enabled = ?" +
                    " where idcsuzivatel = ?" :
                "insert into csuzivatel (idcsuzivatel," +
                    " create_company, manage_all, create_user, change_password, delete_company," +
                    " grant_permission, license_mgmt, idcsskupina, sso_identifier, dbusername, default_role, override_role," +
                    " given_name, family_name, email, mobile, \"system_user\", blocked, blocked_text, user_type, api_access_enabled," +
                    " jmeno, heslo)" +
                    " values (nextval('seq_csuzivatel'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, '*')";

            boolean groupChanged = false;
            if (!persistent) {
                // Normalisation changes the caller's UserInfo before the insert, so the stored
                // jmeno and the object agree.
                userInfo.setUsername(userLoginManager.normalizeLoginName(userInfo.getUsername()));
                userLoginManager.setupDbUsernameIfEmpty(userInfo);
            } else {
                // Read before the update so the stored group can be compared with the new one; for
                // a revived deleted user this is the group it had when deleted.
                int originalGroup = jdbc.queryForInt("select idcsskupina from csuzivatel where idcsuzivatel = ?",
                    Parameters.integer(userInfo.getId())
                );
                groupChanged = userInfo.getLicenseGroup().intValue() != originalGroup;
            }

            // A null user type is stored as AUTOMATIC.
            jdbc.update(sql,
                Parameters.bool(userInfo.isCreateCompany()), Parameters.bool(userInfo.isManageAll()),
                Parameters.bool(userInfo.isCreateUser()), Parameters.bool(userInfo.isChangePassword()),
                Parameters.bool(userInfo.isDeleteCompany()),
                Parameters.bool(userInfo.isGrantPermission()), Parameters.bool(userInfo.isLicenseMgmt()),
                Parameters.integer(userInfo.getLicenseGroup().intValue()),
                Parameters.string(userInfo.getSsoIdentifier()), Parameters.string(userInfo.getDbUsername()),
                Parameters.string(userInfo.getDefaultRole()), Parameters.bool(userInfo.isOverrideRole()),
                Parameters.string(userInfo.getGivenName()),
                Parameters.string(userInfo.getFamilyName()), Parameters.string(userInfo.getEmail()),
                Parameters.string(userInfo.getMobile()),
                Parameters.bool(userInfo.isSystemUser()), Parameters.bool(userInfo.isBlocked()),
                Parameters.string(userInfo.getBlockedText()),
                Parameters.string(WSUtils.defaultIfNull(userInfo.getUserType(), NamedUserType.AUTOMATIC).name()),
                Parameters.bool(userInfo.isApiAccessEnabled()),
                persistent ? Parameters.integer(userInfo.getId()) : Parameters.string(userInfo.getUsername()));
            // Called only after the row with the new group has been written.
            if (groupChanged) {
                updateAccessForNewGroup(userInfo);
            }
        });
    }

    /**
     * A new password also clears the reset token and its expiry, so findUserByResetToken no longer
     * matches an outstanding token for this user.
     */
    @Override
    public void changeUserPassword(final UserInfo userInfo, final String encryptedPassword) {
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("update csuzivatel set heslo = ?, reset_token = null, reset_token_valid_to = null where jmeno = ?",
                Parameters.string(encryptedPassword), Parameters.string(userInfo.getUsername()));
        });
    }

    /**
     * An OTPInfo with a null secret removes the secret, and the derived otpenabled column then
     * reads false.
     */
    @Override
    public void changeOTP(final UserInfo userInfo, final OTPInfo otp) {
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("update csuzivatel set otpsecret = ?, otpprefix = ? where jmeno = ?",
                Parameters.string(otp.secret), Parameters.string(otp.prefix), Parameters.string(userInfo.getUsername()));
        });
    }

    /**
     * Writes the given value into dbpassword; the column is in CSUZIVATEL_SECRET_COLUMNS, so the
     * generic user select never returns it.
     */
    @Override
    public void changeDatabasePassword(final UserInfo userInfo, final String plainPassword) {
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("update csuzivatel set " + CSUZIVATEL_DBPASSWORD + " = ? where jmeno = ?",
                Parameters.string(plainPassword), Parameters.string(userInfo.getUsername()));
        });
    }

    /**
     * Refuses, with a localized business error that names the user, to delete a user who still has
     * cspristup rows. This removes the row for good, unlike markUserDeleted, which only sets the
     * flag.
     */
    @Override
    public void deleteUserInternal(final UserInfo userInfo) {
        centralServerTxManager.doInTransaction(jdbc -> {
            // Pre-flight check: ensure user has no access assignments
            final Boolean hasAccess = jdbc.queryForSingle(
                "SELECT EXISTS (SELECT 1 FROM cspristup WHERE idcsuzivatel = ?) AS has_access",
                rs -> rs.getBoolean("has_access"),
                Boolean.FALSE,
                Parameters.integer(userInfo.getId())
            );
            if (hasAccess) {
                throw new LocalizedBusinessException(
                    "uzivatelNelzeSmazatMaPristupy",
                    "Nelze smazat uživatele '%p': stále má přiřazené přístupy.",
                    userInfo.getUsername());
            }

            try {
                jdbc.update("delete from csuzivatel where idcsuzivatel = ?", Parameters.integer(userInfo.getId()));
            } catch (JdbcException e) {
                // any database error is reported as a business error
                throw new LocalizedBusinessException(
                        "uzivatelNelzeSmazat",
                        "Nepodařilo se smazat uživatele.");
            }
        });
    }

    /**
     * Soft delete: sets deleted for an exact jmeno match and returns whether a row matched. The
     * row stays, so createOrUpdateUserInternal can revive it under the same name.
     */
    @Override
    public boolean markUserDeleted(final String username) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return jdbc.update("update csuzivatel set deleted = true where jmeno = ?", Parameters.string(username)) > 0;
        });
    }

    /**
     * Changes the password of the database role named after the user's login through
     * WSDatabaseUtil, using the central transaction's connection.
     */
    @Override
    public void alterDbRolePassword(final UserInfo userInfo, final String plainPassword, final String companyId) {
        centralServerTxManager.doInTransaction(jdbc -> {
            final WSDatabaseUtil dbUtil = new WSDatabaseUtil(jdbc.connection);
            dbUtil.alterRolePassword(userInfo.getUsername(), plainPassword);
        });
    }

    /**
     * When hasAccessToAllGroups is false, the group must also be the one in the user's own
     * csuzivatel row. Returns null when the group is unknown or not visible to the user.
     */
    @Override
    public GroupInfo findGroup(final OpaqueId groupId, final UserInfo userInfo) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql = "select " + COLUMNS_FROM_CSSKUPINA +
                " where idcsskupina = ?";
            final boolean hasAccessToAllGroups = hasAccessToAllGroups(userInfo);
            if (!hasAccessToAllGroups) {
                sql += " and idcsskupina = (select idcsskupina from csuzivatel where idcsuzivatel = ?)";
            }
            final Parameter[] params = hasAccessToAllGroups ?
                new Parameter[]{
                    Parameters.integer(groupId.intValue())
                } :
                new Parameter[]{
                    Parameters.integer(groupId.intValue()),
                    Parameters.integer(userInfo.getId())
                };
            return jdbc.queryForSingle(sql, GROUP_INFO_ROW_MAPPER, null, params);
        });
    }

    /**
     * When hasAccessToAllGroups is false, the list holds at most the user's own group.
     */
    @Override
    public List<GroupInfo> listGroups(final TalreTroPrincipal currentUser) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final boolean hasAccessToAllGroups = hasAccessToAllGroups(currentUser.getUserInfo());
            String sql = "select " + COLUMNS_FROM_CSSKUPINA;
            if (!hasAccessToAllGroups) {
                sql += " where idcsskupina = (select idcsskupina from csuzivatel where idcsuzivatel = ?)";
            }
            final Parameter[] params = hasAccessToAllGroups ?
                NO_PARAMS :
                new Parameter[]{
                    Parameters.integer(currentUser.getIdUzivatele().intValue())
                };
            return jdbc.query(sql, GROUP_INFO_ROW_MAPPER, params);
        });
    }

    /**
     * The name is lowercased in Java and nazev in SQL, giving a case-insensitive match. A null
     * name throws before any query runs.
     */
    @Override
    public Optional<GroupInfo> findGroupByName(String groupName) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql = "select " + COLUMNS_FROM_CSSKUPINA +
                " where LOWER(nazev) = ?";
            GroupInfo groupInfo = jdbc.queryForSingle(sql, GROUP_INFO_ROW_MAPPER, null, Parameters.string(groupName.toLowerCase()));
            return Optional.ofNullable(groupInfo);
        });
    }

    /**
     * Does nothing, and raises no error, unless the current user has license_mgmt. A group with an
     * id is renamed; one without an id is inserted, and the new id is written back to groupInfo.
     */
    @Override
    public void createOrUpdateGroup(GroupInfo groupInfo, final TalreTroPrincipal currentUser) {
        centralServerTxManager.doInTransaction(jdbc -> {
            if (!currentUser.getUserInfo().isLicenseMgmt()) {
                return;
            }
            boolean persistent = groupInfo.getId() != null;
            if (persistent) {
                String sql = "update csskupina set nazev = ? where idcsskupina = ?";
                List<Parameter> params = new ArrayList<>();
                params.add(Parameters.string(groupInfo.getNazev()));
                params.add(Parameters.integer(groupInfo.getId().intValue()));
                jdbc.update("update csskupina set nazev = ? where idcsskupina = ?", params);
            } else {
                final OpaqueId newId = createGroupInternal(jdbc, groupInfo);
                groupInfo.setId(newId);
            }
        });
    }

    /**
     * Takes the id from seq_csskupina first, so it can be returned without reading the row back.
     * The insert does not set is_default.
     */
    private OpaqueId createGroupInternal(final JdbcTemplate jdbc, final GroupInfo groupInfo) {
        LOG.debug("createGroupInternal(groupInfo={})", groupInfo);
        int newId = jdbc.queryForInt("select nextval('seq_csskupina')");
        String sql = "insert into csskupina (nazev, idcsskupina) values (?, ?)";
        List<Parameter> params = new ArrayList<>();
        params.add(Parameters.string(groupInfo.getNazev()));
        params.add(Parameters.integer(newId));
        jdbc.update("insert into csskupina (nazev, idcsskupina) values (?, ?)", params);
        return new OpaqueId(newId);
    }

    /**
     * Silently does nothing unless the current user has license_mgmt. A default group is refused.
     * An unknown id reads as not default, so the delete runs and matches nothing. A foreign-key
     * violation during the delete becomes a localized business error, and any other JdbcException
     * is rethrown unchanged.
     */
    @Override
    public void deleteGroup(final OpaqueId groupId, final TalreTroPrincipal currentUser) {
        centralServerTxManager.doInTransaction(jdbc -> {
            if (!currentUser.getUserInfo().isLicenseMgmt()) {
                return;
            }
            // Pre-flight check: ensure group is not default
            final Boolean isDefault = jdbc.queryForSingle(
                "SELECT is_default FROM csskupina WHERE idcsskupina = ?",
                rs -> rs.getBoolean("is_default"),
                Boolean.FALSE,
                Parameters.integer(groupId.intValue())
            );
            if (isDefault) {
                throw new LocalizedBusinessException(
                    "skupinaNelzeSmazatVychoziSkupinu",
                    "Nelze smazat skupinu '%p': jedná se o výchozí skupinu.",
                    groupId);
            }

            try {
                jdbc.update("delete from csskupina where idcsskupina = ?", Parameters.integer(groupId.intValue()));
            } catch (JdbcException e) {
                if (e.getCause() instanceof PSQLException && isConstraintViolation(e)) {
                    throw new LocalizedBusinessException(
                        "skupinaNelzeSmazatPouzivanaUzivateliFirmami",
                        "Nelze smazat skupinu '%p': stále je používána některými uživateli nebo firmami.",
                        groupId);
                }
                throw e;
            }
        });
    }

    /**
     * Counts the user's access rows, across all companies or, when databaseInfo is given, for that
     * one company; the list is turned into an array in placeholder order.
     */
    @Override
    public Long findAccessCount(final UserInfo userInfo, final DatabaseInfo databaseInfo) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            StringBuilder sql = new StringBuilder();
            sql.append("select count(1) from cspristup p where p.idcsuzivatel = ? ");
            if (databaseInfo != null) {
                sql.append("and p.idcsfirma = ?");
            }

            List<Parameter> params = new ArrayList<>();
            params.add(Parameters.integer(userInfo.getId()));

            if (databaseInfo != null) {
                params.add(Parameters.integer(databaseInfo.getId()));
            }
            return jdbc.queryForLong(sql.toString(), params.toArray(new Parameter[params.size()]));
        });
    }

    /**
     * Binds the company id first and then the user id, matching the order in
     * SQL_ACCESS_INFO_WHERE. Returns null when no access row exists.
     */
    @Override
    public AccessInfo findAccessInfo(final UserInfo userInfo, final DatabaseInfo databaseInfo) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql =
                SQL_ACCESS_INFO_SELECT +
                    SQL_ACCESS_INFO_WHERE;

            return jdbc.queryForSingle(sql, ACCESS_INFO_ROW_MAPPER, null,
                Parameters.integer(databaseInfo.getId()),
                Parameters.integer(userInfo.getId()));
        });
    }

    /**
     * Reads every access row with one query and groups user names by company name. The LinkedHash
     * collections keep the query's row order and drop repeated names.
     */
    private Map<String, Set<String>> getAccessListForAllCompanies() {
        List<AccessInfo> accessInfos = centralServerTxManager.getInTransaction(jdbc -> jdbc.query(SQL_ACCESS_INFO_SELECT, ACCESS_INFO_ROW_MAPPER));

        Map<String, Set<String>> map = new LinkedHashMap<>();
        for (AccessInfo ai : accessInfos) {
            map.computeIfAbsent(ai.getDbNazev(), k -> new LinkedHashSet<>()).add(ai.getUzivatel());
        }
        return map;
    }

    /**
     * One query serves the whole list instead of one query per company. A company without access
     * rows gets Collections.emptySet(), which cannot be modified.
     */
    @Override
    protected void attachUserAccessList(List<DatabaseInfo> dbInfoList) {
        Map<String, Set<String>> accessLists = getAccessListForAllCompanies();
        for (DatabaseInfo di : dbInfoList) {
            Set<String> hasAccess = accessLists.getOrDefault(di.getDbNazev(), Collections.emptySet());
            di.setHasAccess(hasAccess);
        }
    }

    @Override
    public List<AccessInfo> listAccessInfo(final DatabaseInfo databaseInfo) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final String sql =
                SQL_ACCESS_INFO_SELECT +
                    " where p.idcsfirma = ?";

            return jdbc.query(sql, ACCESS_INFO_ROW_MAPPER,
                Parameters.integer(databaseInfo.getId()));
        });
    }

    /**
     * Grants access only when the user is in the default group or in the company's group; the
     * check query returns 1 or 0 for the user and company pair. Any existing rows for the pair are
     * deleted, and one new row with a fresh id, the given admin flag and connection type is
     * inserted. Names are turned into ids by limit 1 subqueries.
     */
    @Override
    public void createOrUpdateAccessInfoInternal(final AccessInfo accessInfo) {
        centralServerTxManager.doInTransaction(jdbc -> {
            int result = jdbc.queryForInt(
                "select case when u.idcsskupina = (select idcsskupina from csskupina where is_default = true limit 1) or u.idcsskupina = f.idcsskupina then 1 else 0 end from csuzivatel u, csfirma f where u.jmeno = ? and f.dbnazev = ?",
                Parameters.string(accessInfo.getUzivatel()), Parameters.string(accessInfo.getDbNazev()));

            if (result == 0) {
                throw new LocalizedBusinessException(
                    "cannotGrantAccess",
                    "Nelze udělit přístup: uživatel a společnost musí být ve stejné licenční skupině, nebo uživatel musí být ve výchozí licenční skupině.");
            }

            jdbc.update("delete from cspristup" +
                    " where idcsfirma = (select idcsfirma from csfirma where dbnazev = ? limit 1)" +
                    " and idcsuzivatel = (select idcsuzivatel from csuzivatel where jmeno = ? limit 1)",
                Parameters.string(accessInfo.getDbNazev()),
                Parameters.string(accessInfo.getUzivatel()));
            jdbc.update("insert into cspristup (idcspristup, idcsfirma, idcsuzivatel, isadmin, connectiontype) values" +
                    " (nextval('seq_cspristup'), (select idcsfirma from csfirma where dbnazev = ? limit 1), (select idcsuzivatel from csuzivatel where jmeno = ? limit 1), ?, ?)",
                Parameters.string(accessInfo.getDbNazev()),
                Parameters.string(accessInfo.getUzivatel()),
                Parameters.bool(accessInfo.isAdmin()),
                Parameters.string(accessInfo.getConnectionType().name()));
        });
    }

    /**
     * Removes one user's access to the company, or every access row of that company when userInfo
     * is null.
     */
    @Override
    public void deleteAccessInternal(final UserInfo userInfo,
                                     final String dbNazev) {
        centralServerTxManager.doInTransaction(jdbc -> {
            StringBuilder sql = new StringBuilder();
            sql.append("delete from cspristup")
                .append(" where idcsfirma = (select idcsfirma from csfirma where dbnazev = ? limit 1) ");
            if (userInfo != null) {
                sql.append("and idcsuzivatel = ?");
            }

            List<Parameter> params = new ArrayList<>();
            params.add(Parameters.string(dbNazev));
            if (userInfo != null) {
                params.add(Parameters.integer(userInfo.getId()));
            }

            jdbc.update(sql.toString(), params);
        });
    }

    /**
     * Cleans up csprefirma rows that have stayed in ESTABLISHING, RENAMING or UPDATING for more
     * than two days. For each one, companyDatabase deletes everything about it on a separate
     * transaction from the "postgres" connection source, and then its csprefirma row is deleted.
     * Any exception is logged and not rethrown, so the callback ends normally.
     */
    @Override
    public void deleteLongLasting(CompanyDatabase companyDatabase) {
        centralServerTxManager.doInTransaction(jdbc -> {
            try {
                // The cutoff is the current local time minus two calendar days. Example: run at
                // noon on day 10, rows last modified before noon on day 8 are cleaned up.
                Calendar cal = Calendar.getInstance();
                cal.add(Calendar.DAY_OF_MONTH, -2);

                final List<String> dbs = jdbc.query("select dbnazev from csprefirma where lastmodify < ? and stav in (?, ?, ?)",
                    STRING_ROW_MAPPER,
                    Parameters.timestamp(Long.valueOf(cal.getTimeInMillis())),
                    Parameters.string(PrefirmaState.ESTABLISHING.name()),
                    Parameters.string(PrefirmaState.RENAMING.name()),
                    Parameters.string(PrefirmaState.UPDATING.name()));

                for (final String db : dbs) {
                    TxManager.onetime(serverConnManager.getConnectionSource("postgres"))
                        .doInTransaction(t -> companyDatabase.deleteAllAboutCompany(t.connection, db));
                    jdbc.update("delete from csprefirma where dbnazev = ?", Parameters.string(db));
                }
            } catch (Exception e) {
                LOG.error("Error deleting long lasting pre-companies", e);
            }
        });
    }

    /**
     * Claims one csprefirma row whose legislativa starts with kodLeg and whose stav is
     * ESTABLISHED; when precreateEnabled is set, its dbversion must also equal DB_FIRMA_VERSION.
     * The claim moves stav to RENAMING only if it is still ESTABLISHED. Auto-commit makes each
     * claim visible at once, so a concurrent caller's update matches zero rows and it looks again.
     * Returns null when nothing is left.
     */
    @Override
    public OpaqueId findAndSetRenaming(final String kodLeg,
                                       final boolean precreateEnabled) {
        return centralServerTxManager.getWithAutoCommit(jdbc -> {
            // kodLeg + "%" makes a prefix match; for example kodLeg "AB" matches "AB" and "ABC".
            String firstPreWithLeg = "select idcsprefirma from csprefirma where legislativa like ? and stav = ? "
                + (precreateEnabled ? "and dbversion = ? " : "") + "limit 1";
            Parameter[] firstPreParams = precreateEnabled
                ? new Parameter[]{
                Parameters.string(kodLeg + "%"),
                Parameters.string(PrefirmaState.ESTABLISHED.name()),
                Parameters.integer(CompanySchemaVersionInfo.DB_FIRMA_VERSION)} :
                new Parameter[]{
                    Parameters.string(kodLeg + "%"),
                    Parameters.string(PrefirmaState.ESTABLISHED.name())};

            int firstPreId = jdbc.queryForInt(firstPreWithLeg, firstPreParams);
            // The loop treats an id of 0 as "no candidate left".
            while (firstPreId != 0) {
                int changed = jdbc.update(
                    "update csprefirma set stav = ?, lastmodify = clock_timestamp() where idcsprefirma = ? and stav = ?",
                    Parameters.string(PrefirmaState.RENAMING.name()),
                    Parameters.integer(firstPreId),
                    Parameters.string(PrefirmaState.ESTABLISHED.name()));
                if (changed != 0) {
                    return new OpaqueId(firstPreId);
                }
                firstPreId = jdbc.queryForInt(firstPreWithLeg, firstPreParams);
            }
            return null;
        });
    }

    /**
     * Claims one ESTABLISHED csprefirma row whose dbversion is null or lower than DB_FIRMA_VERSION
     * and moves it to UPDATING. It uses the same auto-commit claim and retry loop as
     * findAndSetRenaming and returns null when no row is left.
     */
    @Override
    public OpaqueId findOldAndSetUpdating() {
        return centralServerTxManager.getWithAutoCommit(jdbc -> {
            String firstOldQuery = "select idcsprefirma from csprefirma where (dbversion is null or dbversion < ?) and stav = ? limit 1";
            Parameter[] firstOldParams = new Parameter[]{
                Parameters.integer(CompanySchemaVersionInfo.DB_FIRMA_VERSION),
                Parameters.string(PrefirmaState.ESTABLISHED.name())};
            int firstOld = jdbc.queryForInt(firstOldQuery, firstOldParams);

            while (firstOld != 0) {
                int changed = jdbc.update(
                    "update csprefirma set stav = ?, lastmodify = clock_timestamp() where idcsprefirma = ? and stav = ?",
                    Parameters.string(PrefirmaState.UPDATING.name()),
                    Parameters.integer(firstOld),
                    Parameters.string(PrefirmaState.ESTABLISHED.name()));
                if (changed != 0) {
                    return new OpaqueId(firstOld);
                }
                firstOld = jdbc.queryForInt(firstOldQuery, firstOldParams);

            }
            return null;
        });
    }

    /**
     * Counts rows for the kodLeg prefix in ESTABLISHED, ESTABLISHING or UPDATING; rows in RENAMING
     * are left out.
     */
    @Override
    public int countPrecreatedOrCreating(final String kodLeg) {
        return centralServerTxManager.getInTransaction(jdbc ->
            jdbc.queryForInt("select count(1) from csprefirma where legislativa like ? and stav in (?, ?, ?)",
                Parameters.string(kodLeg + "%"),
                Parameters.string(PrefirmaState.ESTABLISHED.name()),
                Parameters.string(PrefirmaState.ESTABLISHING.name()),
                Parameters.string(PrefirmaState.UPDATING.name()))
        );
    }

    /**
     * Reserves an id from seq_csprefirma before the row exists, so the caller can pass it to
     * createPrefirma.
     */
    @Override
    public OpaqueId getNextIdCsPrefirma() {
        return centralServerTxManager.getInTransaction(jdbc ->
            new OpaqueId(jdbc.queryForInt("select nextval('seq_csprefirma')")));
    }

    /**
     * Creates the row in ESTABLISHING with the current DB_FIRMA_VERSION. clock_timestamp() records
     * the time the statement runs, not the transaction start time that now() would give.
     * markPrefirmaAsCreated later moves the row to ESTABLISHED, and deleteLongLasting removes it
     * if it stays ESTABLISHING for two days.
     */
    @Override
    public void createPrefirma(final OpaqueId newIdCsPrefirma,
                               final CreateCompanyInfo ccInfo,
                               final String kodLeg) {
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("insert into csprefirma" +
                    " (idcsprefirma, legislativa, dbnazev, dbversion, stav, lastmodify)" +
                    " values (?, ?, ?, ?, ?, clock_timestamp())",
                Parameters.integer(newIdCsPrefirma.intValue()),
                Parameters.string(kodLeg),
                Parameters.string(ccInfo.getDbNazev()),
                Parameters.integer(CompanySchemaVersionInfo.DB_FIRMA_VERSION),
                Parameters.string(PrefirmaState.ESTABLISHING.name())
            );
        });
    }

    @Override
    public String findPrefirmaDbName(final OpaqueId idcsprefirma) {
        return centralServerTxManager.getInTransaction(jdbc ->
            jdbc.queryForString("select dbnazev from csprefirma where idcsprefirma = ?",
                Parameters.integer(idcsprefirma.intValue())));
    }

    /**
     * Also stamps the current DB_FIRMA_VERSION, which findAndSetRenaming compares when
     * precreateEnabled is set and findOldAndSetUpdating compares against.
     */
    @Override
    public void markPrefirmaAsCreated(final OpaqueId idCsPrefirma) {
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("update csprefirma set stav = ?, dbversion = ?, lastmodify = clock_timestamp() where idcsprefirma = ?",
                Parameters.string(PrefirmaState.ESTABLISHED.name()),
                Parameters.integer(CompanySchemaVersionInfo.DB_FIRMA_VERSION),
                Parameters.integer(idCsPrefirma.intValue()));

        });
    }

    @Override
    public void deletePrefirma(final OpaqueId idCsPrefirma) {
        centralServerTxManager.doInTransaction(jdbc -> {
            jdbc.update("delete from csprefirma where idcsprefirma = ?",
                Parameters.integer(idCsPrefirma.intValue()));
        });
    }

    /**
     * Returns the text of PostgreSQL's version() function for the central database.
     */
    @Override
    public String getVersion() {
        return centralServerTxManager.getInTransaction(jdbc ->
            jdbc.queryForString("select version()"));
    }

    @Override
    public String getPgsqlVersion() {
        return getVersion();
    }

    /**
     * Old means the central schema version reports no license support; getLicense, changeLicense
     * and isWarrantyExpired choose their path by this check.
     */
    @Override
    public boolean isDatabaseSchemaOld() {
        return centralServerTxManager.getInTransaction(jdbc -> {
            return isDatabaseSchemaOld(jdbc.connection);
        });
    }

    /**
     * Runs the schema update in a transaction, then resets the cached csuzivatel column list and
     * deleted-column check. A SqlSchemaUpdateException is wrapped in WSServerRTException.
     */
    @Override
    public void updateCentralServerDatabase(final DatabaseInfo dbInfo) {
        LOG.debug("updateCentralServerDatabase(dbInfo={})", dbInfo);
        try {
            centralServerTxManager.doInTransaction(jdbc -> {
                new CentralServerSqlSchemaManager(jdbc.connection, getSqlReplacements()).update();
                schemaVersionUpgraded();
            }, SqlSchemaUpdateException.class);
        } catch (SqlSchemaUpdateException e) {
            throw new WSServerRTException("Update of central server database failed.", e);
        }
    }

    /**
     * Creates the centralServer database if it is missing and then builds its schema. For an
     * existing database the warranty is checked first, and an expired warranty returns early,
     * before the update and before the caches are reset. A VerificatorException from the check is
     * wrapped in WSServerRTException.
     */
    @Override
    public void createAndUpdateCentralDatabase() throws SqlSchemaUpdateException {
        LOG.info("Creating / updating central server database...");
        final boolean newDatabase = createCetralDatabaseIfDoesNotExist();

        centralServerTxManager.doInTransaction(jdbc -> {
            final CentralServerSqlSchemaManager runner =
                new CentralServerSqlSchemaManager(jdbc.connection, getSqlReplacements());
            if (newDatabase) {
                runner.create();
            } else {
                try {
                    if (isWarrantyExpired(true)) { // If warranty is not valid, application cannot be updated
                        return;
                    }
                } catch (VerificatorException exc) {
                    throw new WSServerRTException("Chyba pri overeni zaruky aplikace ", exc);
                }
                runner.update();
            }
            schemaVersionUpgraded();
        }, SqlSchemaUpdateException.class);
    }

    /**
     * The version text has the form "<version> rev <revision>" from SVNInfo, or "UNKNOWN" when no
     * version info is found. It is passed, with the configured database user, to build the
     * replacements the schema scripts use.
     */
    private SqlReplacementSet getSqlReplacements() {
        final Optional<VersionInfo> versionInfo = Optional.ofNullable(SVNInfo.fetchVersion("talretro-server"));
        final String version = versionInfo.map(vi -> vi.getVersion() + " rev " + vi.getRevision()).orElse("UNKNOWN");
        return VarResourceProvider.getCentralServerReplacements(serverConnManager.getDbConnConfig().user(), version);
    }

    /**
     * Returns true only when it created the database, which makes createAndUpdateCentralDatabase
     * call create() instead of update(). Auto-commit is turned on because PostgreSQL does not
     * allow CREATE DATABASE inside a transaction block. Locale options come from
     * WSDatabaseUtil.guessLocaleOptions.
     */
    private boolean createCetralDatabaseIfDoesNotExist() {
        try (Connection connection = serverConnManager.getJDBCConnection("postgres")) {
            connection.setAutoCommit(true);
            final PgDbServer pgServer = new PgDbServer(connection);
            if (pgServer.isDatabase("centralServer")) {
                return false;
            }
            LOG.info("Creating central server database...");
            pgServer.createDatabase("centralServer", new WSDatabaseUtil(connection).guessLocaleOptions());
            return true;
        } catch (final SQLException e) {
            throw new SqlRuntimeException(e);
        }
    }

    /**
     * The flag is checked once without the lock and again under it, so only one thread calls
     * LicenseWarranty.test for each refresh. The verdict is cached until refreshWarrantyInfo marks
     * it stale, and updateFromWeb only affects the call that recomputes. If the test throws, the
     * flag stays set and the next call tries again.
     */
    @Override
    public boolean isWarrantyExpired(boolean updateFromWeb) throws VerificatorException {
        if (refreshWarrantyInfo) {
            refreshWarrantyLock.lock();
            try {
                if (refreshWarrantyInfo) {
                    // On the old schema no group is resolved; otherwise getDefaultGroup is called,
                    // which may flag or create a default group.
                    final boolean isOldSchema = isDatabaseSchemaOld();
                    final OpaqueId defaultGroup = isOldSchema ? null : getDefaultGroup();
                    warrantyExpired = !LicenseWarranty.test(updateFromWeb, isOldSchema, defaultGroup);
                    refreshWarrantyInfo = false;
                }
            } finally {
                refreshWarrantyLock.unlock();
            }
        }
        return warrantyExpired;
    }

    /**
     * Only marks the verdict stale; the next isWarrantyExpired call computes a new one.
     */
    @Override
    public void refreshWarrantyInfo() {
        refreshWarrantyInfo = true;
    }

    /**
     * companyId must name an existing company, because the record found is used without a null
     * check.
     */
    @Override
    public boolean isWatchingChanges(final String companyId) {
        return findDatabaseInfo(companyId).isWatchingChanges();
    }

    /**
     * Works under the row lock: an unknown company does nothing, and enabling watching on a
     * company that is being deleted throws CompanyNotFoundException. Only an actual change is
     * written and sent to CompanyManager, and that refresh runs inside the callback, before the
     * transaction ends.
     */
    @Override
    public void setWatchingChanges(final String companyId,
                                   final boolean enabled) {
        centralServerTxManager.doInTransaction(jdbc -> {
            final DatabaseInfo company = lockDatabaseInfo(jdbc, companyId);
            if (company == null) {
                return;
            }
            if (enabled && company.isDeleting()) {
                throw new CompanyNotFoundException(companyId);
            }
            if (company.isWatchingChanges() != enabled) {
                jdbc.update("update csfirma set watching_changes = ? where dbnazev = ?",
                    Parameters.bool(enabled), Parameters.string(companyId));
                company.setWatchingChanges(enabled);
                CompanyManager.instance().refreshDatabaseInfo(company, getInstanceId());
            }
        });
    }

    /**
     * Opens a separate connection and asks whether the current schema version is the newest. An
     * SQLException here, including one raised while closing, becomes IllegalStateException.
     */
    @Override
    public boolean isSchemaUpToDate() {
        try (Connection connection = serverConnManager.getJDBCConnection("centralServer")) {
            final CentralServerSchemaVersionInfo resolver = CentralServerSchemaVersionInfo.getInstance(connection);
            return resolver.isCurrentVersionNewest();
        } catch (final SQLException e) {
            throw new IllegalStateException("Could not close connection!", e);
        }
    }

    /**
     * Counts users who are not deleted, not system users and not blocked, for one named-user type,
     * optionally in one group and leaving out one login. A null type or AUTOMATIC also counts rows
     * whose user_type is null. Example: NORMAL, group 2, excluded "x" builds "... and
     * u.idcsskupina = ? and u.user_type = ? and u.jmeno <> ?" with [2, "NORMAL", "x"].
     */
    @Override
    public int getNamedUsersCount(final NamedUserType userType, final OpaqueId licenseGroup, final String excludedUser) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql = "select count(*) from csuzivatel u where not u.deleted and not u.system_user and not u.blocked";
            final List<Parameter> params = new ArrayList<>(3);
            if (licenseGroup != null) {
                sql += " and u.idcsskupina = ?";
                params.add(Parameters.integer(licenseGroup.intValue()));
            }
            if (userType == null || userType == NamedUserType.AUTOMATIC) {
                sql += " and ( u.user_type = ? or u.user_type is null )";
                params.add(Parameters.string(NamedUserType.AUTOMATIC.name()));
            } else {
                sql += " and u.user_type = ?";
                params.add(Parameters.string(userType.name()));
            }
            if (excludedUser != null) {
                sql += " and u.jmeno <> ?";
                params.add(Parameters.string(excludedUser));
            }

            return jdbc.queryForInt(sql, params.toArray(new Parameter[params.size()]));
        });
    }

    /**
     * Counts per group with the same filters as getNamedUsersCount. Those filters on u sit in the
     * WHERE clause after the LEFT JOIN, so a group with no matching users produces no row and is
     * missing from the map rather than mapped to 0.
     */
    @Override
    public Map<OpaqueId, Integer> getNamedUsersCountByGroup(final NamedUserType userType) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final NamedUserType userTypeFinal = userType == null ? NamedUserType.AUTOMATIC : userType;
            String whereClause = " WHERE not u.deleted and not u.system_user and not u.blocked ";

            if (userTypeFinal == NamedUserType.AUTOMATIC) {
                whereClause += " and ( u.user_type = ? or u.user_type is null )";
            } else {
                whereClause += " and u.user_type = ?";
            }
            final String sql = "SELECT skup.idcsskupina as groupId, count(idcsuzivatel) as usersCount FROM csskupina skup\n" +
                "LEFT JOIN public.csuzivatel u on skup.idcsskupina = u.idcsskupina\n" + whereClause +
                " GROUP BY skup.idcsskupina;";
            final List<Parameter> params = new ArrayList<>(2);
            params.add(Parameters.string(userTypeFinal.name()));
            final RowMapper<Pair<OpaqueId, Integer>> mapper = rs -> Pair.of(new OpaqueId(rs.getInt("groupId")), rs.getInt("usersCount"));
            final List<Pair<OpaqueId, Integer>> query = jdbc.query(sql, mapper, params.toArray(new Parameter[0]));
            final Map<OpaqueId, Integer> result = new HashMap<>();
            for (final Pair<OpaqueId, Integer> rs : query) {
                result.put(rs.getKey(), rs.getValue());
            }
            return result;
        });
    }

    /**
     * Switches every NORMAL user, optionally only in one group and leaving out one login, to
     * AUTOMATIC and returns the number of rows changed.
     */
    @Override
    public int switchNormalUsersToAutomatic(final OpaqueId licenseGroup, final String excludedUser) {
        return switchUserType(NamedUserType.NORMAL, NamedUserType.AUTOMATIC, licenseGroup, excludedUser);
    }

    /**
     * Switches every REST_API user, optionally only in one group and leaving out one login, to
     * REST_API_INACTIVE and returns the number of rows changed.
     */
    @Override
    public int switchApiUserToInactive(final OpaqueId licenseGroup, final String excludedUser) {
        return switchUserType(NamedUserType.REST_API, NamedUserType.REST_API_INACTIVE, licenseGroup, excludedUser);
    }

    /**
     * Rows whose user_type is null do not match "user_type = ?", so they are never switched.
     * Example: NORMAL to AUTOMATIC, group 3, excluded "x" builds "... where user_type = ? and
     * idcsskupina = ? and jmeno <> ?" with ["AUTOMATIC", "NORMAL", 3, "x"].
     */
    private int switchUserType(final NamedUserType fromUserType,
                               final NamedUserType toUserType,
                               final OpaqueId licenseGroup,
                               final String excludedUser) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            String sql = "update csuzivatel set user_type = ? where user_type = ?";
            final List<Parameter> params = new ArrayList<>(4);
            params.add(Parameters.string(toUserType.name()));
            params.add(Parameters.string(fromUserType.name()));
            if (licenseGroup != null) {
                sql += " and idcsskupina = ?";
                params.add(Parameters.integer(licenseGroup.intValue()));
            }
            if (excludedUser != null) {
                sql += " and jmeno <> ?";
                params.add(Parameters.string(excludedUser));
            }
            return jdbc.update(sql, params);
        });
    }

    /**
     * Admins here are users with both manage_all and license_mgmt. Unlike getNamedUsersCount, this
     * count does not filter out blocked users.
     */
    @Override
    public int getNamedAdminsCount(final NamedUserType userType, final OpaqueId licenseGroup) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final List<Parameter> params = new ArrayList<>(2);
            String sql = "select count(*) from csuzivatel u where not u.deleted and not u.system_user and u.manage_all and u.license_mgmt";
            if (licenseGroup != null) {
                sql += " and u.idcsskupina = ?";
                params.add(Parameters.integer(licenseGroup.intValue()));
            }
            if (userType == null || userType == NamedUserType.AUTOMATIC) {
                sql += " and ( u.user_type = ? or u.user_type is null )";
                params.add(Parameters.string(NamedUserType.AUTOMATIC.name()));
            } else {
                sql += " and u.user_type = ?";
                params.add(Parameters.string(userType.name()));
            }
            return jdbc.queryForInt(sql, params.toArray(new Parameter[params.size()]));
        });
    }

    /**
     * Tests connectivity in two steps on unpooled connections. On postgres it runs a simple
     * catalog query and requires the configured user to have rolsuper. On centralServer it checks
     * that the dbversion table can be read, if that table exists. An SQLException with state
     * INVALID_CATALOG_NAME ends the test quietly; any other becomes DatabaseConnectException. The
     * elapsed time is logged in every case.
     */
    @Override
    public void testDirectConnection() throws DatabaseConnectException, InsuficientDbRoleException {
        LOG.debug("testDirectConnection()");
        final long start = System.currentTimeMillis();
        try {
            try (Connection systemConn = serverConnManager.getConnectionWithoutPool("postgres")) {
                systemConn.setAutoCommit(false);
                final JdbcTemplate jdbc = new JdbcTemplate(systemConn);
                jdbc.queryVoid("SELECT count(*) FROM pg_tables");
                String dbUser = serverConnManager.getDbConnConfig().user();
                final Map<String, Boolean> systemDbUserRoles = jdbc.queryForSingle("SELECT rolsuper FROM pg_roles WHERE rolname = ?",
                    getUserRolesMapper(), null, Parameters.string(dbUser));
                if (systemDbUserRoles != null && !systemDbUserRoles.get("rolsuper")) {
                    throw new InsuficientDbRoleException("System database user \"" + dbUser + "\" has insuficient roles: It must be \"Superuser\".");
                }
            }
            try (Connection centralConn = serverConnManager.getConnectionWithoutPool("centralServer")) {
                centralConn.setAutoCommit(false);
                if (isDbSchemaCreated(centralConn)) {
                    checkPermissionToRead(centralConn);
                }
            }
        } catch (SQLException e) {
            if (!PgSqlState.INVALID_CATALOG_NAME.getCode().equalsIgnoreCase(e.getSQLState())) {
                throw new DatabaseConnectException("Failed connection: " + serverConnManager.getDbConnConfig(), e);
            }
            return;
        } finally {
            LOG.info("testDirectConnection(); ending after {} ms", System.currentTimeMillis() - start);
        }
    }

    /**
     * Case-insensitive lookup returning the uuid, stored hash and expiry; an unknown user yields
     * RefreshToken.empty(username).
     */
    @Override
    public RefreshToken fetchRefreshToken(final String username) {
        return centralServerTxManager.getInTransaction(jdbc -> {
            final String sql = "SELECT uuid, refresh_token, refresh_token_valid_to FROM csUzivatel u WHERE lower(u.jmeno) = lower(?)";
            return jdbc.queryForSingle(sql, rs -> new RefreshToken(
                    username,
                    rs.getString("uuid"),
                    null,
                    rs.getString("refresh_token"),
                    rs.getTimestamp("refresh_token_valid_to")
                ), RefreshToken.empty(username),
                Parameters.string(username));
        });
    }


    /**
     * Wraps rolsuper in a map keyed by the column name for the superuser check in
     * testDirectConnection.
     */
    private RowMapper<Map<String, Boolean>> getUserRolesMapper() {
        return rs -> {
            final Map<String, Boolean> map = new HashMap<>();
            map.put("rolsuper", rs.getBoolean("rolsuper"));
            return map;
        };
    }

    private boolean isDatabaseSchemaOld(final Connection connection) {
        return !CentralServerSchemaVersionInfo.getInstance(connection).isLicenseSupported();
    }

    /**
     * Checks for a relation named dbversion to decide whether the schema has been created; a
     * JdbcException is wrapped in WSServerRTException.
     */
    private boolean isDbSchemaCreated(final Connection connection) throws WSServerRTException {
        try {
            final JdbcTemplate jdbc = new JdbcTemplate(connection);
            return jdbc.queryForInt("SELECT 1 FROM pg_class WHERE relname = 'dbversion'") == 1;
        } catch (final JdbcException exc) {
            throw new WSServerRTException("isDbSchemaCreated", exc);
        }
    }

    /**
     * A failure to read the current version is reported as an insufficient role rather than as a
     * connection error.
     */
    private void checkPermissionToRead(final Connection connection) throws InsuficientDbRoleException {
        try {
            SqlSchemaVersionInfo.getCurrentVersion(connection);
        } catch (final SchemaVersionInfoException e) {
            throw new InsuficientDbRoleException(String.format("Table 'dbversion' in '%s' database is not accessible", "centralServer"), e);
        }
    }

    /**
     * These feature checks run on the transaction's own connection and are not cached here, unlike
     * isDeleteFlagSupported.
     */
    private boolean isPasswordResetSupported(final JdbcTemplate jdbc) {
        return CentralServerSchemaVersionInfo.getInstance(jdbc.connection).isPasswordResetSupported();
    }

    private boolean isRefreshTokenSupported(final JdbcTemplate jdbc) {
        return CentralServerSchemaVersionInfo.getInstance(jdbc.connection).isSecureRefreshTokenSupported();
    }

    /**
     * Also decides whether updateLastApiDate writes last_api_date.
     */
    private boolean isLastLoginDateSupported(final JdbcTemplate jdbc) {
        return CentralServerSchemaVersionInfo.getInstance(jdbc.connection).isLastLoginDateSupported();
    }

    /**
     * Stores only the date (current_date), not the time, for a case-insensitive name match; does
     * nothing on schemas without the column.
     */
    @Override
    public void updateLastLoginDate(final String username) {
        centralServerTxManager.doInTransaction(jdbc -> {
            if (isLastLoginDateSupported(jdbc)) {
                final String sql = "UPDATE csuzivatel SET last_login_date = current_date WHERE lower(jmeno) = lower(?)";
                jdbc.update(sql, Parameters.string(username));
            }
        });
    }

    @Override
    public void updateLastApiDate(String username) {
        centralServerTxManager.doInTransaction(jdbc -> {
            if (isLastLoginDateSupported(jdbc)) {
                final String sql = "UPDATE csuzivatel SET last_api_date = current_date WHERE lower(jmeno) = lower(?)";
                jdbc.update(sql, Parameters.string(username));
            }
        });
    }

    /**
     * Picks a NORMAL user of the group who has every listed permission and is not deleted, blocked
     * or a system user, ordered by last_login_date. PostgreSQL sorts nulls first for DESC, so
     * users who never logged in come before the others.
     */
    @Override
    public String getRecentlyActiveAdmin(OpaqueId groupId) {
        return centralServerTxManager.getInTransaction(jdbc -> jdbc.queryForString("select u.jmeno from csuzivatel u where not u.deleted and not u.system_user and not u.blocked " +
                "and u.license_mgmt and u.manage_all and u.create_company and u.delete_company and u.create_user and u.change_password and u.grant_permission " +
                "and u.idcsskupina = ? and u.user_type = ? order by u.last_login_date desc limit 1",
            Parameters.integer(groupId.intValue()), Parameters.string(NamedUserType.NORMAL.name())));
    }

    /**
     * Checks if the JdbcException is caused by a PostgreSQL foreign key constraint violation (SQL State 23503).
     *
     * @param e The JdbcException to check.
     * @return true if the cause is a PSQLException with SQL State 23503 (foreign_key_violation), false otherwise.
     */
    private boolean isConstraintViolation(JdbcException e) {
        if (e.getCause() instanceof PSQLException) {
            PSQLException psqlEx = (PSQLException) e.getCause();
            return "23503".equals(psqlEx.getSQLState());
        }
        return false;
    }

    /**
     * Shared select for AccessInfo rows; it ends with a space so a where clause can be appended
     * directly. SQL_ACCESS_INFO_WHERE binds the company id first and then the user id.
     */
    private static final String SQL_ACCESS_INFO_SELECT =
        "select p.isadmin, p.connectiontype, f.dbnazev, u.jmeno from cspristup p" +
            " inner join csfirma f on p.idcsfirma = f.idcsfirma" +
            " inner join csuzivatel u on p.idcsuzivatel = u.idcsuzivatel ";
    private static final String SQL_ACCESS_INFO_WHERE =
        "where p.idcsfirma = ? and p.idcsuzivatel = ? ";
}
