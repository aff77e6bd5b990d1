/*
 * Renames the databases and roles on one PostgreSQL server to the names produced by the connection
 * config's name mangling. go() sets the current instance id and opens a single unpooled
 * connection. Inside one transaction it walks the databases listed by the central server database
 * and keeps those whose pool resolves to the target pool. For each kept database it renames the
 * database and its companion "<name>role" role, then renames the role of every user. Each rename
 * first checks pg_database or pg_roles and is skipped when the mangled name already exists.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.cloud.CompanyPoolsInfo;
import cz.talretro.net.server.services.cloud.InstanceInfo;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.jdbc.JdbcException;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class DatabasesAndRolesRenamer {
    private static final Logger LOG = LoggerFactory.getLogger(DatabasesAndRolesRenamer.class);

    private final String targetDbPool;
    private final String instanceId;
    private final DbConnConfig dbConnConfig;
    private final CentralServerDatabase centralServerDatabase;
    private final InstanceRegistry instanceRegistry;
    private final CompanyPools companyPools;
    private final ServerDbConnManager connManager;
    private final String targetDescription;

    public DatabasesAndRolesRenamer(String dbServerPoolId, String instanceId, DbConnConfig dbConnConfig) {
        this.targetDbPool = dbServerPoolId;
        this.instanceId = instanceId;
        this.dbConnConfig = dbConnConfig;
        this.centralServerDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
        this.instanceRegistry = Cloud.instanceRegistry();
        this.companyPools = Cloud.companyPools();
        this.connManager = DatabaseManagerFactory.instance().getServerConnManager();
        // Quoted "host:port" text, used in every log line and in the failure message.
        this.targetDescription = "'" + dbConnConfig.host() + ":" + dbConnConfig.port() + "'";
    }

    public void go() throws WSBusinessException {
        try {
            // Set for the whole run and removed in the finally block on every path, including
            // failure.
            CurrentInstanceCompanyKeys.setInstanceId(instanceId);
            LOG.info("Connecting to DB at {}", targetDescription);
            // The connection goes to the "postgres" database rather than a company database,
            // because PostgreSQL refuses to rename the database a session is connected to.
            TxManager.onetime(() -> connManager.getConnectionWithoutPool(dbConnConfig, "postgres"))
                    .doInTransaction(jdbc -> {
                        InstanceInfo instance = instanceRegistry.get(instanceId);
                        String instanceDbPool = instance.getDbServerPool();
                        List<DatabaseInfo> dbs = centralServerDatabase.findDatabaseInfos(false, null, null, null);
                        for (DatabaseInfo db : dbs) {
                            // A database is kept when its company pool entry names a pool equal to
                            // the target, or when that entry is missing or has no pool and the
                            // instance's own pool equals the target. For example, with target "A",
                            // instance pool "A" and no company pool, the database is renamed; with
                            // company pool "B", it is skipped.
                            CompanyPoolsInfo companyPoolsInfo = companyPools.getByInstanceAndCompany(instanceId, db.getDbNazev());
                            // skip databases that don't live in the target pool
                            if (((companyPoolsInfo != null && companyPoolsInfo.getDbServerPool() != null) ||
                                    !targetDbPool.equals(instanceDbPool)) &&
                                    (companyPoolsInfo == null || !targetDbPool.equals(companyPoolsInfo.getDbServerPool()))) {
                                continue;
                            }
                            renameDatabaseIfNeeded(db.getDbNazev(), jdbc);
                        }
                        // User roles are handled after all databases; roles that don't exist are
                        // skipped inside renameRoleIfNeeded.
                        List<UserInfo> users = centralServerDatabase.findUserInfosInternal();
                        for (UserInfo user : users) {
                            renameRoleIfNeeded(user.getUsername(), jdbc);
                        }
            });
        } catch (Exception e) {
            // The caller answers the failure; a rerun only renames what is left.
            LOG.error("Failed renaming DBs/roles", e);
            // Also wraps the JdbcException from executeDDL, so callers only see
            // WSBusinessException.
            throw new WSBusinessException("Failed renaming DBs/roles at " + targetDescription + ": " + e.getMessage(), e);
        } finally {
            CurrentInstanceCompanyKeys.removeInstanceId();
        }
    }

    private void renameDatabaseIfNeeded(String db, JdbcTemplate jdbc) {
        String mangledDb = dbConnConfig.nameMangling().mangleDbName(db);
        // True when a database already carries the mangled name, either from an earlier run or
        // because mangling left the name unchanged; no DDL is issued then.
        boolean alreadyRenamed = jdbc.queryForBoolean("select count(*) > 0 from pg_database where datname = ?",
                new Parameter[]{Parameters.string(mangledDb)});
        if (!alreadyRenamed) {
            LOG.info("Renaming DB '{}' to '{}' at {}", db, mangledDb, targetDescription);
            // Identifiers can't be bound as parameters in DDL, so both names are wrapped and
            // concatenated into the statement.
            executeDDL(jdbc.connection, "alter database " + WSDatabaseUtil.getWrappedString(db) +
                    " rename to " + WSDatabaseUtil.getWrappedString(mangledDb));
        }
        // The companion role, for example "acme" gives "acmerole", is processed even when the
        // database was already renamed, so a run that stopped between the two steps completes the
        // role later.
        renameRoleIfNeeded(db + "role", jdbc);
    }

    private void renameRoleIfNeeded(String role, JdbcTemplate jdbc) {
        boolean exists = jdbc.queryForBoolean("select count(*) > 0 from pg_roles where rolname = ?",
                new Parameter[]{Parameters.string(role)});
        // A missing original role covers both a role that never existed and one already renamed,
        // so nothing more is done in either case.
        if (!exists) {
            return;
        }

        String mangledRole = dbConnConfig.nameMangling().mangleRoleName(role);
        boolean alreadyRenamed = jdbc.queryForBoolean("select count(*) > 0 from pg_roles where rolname = ?",
                new Parameter[]{Parameters.string(mangledRole)});
        if (!alreadyRenamed) {
            LOG.info("Renaming role '{}' to '{}' at {}", role, mangledRole, targetDescription);
            executeDDL(jdbc.connection, "alter role " + WSDatabaseUtil.getWrappedString(role) +
                    " rename to " + WSDatabaseUtil.getWrappedString(mangledRole));
        }
    }

    /**
     * Runs on the template's own connection, so the DDL belongs to the surrounding transaction;
     * SQLException is rethrown unchecked together with the SQL text.
     */
    private void executeDDL(Connection connection, String sql) {
        try (Statement stmt = connection.createStatement()) {
            stmt.executeUpdate(sql);
        } catch (SQLException e) {
            throw new JdbcException("Failed to update", sql, e);
        }
    }
}
