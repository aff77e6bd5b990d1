/*
 * Reads from PostgreSQL catalogs who owns a database and which roles are members of its company
 * role, along with their stored password values, and returns them as a DatabasePerms. Names pass
 * through the DbNameMangling from the connection config. The owner lookup mangles the database
 * name, and the mangled flag decides whether owner and role names come back as stored or
 * unmangled.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.DbNameMangling;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.util.jdbc.RowMapper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

final class DatabaseMoverPermsHelper {
    private final JdbcTemplate jdbc;
    private final DbNameMangling dbNameMangling;


    public DatabaseMoverPermsHelper(JdbcTemplate jdbc, DbConnConfig dbConnConfig) {
        this.jdbc = jdbc;
        this.dbNameMangling = dbConnConfig.nameMangling();
    }


    DbNameMangling nameMangling() {
        return dbNameMangling;
    }

    /**
     * The database name is passed in unmangled. With mangled false, owner and role names are
     * unmangled before being returned.
     */
    public DatabasePerms databaseAcls(String databaseName, boolean mangled) {
        // 1) find DB owner
        String owner = jdbc.queryForString(
                "select usename from pg_user where usesysid = (select datdba from pg_database where datname = ?)",
                new Parameter[]{Parameters.string(dbNameMangling.mangleDbName(databaseName))}
        );

        // 2) find roles and no-login roles with access to this database
        RowMapper<DbRole> rowMapper = mangled ? DB_ROLE_ROW_MAPPER : dbRoleRowMapperUnmangled;
        owner = mangled ? owner : dbNameMangling.unmangle(owner);
        // Role membership is looked up by the company role derived from the database name, not by
        // the database itself; the parameter is reused to hold that role name.
        databaseName = dbNameMangling.createCompanyRoleName(databaseName);
        // Reading rolpassword from pg_authid needs superuser rights in PostgreSQL.
        List<DbRole> roles = jdbc.<DbRole>query(
                "select a.rolname, a.rolpassword from pg_authid a join pg_auth_members m on (a.oid = m.member) where m.roleid = (select oid from pg_roles where rolname = ?)",
                rowMapper,
                new Parameter[]{Parameters.string(databaseName)}
        );
        return new DatabasePerms(owner, roles);
    }

    /**
     * Maps each row to the role name and password value exactly as the catalog stores them.
     */
    private static final RowMapper<DbRole> DB_ROLE_ROW_MAPPER = new RowMapper<DbRole>() {
        @Override
        public DbRole mapRow(ResultSet rs) throws SQLException {
            return new DbRole(
                    rs.getString("rolname"),
                    rs.getString("rolpassword")
            );
        }
    };

    /**
     * An instance field because it calls nameMangling(). That call happens per row, after the
     * constructor has set dbNameMangling, even though this initializer runs before the constructor
     * body.
     */
    private final RowMapper<DbRole> dbRoleRowMapperUnmangled = new RowMapper<DbRole>() {
        @Override
        public DbRole mapRow(ResultSet rs) throws SQLException {
            final DbRole role = DB_ROLE_ROW_MAPPER.mapRow(rs);

            return new DbRole(nameMangling().unmangle(role.name()), role.password());
        }
    };

    public static final class DbRole {
        private final String name;
        private final String password;

        public DbRole(String name, String password) {
            this.name = name;
            this.password = password;
        }

        public String name() {
            return name;
        }

        public String password() {
            return password;
        }

        @Override
        public String toString() {
            // Prints only the name, leaving the password out of the text.
            return new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE).append("name", name).build();
        }
    }

    public static final class DatabasePerms {
        private final String owner;
        private final List<DbRole> rolesWithAccess;

        /**
         * Keeps the given list itself, not a copy.
         */
        DatabasePerms(String owner, List<DbRole> rolesWithAccess) {
            this.owner = owner;
            this.rolesWithAccess = rolesWithAccess;
        }

        public String owner() {
            return owner;
        }

        public List<DbRole> rolesWithAccess() {
            return rolesWithAccess;
        }
    }
}
