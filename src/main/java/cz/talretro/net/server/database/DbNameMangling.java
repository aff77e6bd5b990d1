package cz.talretro.net.server.database;

/**
 * Stateless functions mangling and unmangling the given database names and company role names.
 */
public interface DbNameMangling {

    /**
     * Matches PostgreSQL's default identifier limit of 63 bytes. The server truncates longer
     * names.
     */
    int MAX_DB_OBJECT_NAME_LENGTH = 63;

    /**
     * Default rules: database names are only length-limited, role names are normalized and hashed
     * when too long, and URLs and SQL pass through unchanged.
     */
    DbNameMangling DEFAULT_MANGLING = new AbstractDbNameMangling() {

        @Override
        public String mangleDbName(String dbName) {
            return limitDbObjectNameLength(dbName);
        }

        @Override
        public String mangleRoleName(String roleName) {
            // Normalization runs first, so the length limit is checked against the normalized
            // name, not the raw one.
            return hashRoleNameIfTooLong(normalizeRoleName(roleName), getAvailableObjectNameLength());
        }

        @Override
        public String mangleConnectionUrl(String jdbcUrl) {
            return jdbcUrl;
        }

        @Override
        public String unmangle(String sql) {
            return sql;
        }

        @Override
        public int getAvailableObjectNameLength() {
            return MAX_DB_OBJECT_NAME_LENGTH;
        }
    };

    /**
     * Given a human-readable DB name (e.g. a company name) returns limits the name
     * length. May contain DB-specific code.
     *
     * @param dbName A human-readable DB name.
     * @return Appropriate DB name.
     */
    String mangleDbName(String dbName);

    /**
     * Turns a role name into the identifier used in the database. The default keeps it within
     * getAvailableObjectNameLength().
     */
    String mangleRoleName(String roleName);

    /**
     * Transforms company name into the corresponding DB role name
     * (e.g. lower-cased in PostgreSQL). This must be /injective/, i.e., every two different
     * company names must map to different role names. This is used only in the
     * multitenant mode. In the single-tenant (tenant-per-server) configuration, the
     * role has the same name as the company (hence the same name as the DB).
     *
     * @param dbName A human-readable name of the company (the name of the tenant).
     * @return Appropriate DB role name (in short-form, without schema prefix).
     */
    String createCompanyRoleName(String dbName);

    /**
     * Tries to invert the function {@code companyName -> roleName}.
     * This can be used to invert also a substring because this
     * function is supposed to use only ASCII characters.
     *
     * @param dbRoleName DB role name (in short form, without schema prefix).
     * @return The full mangled company name (beware - it might
     *         be contaminated by a random string).
     */
    String unmangle(String dbRoleName);

    /**
     * Creates a name of the schema owner role specific for the migration process.
     *
     * @return A new automatically generated unique role name.
     */
    String createSchemaOwnerRoleName();

    /**
     * Creates a name of the random (to be used once only) resources owner role.
     *
     * @param suffix A case-specific infix (like "schema" or "upgrade").
     * @return A new automatically generated unique role name.
     */
    String createUpgradeRoleName(String suffix);

    /**
     * Rewrites a JDBC URL for this mangling. The default returns it unchanged.
     */
    String mangleConnectionUrl(String jdbcUrl);

    /**
     * Composes a new DB name based on the given (legacy) db name and a new suffix.
     * The shortened db name is left untouched which prevents producing names like "name-importBis-importBis-importBis".
     * Also: prevents using suffixes in the shortened form ("name-tmp-impor"), which would disturb dbNameEndsWithSuffix.
     *
     * @param oldDbName A legacy DB name.
     * @param suffix A new suffix to be used in the name.
     *
     * @return The new DB name.
     */
    String dbNameWithSuffix(String oldDbName, String suffix);

    /**
     * Longest identifier a mangled name may use. The default returns MAX_DB_OBJECT_NAME_LENGTH.
     */
    int getAvailableObjectNameLength();

    String mangleUnmangleDbName(String s);

}
