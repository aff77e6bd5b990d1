package cz.talretro.net.server.database;

import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.jdbc.ConnectionSource;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A temporary database role holding the schema owner role membership,
 * used as the object owner for an active schema migration process.
 */
public class SchemaUpgradeRole {

    private static final Logger LOG = LoggerFactory.getLogger(SchemaUpgradeRole.class);

    /**
     * 16 bytes give 32 hex characters, used for the role name infix and the password.
     */
    private static final int RANDOM_BYTES = 16;

    /** Version 11.0 of the PostgreSQL. */
    private static final int PG_VERSION_PROKIND = 11_0000;

    /**
     * Lists ALTER ... OWNER TO statements moving superuser owned relations of the public schema
     * to the owner role given as the placeholder parameter.
     * See {@link #reassignSuperuserOwnedObjects(Connection, DbConnConfig, String, String)}.
     */
    private static final String REASSIGN_RELATIONS_SQL
            = "select format('ALTER %s %I.%I OWNER TO %I', case c.relkind when 'S' then 'SEQUENCE' when 'v' then 'VIEW' when 'm' then 'MATERIALIZED VIEW' when 'f' then 'FOREIGN TABLE' else 'TABLE' end, n.nspname, c.relname, ?::text) "
            + "from pg_class c join pg_namespace n on n.oid = c.relnamespace join pg_roles o on o.oid = c.relowner where n.nspname = 'public' "
            + "and o.rolsuper and c.relkind in ('r', 'p', 'S', 'v', 'm', 'f') "
            // Skip sequences automatically owned by serial columns.
            + "and not (c.relkind = 'S' and exists (select 1 from pg_depend d where d.classid = 'pg_class'::regclass and d.objid = c.oid and d.deptype in ('a', 'i')))"
            // Ownership of objects belonging to an installed extension cannot be altered.
            + notExtensionMember("pg_class", "c.oid");

    /** For PostgreSQL version compatibility. */
    private static final String ROUTINE_KIND_MARK = ":routineKind";

    /**
     * Lists ALTER ... OWNER TO statements moving superuser owned routines of the public schema
     * to the owner role given as the placeholder parameter.
     * See {@link #reassignSuperuserOwnedObjects(Connection, DbConnConfig, String, String)}.
     */
    private static final String REASSIGN_ROUTINES_SQL
            = "select format('ALTER %s %I.%I(%s) OWNER TO %I', " + ROUTINE_KIND_MARK + ", n.nspname, p.proname, oidvectortypes(p.proargtypes), ?::text) "
            + "from pg_proc p join pg_namespace n on n.oid = p.pronamespace join pg_roles o on o.oid = p.proowner "
            + "join pg_language l on l.oid = p.prolang where n.nspname = 'public' "
            + "and o.rolsuper and l.lanname not in ('internal', 'c')"
            // Ownership of objects belonging to an installed extension cannot be altered.
            + notExtensionMember("pg_proc", "p.oid");

    private final DbConnConfig dbConnConfig;
    private final String dbNazev;
    private final String roleName;
    private final String password;

    public SchemaUpgradeRole(DbConnConfig dbConnConfig, String dbNazev) {
        this.dbConnConfig = dbConnConfig;
        this.dbNazev = dbNazev;
        // A random infix per instance, so concurrent upgrades get distinct role names.
        this.roleName = dbConnConfig.nameMangling().createUpgradeRoleName(randomHex());
        // Generated here and held only by this instance. The warning in dropQuietly relies on no
        // one else knowing it.
        this.password = randomHex();
    }

    public String getRoleName() {
        return roleName;
    }

