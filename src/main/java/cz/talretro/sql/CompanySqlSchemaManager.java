package cz.talretro.sql;

import cz.talretro.sql.v.CompanySchemaVersionInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates and upgrades the server's part of a company database schema from the script resources
 * company/create.sql (newest version), company/upgrade/N.sql (from version N-1 to N) and the
 * optional checks company/test/N.sql, and manages the owners and permissions of its objects and
 * large objects. Each create or upgrade script records its version in dbversion. The work runs
 * in the caller's transaction on the given connection; the caller commits.
 */
public class CompanySqlSchemaManager {

	private static final Logger LOG = LoggerFactory.getLogger(CompanySqlSchemaManager.class);

	private static final String CREATE_SCRIPT = "company/create.sql";
	private static final String UPGRADE_SCRIPT = "company/upgrade/%d.sql";
	private static final String TEST_SCRIPT = "company/test/%d.sql";
	private static final String RESTORE_OWNERS_SCRIPT = "company/restore-owners.sql";
	private static final String LOB_PERMISSIONS_SCRIPT = "include/lob-permissions.sql";
	/** Created by LOB_PERMISSIONS_SCRIPT. */
	private static final String FIX_LOB_PERMISSIONS_FUNCTION = "public.fix_lob_permissions()";

	private final Connection connection;
	private final SqlReplacementSet replacements;
	private final SqlReplacementSet includeReplacements;

	public CompanySqlSchemaManager(Connection connection, SqlReplacementSet replacements,
			SqlReplacementSet includeReplacements) {
		this.connection = connection;
		this.replacements = replacements;
		this.includeReplacements = includeReplacements;
	}

	/**
	 * The version the company schema scripts of this server lead to.
	 */
	public static int getDbVersion() {
		return CompanySchemaVersionInfo.DB_FIRMA_VERSION;
	}

	/**
	 * Creates the schema in a new company database. The arguments reach the script as the
	 * variables %stat%, %typOrganizace%, %ucto% (literals) and %restApi% (boolean).
	 */
	public void create(String stat, String typOrganizace, String ucto, boolean restApi) throws SqlSchemaUpdateException {
		SqlReplacementSet variables = replacements.with(null);
		variables.put("stat", SqlReplacementSet.literal(stat));
		variables.put("typOrganizace", SqlReplacementSet.literal(typOrganizace));
		variables.put("ucto", SqlReplacementSet.literal(ucto));
		variables.put("restApi", Boolean.toString(restApi));
		try {
			SqlScripts.lockSchema(connection, "company schema");
			SqlScripts.run(connection, CREATE_SCRIPT, includeReplacements, variables);
			checkVersion(getDbVersion(), CREATE_SCRIPT);
			LOG.info("Company schema created at version {}.", getDbVersion());
		} catch (SqlScriptException | SQLException e) {
			throw new SqlSchemaUpdateException("Creation of the company schema failed.", e);
		}
	}

	/**
	 * Upgrades the schema to the newest version. upgradeCallback gets the version (an Integer)
	 * after each applied script. Afterwards the checks of the applied versions run; a failed check
	 * is undone and passed to testErrCallback and does not fail the upgrade.
	 */
	public void update(boolean restApi, Consumer<Object> upgradeCallback, Consumer<SqlScriptException> testErrCallback)
			throws SqlSchemaUpdateException {
		SqlReplacementSet variables = replacements.with(null);
		variables.put("restApi", Boolean.toString(restApi));
		try {
			SqlScripts.lockSchema(connection, "company schema");
		} catch (SQLException e) {
			throw new SqlSchemaUpdateException("Company schema could not be locked.", e);
		}
		final int current = CompanySchemaVersionInfo.getInstance(connection).getCurrentVersion();
		if (current == 0) {
			throw new SqlSchemaUpdateException("The company database has no schema version.", null);
		}
		if (current > getDbVersion()) {
			throw new SqlSchemaUpdateException("The company schema has version " + current
					+ ", newer than version " + getDbVersion() + " of this server.", null);
		}
		List<Integer> applied = new ArrayList<>();
		for (int version = current + 1; version <= getDbVersion(); version++) {
			String script = String.format(UPGRADE_SCRIPT, version);
			try {
				SqlScripts.run(connection, script, includeReplacements, variables);
				checkVersion(version, script);
			} catch (SqlScriptException e) {
				throw new SqlSchemaUpdateException("Upgrade of the company schema to version " + version + " failed.", e);
			}
			LOG.info("Company schema upgraded to version {}.", version);
			applied.add(version);
			if (upgradeCallback != null) {
				upgradeCallback.accept(Integer.valueOf(version));
			}
		}
		for (Integer version : applied) {
			String test = String.format(TEST_SCRIPT, version);
			if (SqlScripts.exists(test)) {
				runTest(test, variables, testErrCallback);
			}
		}
	}

	/**
	 * Creates the empty type public.locale_xx that marks the locale of the database, e.g.
	 * locale_cz for "CZ".
	 */
	public void addLocaleType(String localeCode) throws SqlSchemaUpdateException {
		if (localeCode == null || !localeCode.matches("[A-Za-z]{2}")) {
			throw new SqlSchemaUpdateException("Invalid locale code: " + localeCode, null);
		}
		String typeName = "locale_" + localeCode.toLowerCase(Locale.ROOT);
		try {
			if (!exists("select 1 from pg_type t join pg_namespace n on n.oid = t.typnamespace where n.nspname = 'public' and t.typname = ?", typeName)) {
				try (Statement st = connection.createStatement()) {
					st.execute("CREATE TYPE public." + typeName);
				}
			}
		} catch (SQLException e) {
			throw new SqlSchemaUpdateException("Locale type " + typeName + " could not be created.", e);
		}
	}

	/**
	 * After a restore: hands the objects of the public schema owned by the company role to the
	 * schema owner role and grants them to the company role.
	 */
	public void restoreOwners() throws SqlScriptException {
		SqlScripts.run(connection, RESTORE_OWNERS_SCRIPT, includeReplacements, replacements);
	}

	/**
	 * Creates or replaces the function public.fix_lob_permissions(), which grants the company role
	 * read and write access to the large objects.
	 */
	public void setupLobPermissionManagement() throws SqlScriptException {
		SqlScripts.run(connection, LOB_PERMISSIONS_SCRIPT, includeReplacements, replacements);
	}

	/**
	 * Runs public.fix_lob_permissions() when the database has it.
	 */
	public void fixLobPermissionIfSupported() throws FixLobsOwnerException {
		try {
			if (!exists("select 1 where to_regprocedure(?) is not null", FIX_LOB_PERMISSIONS_FUNCTION)) {
				LOG.debug("The database has no {}", FIX_LOB_PERMISSIONS_FUNCTION);
				return;
			}
			try (Statement st = connection.createStatement();
					ResultSet rs = st.executeQuery("select " + FIX_LOB_PERMISSIONS_FUNCTION)) {
				if (rs.next()) {
					LOG.debug("Permissions of {} large object(s) fixed.", rs.getInt(1));
				}
			}
		} catch (SQLException e) {
			throw new FixLobsOwnerException("Permissions of the large objects could not be fixed.", e);
		}
	}

	/**
	 * Makes the schema owner role the owner of every large object, then sets up the permission
	 * function and runs it. Needs a connection allowed to change owners (superuser).
	 */
	public void fixLobOwnersAndSetupLobPermissionManagement() throws SqlScriptException, FixLobsOwnerException {
		fixLobOwners();
		setupLobPermissionManagement();
		fixLobPermissionIfSupported();
	}

	private void fixLobOwners() throws FixLobsOwnerException {
		// the quoted identifier, e.g. "flexi_schema_owner"
		String ownerRole = replacements.apply("%ownerRole%");
		try {
			List<Long> lobs = new ArrayList<>();
			try (PreparedStatement st = connection.prepareStatement(
					"select m.oid from pg_largeobject_metadata m where m.lomowner <> ?::regrole")) {
				st.setString(1, ownerRole);
				try (ResultSet rs = st.executeQuery()) {
					while (rs.next()) {
						lobs.add(rs.getLong(1));
					}
				}
			}
			try (Statement st = connection.createStatement()) {
				for (Long lob : lobs) {
					st.execute("ALTER LARGE OBJECT " + lob + " OWNER TO " + ownerRole);
				}
			}
			if (!lobs.isEmpty()) {
				LOG.info("Owner of {} large object(s) changed to {}.", lobs.size(), ownerRole);
			}
		} catch (SQLException e) {
			throw new FixLobsOwnerException("Owners of the large objects could not be fixed.", e);
		}
	}

	private void runTest(String test, SqlReplacementSet variables, Consumer<SqlScriptException> testErrCallback)
			throws SqlSchemaUpdateException {
		Savepoint savepoint = null;
		try {
			savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
			SqlScripts.run(connection, test, includeReplacements, variables);
			if (savepoint != null) {
				connection.releaseSavepoint(savepoint);
			}
		} catch (SqlScriptException e) {
			LOG.warn("Schema check {} failed.", test, e);
			try {
				if (savepoint != null) {
					connection.rollback(savepoint);
				}
			} catch (SQLException rollbackFailure) {
				throw new SqlSchemaUpdateException("Failed schema check " + test + " could not be undone.", rollbackFailure);
			}
			if (testErrCallback != null) {
				testErrCallback.accept(e);
			}
		} catch (SQLException e) {
			throw new SqlSchemaUpdateException("Schema check " + test + " could not be started.", e);
		}
	}

	private boolean exists(String sql, String parameter) throws SQLException {
		try (PreparedStatement st = connection.prepareStatement(sql)) {
			st.setString(1, parameter);
			try (ResultSet rs = st.executeQuery()) {
				return rs.next();
			}
		}
	}

	private void checkVersion(int expected, String script) throws SqlScriptException {
		int actual = CompanySchemaVersionInfo.getInstance(connection).getCurrentVersion();
		if (actual != expected) {
			throw new SqlScriptException(script, "left schema version " + actual + " instead of " + expected, null);
		}
	}
}