    /**
     * Privileged phase: grants the schema owner role all privileges on the public schema,
     * reassigns superuser owned objects to it and creates the temporary role as its member.
     *
     * @param adminConnection An administration connection allowed to create roles.
     * @throws SQLException When the temporary role and its grants cannot be established.
     */
    public void prepare(Connection adminConnection) throws SQLException {
        LOG.debug("prepare(dbNazev={}, roleName={})", dbNazev, roleName);
        // The caller's auto-commit mode is restored in finally, whatever happens.
        final boolean autoCommit = adminConnection.getAutoCommit();
        // Ownership migration and role creation share one transaction: either all grants,
        // reassignments and the role exist, or none do.
        adminConnection.setAutoCommit(false);
        boolean committed = false;
        try {
            final WSDatabaseUtil dbUtil = new WSDatabaseUtil(adminConnection, dbConnConfig);
            migrateOwnership(adminConnection, dbConnConfig, dbNazev);
            createUpgradeRole(dbUtil, dbUtil.getSchemaOwnerRole());
            adminConnection.commit();
            committed = true;
        } finally {
            // Any exception, runtime ones included, rolls back before auto-commit is restored.
            if (!committed) {
                adminConnection.rollback();
            }

            adminConnection.setAutoCommit(autoCommit);
        }
    }

    /**
     * Opens a new unpooled connection logged in as the temporary role,
     * with auto-commit off and the search path set to the public schema.
     * @return A new connection.
     * @throws SQLException When the DB connection cannot be established.
     */
    public Connection openConnection() throws SQLException {
        // Unpooled, so a login as the temporary role never enters the shared pool.
        Connection connection = DatabaseManagerFactory.instance().getServerConnManager().
                getConnectionWithoutPool(dbConnConfig, dbNazev, roleName, password);
        // If setup fails the connection is closed, so the caller gets either a ready connection or
        // an exception with nothing left open.
        boolean ok = false;
        try {
            connection.setAutoCommit(false);
            try (Statement stmt = connection.createStatement()) {
                // Unqualified names resolve in public, where the migrated objects live.
                stmt.execute("SET search_path TO public");
            }
            ok = true;
            return connection;
        } finally {
            if (!ok) {
                connection.close();
            }
        }
    }

    /**
     * Reassigns any remaining ownership of the temporary role to the schema owner role,
     * then drops the temporary role itself. A failure to drop is logged, not rethrown.
     *
     * @param adminSource A privileged connection source able to drop the role.
     */
    public void dropQuietly(ConnectionSource adminSource) {
        try (Connection adminConnection = adminSource.createConnection()) {
            final boolean autoCommit = adminConnection.getAutoCommit();
            adminConnection.setAutoCommit(false);
            try {
                final WSDatabaseUtil dbUtil = new WSDatabaseUtil(adminConnection, dbConnConfig);
                // The role is already gone, so there is nothing to reassign or drop.
                if (!dbUtil.existsRole(roleName)) {
                    return;
                }

                // Objects the temporary role created are handed to the schema owner first, because
                // PostgreSQL refuses to drop a role that still owns objects.
                dbUtil.executeWrappedQuery("REASSIGN OWNED BY ? TO ?", roleName, dbUtil.getSchemaOwnerRole());
                dbUtil.dropRoleIfExists(roleName);
                adminConnection.commit();
            } finally {
                adminConnection.setAutoCommit(autoCommit);
            }
        } catch (SQLException | RuntimeException exc) {
            LOG.warn("Upgrade role '{}' could not be dropped. Its password is known to nobody, "
                    + "but the role should be removed manually.", roleName, exc);
        }
    }

    /**
     * Ensures the schema owner role, grants it and the company role all privileges
     * on the public schema and moves superuser owned objects of the public schema
     * to the schema owner role.
     *
     * @param adminConnection An administration connection allowed to reassign ownership.
     * @throws SQLException When any of the ownership reassigning statements fail.
     */
    public static void migrateOwnership(Connection adminConnection, DbConnConfig dbConnConfig, String dbNazev) throws SQLException {
        final WSDatabaseUtil dbUtil = new WSDatabaseUtil(adminConnection, dbConnConfig);
        // The schema owner role must exist before it is granted anything or receives ownership.
        dbUtil.ensureSchemaOwnerRole(dbNazev);
        final String ownerRole = dbUtil.getSchemaOwnerRole();
        dbUtil.executeWrappedQuery("GRANT ALL ON SCHEMA public TO ?", ownerRole);
        dbUtil.executeWrappedQuery("GRANT ALL ON SCHEMA public TO ?", dbUtil.getCompanyRole(dbNazev));

        // Runs after the grants, inside the caller's transaction when auto-commit is off.
        reassignSuperuserOwnedObjects(adminConnection, dbConnConfig, dbNazev, ownerRole);
    }

    /**
     * Must run after migrateOwnership, which ensures that ownerRole exists.
     */
    private void createUpgradeRole(WSDatabaseUtil dbUtil, String ownerRole) throws SQLException {
        // The role is made a member of the schema owner role.
        dbUtil.executeWrappedQuery(
                "CREATE ROLE ? LOGIN NOSUPERUSER NOCREATEDB NOCREATEROLE NOREPLICATION INHERIT PASSWORD '" + password + "'", roleName);
        // With INHERIT, the membership gives the temporary role the owner role's privileges on the
        // public schema objects.
        dbUtil.executeWrappedQuery("GRANT ? TO ?", ownerRole, roleName);
        LOG.info("Upgrade role '{}' created as a member of '{}'.", roleName, ownerRole);
    }

    /** Moves ownership of superuser owned relations and routines of the public schema to the owner role. */
    private static void reassignSuperuserOwnedObjects(Connection adminConnection, DbConnConfig dbConnConfig,
            String dbNazev, String ownerRole) throws SQLException {
        int serverVersion = new WSDatabaseUtil(adminConnection, dbConnConfig).dbServerVersionNum();
        // PostgreSQL 11 replaced pg_proc.proisagg with prokind, which also marks procedures. For
        // example, 11.5 reports 110005, which is at least 110000, so prokind is used.
        final String routineKind = serverVersion >= PG_VERSION_PROKIND
                ? "case p.prokind when 'a' then 'AGGREGATE' when 'p' then 'PROCEDURE' else 'FUNCTION' end"
                : "case when p.proisagg then 'AGGREGATE' else 'FUNCTION' end";

        final List<String> statements = new ArrayList<>();
        // All statements are collected before any is executed, so the ALTERs never change catalog
        // rows still being read.
        statements.addAll(listStatements(adminConnection, REASSIGN_RELATIONS_SQL, ownerRole));
        statements.addAll(listStatements(adminConnection, REASSIGN_ROUTINES_SQL.replace(ROUTINE_KIND_MARK, routineKind), ownerRole));
        // Nothing is owned by a superuser, so there is nothing to execute or report.
        if (statements.isEmpty()) {
            LOG.debug("No superuser owned object found in the database of the company '{}'.", dbNazev);
            return;
        }

        try (Statement stmt = adminConnection.createStatement()) {
            // Relations go before routines. Any failure propagates, and in prepare all of them
            // roll back.
            for (String statement : statements) {
                LOG.debug("Reassigning ownership: {}", statement);
                stmt.execute(statement);
            }
        }
        LOG.info("Ownership of {} superuser owned object(s) in the company '{}' moved to the role '{}'.",
                statements.size(), dbNazev, ownerRole);
    }

    private static List<String> listStatements(Connection connection, String sql, String ownerRole) throws SQLException {
        final List<String> statements = new ArrayList<>();
        try (PreparedStatement stmt = connection.prepareStatement(sql)) {
            // Each listing query has exactly one placeholder: the owner role name inside format().
            stmt.setString(1, ownerRole);
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    statements.add(rs.getString(1));
                }
            }
        }
        return statements;
    }

    /**
     * Excludes objects belonging to an installed extension, whose ownership
     * cannot be reassigned by a plain ALTER ... OWNER TO statement.
     */
    private static String notExtensionMember(String catalog, String oidColumn) {
        // catalog and oidColumn are spliced in unquoted, so only constant identifiers from this
        // class may be passed.
        return " and not exists (select 1 from pg_depend d where d.classid = '" + catalog + "'::regclass"
                + " and d.objid = " + oidColumn + " and d.deptype = 'e')";
    }

    private static String randomHex() {
        byte[] bytes = new byte[RANDOM_BYTES];
        // SecureRandom, because the output also serves as the role password.
        new SecureRandom().nextBytes(bytes);
        // Two lower-case hex characters per byte, e.g. 16 bytes give 32 characters.
        return new String(Hex.encodeHex(bytes));
    }
}
