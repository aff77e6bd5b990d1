package cz.talretro.util;

import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.DbNameMangling;
import cz.talretro.service.WSServerRTException;
import cz.talretro.sql.jdbc.PgDbServer;
import cz.talretro.sql.jdbc.PgSqlState;
import cz.talretro.sql.jdbc.PgStatActivity;
import cz.talretro.util.jdbc.JdbcException;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;
import cz.talretro.vo.UserAction;
import cz.talretro.vo.UserInfo;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * Obsluha databazi.
 * 
 */
public final class WSDatabaseUtil {

	private static final Logger LOG = LoggerFactory.getLogger(WSDatabaseUtil.class);

	private final Connection connection;

	private final DbNameMangling dbNameMangling;

	public WSDatabaseUtil(Connection connection) {
		// Needs DatabaseManagerFactory to be initialized already, otherwise getDbManager throws
		// IllegalStateException.
		this(connection, getDbManager().getDbConnConfig().nameMangling());
	}

	public WSDatabaseUtil(final Connection connection, DbConnConfig dbConnConfig) {
		this(connection, dbConnConfig.nameMangling());
	}
	
	public WSDatabaseUtil(final Connection connection, DbNameMangling dbNameMangling) {
		this.connection = connection;
		this.dbNameMangling = dbNameMangling;
	}
	
	private static DatabaseManager getDbManager() {
		DatabaseManager dbManager = DatabaseManagerFactory.instance();
		if (dbManager == null) throw new IllegalStateException("Database manager does not exist yet!");
		return dbManager;
	}
	
	protected Connection getConnection() {
		return connection;
	}

	public void rollback() throws SQLException {
		connection.rollback();
	}

	public void executeQuery(final String sql) throws SQLException {
		PreparedStatement pstmt = connection.prepareStatement(sql);
		
		try {
			pstmt.execute();
		} finally {
			pstmt.close();
		}
	}

	public void executeWrappedQuery(String sql, final String... params) throws SQLException {
		int from = 0;
		for(String param : params) {
			// Identifiers cannot be bound as JDBC parameters, so each "?" is replaced in turn,
			// left to right, by the next param quoted as an identifier. Each search starts after
			// the previous substitution, so "?", "$" and "\" in a name stay literal. For example,
			// "GRANT ? TO ?" with "a" and "b" becomes GRANT "a" TO "b".
			int pos = sql.indexOf('?', from);
			if (pos < 0) break;
			String wrapped = getWrappedString(param);
			sql = sql.substring(0, pos) + wrapped + sql.substring(pos + 1);
			from = pos + wrapped.length();
		}

		PreparedStatement pstmt = connection.prepareStatement(sql);

		try {
			pstmt.execute();
		} finally {
			pstmt.close();
		}
	}

	public void executeUpdate(final String sql, final String... params) throws SQLException {
		PreparedStatement pstmt = connection.prepareStatement(sql);
		
		try {
			for(int i = 0; i < params.length; i++) {
				// Every value is bound as a string at 1-based positions, in order.
				pstmt.setString((i+1), params[i]);
			}

			pstmt.execute();			
		} finally {
			pstmt.close();
		}
	}

	/**
	 * Inner classes share the enclosing instance's connection through getConnection.
	 */
	abstract class JdbcQueryExecutor<T> {
		/**
		 * Vykonej SELECT dotaz.
		 * 
		 * @param sql jdbc SQL dotaz
		 * @param params parametry
		 * @return navratova hodnota dotazu
		 * @throws SQLException in case of error during the execution of the prepared JDBC statement
		 */
		T execute(final String sql, final Object... params) throws SQLException {
			final PreparedStatement pstmt = getConnection().prepareStatement(sql);

			try {
				// The result set is closed before its statement, each in its own finally block.
				final ResultSet rs = setParams(pstmt, params).executeQuery();
				try {
					return process(rs);
				} finally {
					rs.close();
				}
			} finally {
				pstmt.close();
			}
		}

		private PreparedStatement setParams(final PreparedStatement pstmt, final Object... params) throws SQLException {
			// A null array binds nothing. Only Integer and String elements are supported: a null
			// element throws IllegalArgumentException and any other type throws
			// IllegalStateException. JDBC indexes start at 1.
			if (params == null) return pstmt;

			for (int i = 0; i < params.length; ++i) {
				if (params[i] instanceof Integer) {
					pstmt.setInt(i + 1, (Integer) params[i]);
				} else if (params[i] instanceof String) {
					pstmt.setString(i + 1, (String) params[i]);
				} else if (params[i] == null) {
					throw new IllegalArgumentException(String.format("params[%d] is null", i));
				} else {
					throw new IllegalStateException("Neznamy typ parametru. Doimplementujte si ho prosim.");
				}
			}

			return pstmt;
		}

		/**
		 * Zpracuj ResutSet.
		 *
		 * O jeho uzavreni se nemusite starat, uzavre ho metoda execute().
		 *
		 * @param resultSet RS
		 * @return navratova hodnota je navratova hodnota cele udelatky (execute(....)
		 * @throws SQLException in case of error during the generic processing of the RS
		 */
		protected abstract T process(ResultSet resultSet) throws SQLException;
	}

	abstract class SingleRowJdbcQueryExecutor<T> extends JdbcQueryExecutor<T> {
		private final T emptyResultValue;

		SingleRowJdbcQueryExecutor(T emptyResultValue) {
			this.emptyResultValue = emptyResultValue;
		}

		/**
		 * Prevede aktualni (prvni) radek ResultSetu.
		 *
		 * O uzavreni ResultSetu se nemusite starat.
		 *
		 * @param resultSet RS
		 * @return navratova hodnota je navratova hodnota cele udelatky (execute(....)
		 * @throws SQLException in case of error during the generic processing of the RS
		 */
		protected abstract T convert(ResultSet resultSet) throws SQLException;

		@Override
		final protected T process(ResultSet resultSet) throws SQLException {
			// Only the first row is converted and any further rows are ignored.
			if (resultSet.next()) {
				return convert(resultSet);
			} else
				return emptyResultValue;
		}
	}

	/**
	 * Vykonej SELECT dotaz a vrat jeden radek se sloupci typu integer.
	 * 
	 * @param query
	 *            SQL dotaz vracejici jeden radek o typu int nebo null value
	 * @param params
	 *            parametry
	 * @return hodnota integer sloupce, nebo nulova hodnota
	 * @throws SQLException
	 */
	@Deprecated
	public int executeSaveIntQuery(final String query, final Object... params) throws SQLException {

		// Reads the first column of the first row. Both "no row" and SQL NULL give 0, so a caller
		// cannot tell them apart.
		return new SingleRowJdbcQueryExecutor<Integer>(0) {
			@Override
			protected Integer convert(ResultSet resultSet) throws SQLException {
				return resultSet.getInt(1);
			}
		}.execute(query, params);

	}

	/**
	 * Vrati tabulky daneho schematu, jmena uz uvozena pro pouziti v SQL prikazu.
	 */
	public List<String> listTablesForSchema(final String schema) throws SQLException {
		return new JdbcQueryExecutor<List<String>>() {
			@Override
			protected List<String> process(ResultSet resultSet) throws SQLException {
				List<String> tables = new ArrayList<String>();
				while (resultSet.next()) {
					tables.add(resultSet.getString(1));
				}
				return tables;
			}
		}.execute("SELECT quote_ident(tablename) FROM pg_tables WHERE schemaname = ? ORDER BY tablename", schema);
	}

	/**
	 * Vykonej SELECT dotaz a vrat prvni radek jako mapu sloupcu typu boolean.
	 * 
	 * @param query
	 *            SQL dotaz vracejici radek se sloupci typu boolean
	 * @param params
	 *            parametry
	 * @return mapa nazev sloupce - hodnota, nebo null pokud dotaz nevratil zadny radek
	 * @throws SQLException
	 */
	public Map<String, Boolean> executeQueryForBooleanColumns(final String query, final Object... params) throws SQLException {

		// Returns null when there is no row. Duplicate column names keep the last value, and SQL
		// NULL maps to false.
		return new SingleRowJdbcQueryExecutor<Map<String, Boolean>>(null) {
			@Override
			protected Map<String, Boolean> convert(ResultSet resultSet) throws SQLException {
				ResultSetMetaData md = resultSet.getMetaData();
				Map<String, Boolean> result = new HashMap<String, Boolean>(md.getColumnCount());
				for (int i = 1; i <= md.getColumnCount(); ++i) {
					result.put(md.getColumnName(i), resultSet.getBoolean(i));
				}
				return result;
			}
		}.execute(query, params);

	}
	
	/**
	 * For example, a"b becomes "a""b". A null param throws NullPointerException.
	 */
	public static String getWrappedString(final  String param) {
		StringBuilder buff = new StringBuilder();

		buff.append("\"");
		// uvozovky v SQL identifikatoru se escapuji zdvojenim
		buff.append(param.replace("\"", "\"\""));
		buff.append("\"");
		
		return buff.toString();
	}
	
	private static final int MAX_POKUSU = 3;

	public boolean createDatabase(String dbName, String countryCode) throws WSServerRTException {
		LOG.debug("createDatabase(dbName={}, countryCode={})", dbName, countryCode);

		try {
			// The caller's autocommit mode is captured here and put back whatever
			// createDatabaseInTx returns or throws.
			final Boolean autoCommit = connection.getAutoCommit();
			try {
				return createDatabaseInTx(dbName, countryCode);
			} finally {
				connection.setAutoCommit(autoCommit);
			}
		} catch (SQLException exc) {
			throw new WSServerRTException("createDatabase", exc);
		}
	}
	
	private boolean createDatabaseInTx(String dbName, String countryCode) {
		LOG.trace("createDatabaseInTx(dbName={}, countryCode={})", dbName, countryCode);

		int pokusNb = 0;
		String localeOptions = guessLocaleOptions(countryCode);
		
		while (true) {
			pokusNb++;
			try {
				// CREATE DATABASE cannot run inside a transaction block, so autocommit is switched
				// on at the start of every attempt. createDatabase restores the caller's setting
				// afterwards.
				connection.setAutoCommit(true);
				// Existence is checked again on every attempt, so a database created by an earlier
				// attempt or by a parallel request yields false instead of an error.
				if (existsDB(dbName)) return false;
				String dbNameMangled = getDbName(dbName);
				executeWrappedQuery("CREATE DATABASE ? TEMPLATE template0 ENCODING 'UTF8'" + localeOptions, dbNameMangled);
				executeWrappedQuery("ALTER DATABASE ? SET search_path TO public", dbNameMangled);
				LOG.info("Database '{}' created.", dbNameMangled);
				return true;
			} catch (SQLException exc) {
				// A wrong-object-type state or an "invalid locale" message clears the locale
				// options, so the next attempt uses the server's default locale. That attempt
				// still counts toward MAX_POKUSU.
				if (PgSqlState.WRONG_OBJECT_TYPE.getCode().equals(exc.getSQLState()) || exc.getMessage().matches(".*invalid locale.*")) {
					localeOptions = "";
					LOG.warn("DB creation failed: {} => Removing locale options", exc.getMessage());
				}
				// There are at most MAX_POKUSU (3) attempts, 2 s apart. The failure of the third
				// attempt is rethrown wrapped, and earlier failures are only retried.
				if (pokusNb == MAX_POKUSU) {
					throw new WSServerRTException("createDatabase", exc);
				}
			}
			// An interrupt only cuts this pause short and the loop goes on.
			sleepOrWaitForInterruption(2000);
		}
	}
	
	/**
	 * Vrati kod lokalizace databaze - ISO 3166 alpha-2 (2 pismena ISO kod statu), urcuje zakonne a jine lokalizace.
	 * Priority:
	 * 1. nastaveni serveru - db.locale
	 * 2. predany kod zeme
	 * 3. default - Ceska republika
	 * @return kod lokalizace
	 */
	public static String determineLocaleCode(String countryCode) {
		// The server setting overrides countryCode, and a null countryCode falls back to "CZ".
		// Throws IllegalStateException while no DatabaseManager exists.
		String localeCodeFromServerConfig = getDbManager().getServerConfiguration().getDbLocale();
		if (localeCodeFromServerConfig != null) {
			return localeCodeFromServerConfig;
		} else if (countryCode != null) {
			return countryCode;
		} else {
			return "CZ";
		}
	}

	public String guessLocaleOptions() {
		return guessLocaleOptions(null);
	}

	/**
	 * Vraci lokalni nastaveni, typicky pro ruzne lokalizace CZ, SK, CH, AT, DE 
	 * @return	napr.: "LC_COLLATE='Czech_Czech Republic.1250' LC_CTYPE='Czech_Czech Republic.1250'"
	 */
	public String guessLocaleOptions(String countryCode) {
		// server_version_num encodes the version as one number, for example 8.4.0 as 80400. Older
		// servers get no locale options at all.
		if (dbServerVersionNum() < 80400) {
			// LC_COLLATE is supported in Postgres 8.4 or newer
			return "";
		}

		Map<String, String[]> locales = new HashMap<String, String[]>();
		locales.put("CZ", new String[]{"Czech_Czech Republic.1250", "cs_CZ.UTF-8"});
		locales.put("SK", new String[]{"Slovak_Slovakia.1250", "sk_SK.UTF-8"});
		locales.put("CH", new String[]{"German_Switzerland.1252", "de_CH.UTF-8"});
		locales.put("AT", new String[]{"German_Austria.1252", "de_AT.UTF-8"});
		locales.put("DE", new String[]{"German_Germany.1252", "de_DE.UTF-8"});

		String localeCode = determineLocaleCode(countryCode);
		String[] systemLocales = locales.get(localeCode);

		// The lookup key may come from the server's db.locale rather than countryCode. The message
		// still shows the countryCode that was passed in, which can be null.
		if (systemLocales == null) throw new IllegalArgumentException("Unsupported country code: " + countryCode);

		String locale;
		String fullVersion = dbServerVersionFullString().toLowerCase();
		// The server counts as Windows when its version string lacks "linux" and names a Windows
		// compiler or OS, or when its config_file path contains a backslash. The config_file
		// setting is only queried if the version string tests fail. Index 0 holds the
		// Windows-style locale name and index 1 the POSIX one.
		if (!fullVersion.contains("linux") && (fullVersion.contains("visual c") || fullVersion.contains("windows") || fullVersion.contains("mingw") || dbServerSetting("config_file").contains("\\"))) {
			// platform MS WINDOWS
			locale = systemLocales[0];
		} else {
			// platform LINUX, SunOS, ...
			locale = systemLocales[1];
		}
		// For CZ on Linux this gives: LC_COLLATE='cs_CZ.UTF-8' LC_CTYPE='cs_CZ.UTF-8'.
		return String.format("LC_COLLATE='%1$s' LC_CTYPE='%1$s'", locale);
	}

	/**
	 * Pro danou firmu prejmenuje jak roli tak db na jinou hodnotu
	 * 
	 * @param oldDbName
	 *            - puvodni nazev db
	 * @param newDbName
	 *            - novy nazev db
	 * @throws WSServerRTException
	 */
	public void renameDatabaseAndRole(final String oldDbName, final String newDbName) {
		try {
			// The database is renamed before the role, and an SQL failure in either step is
			// wrapped.
			executeWrappedQuery("ALTER DATABASE ? RENAME TO ?;", getDbName(oldDbName), getDbName(newDbName));
			renameRole(getCompanyRole(oldDbName), getCompanyRole(newDbName));
		} catch (SQLException sqlexc) {
			throw new WSServerRTException("renameDatabase", sqlexc);
		}
	}

	/**
	 * Overi existenci databaze.
	 * @param dbName nazev databaze
	 * @return true pokud existuje
	 * @throws WSServerRTException
	 */
	public boolean existsDB(String dbName) throws WSServerRTException {
		try {
			// A missing database gives no row, so the query yields 0 and this returns false.
			return executeSaveIntQuery(
					"SELECT 1 FROM pg_database WHERE datname=?", getDbName(dbName)
			) == 1;
		} catch (SQLException exc) {
			throw new WSServerRTException("novaFirmaNelzeOveritExistenciDatabaze", exc);
		}
	}

	/**
	 * Smaze databazi
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @throws WSServerRTException
	 */
	public void deleteDatabase(String dbNazev) throws WSServerRTException {
		deleteDatabase(dbNazev, false);
	}
	
	/**
	 * Smaze databazi
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @param force
	 *            - pokud <tt>true</tt>, pred smazanim DB aktivne ukonci vsechna existujici sezeni
	 * @throws WSServerRTException
	 */
	public void deleteDatabase(String dbNazev, boolean force) throws WSServerRTException {
		LOG.debug("deleteDatabase(dbNazev={})", dbNazev);

		// autoCommit stays null until it has been read, so the finally block restores it only if
		// reading succeeded.
		Boolean autoCommit = null;
		try {
			try {
				autoCommit = connection.getAutoCommit();
				// DROP DATABASE cannot run inside a transaction block either.
				connection.setAutoCommit(true);
				final String dbNameMangled = getDbName(dbNazev);
				if (force) {
					// Takes the unmangled name, because terminateAllBackends mangles it itself.
					// Failures here are only logged, so the drop is still attempted.
					tryToTerminateAllBackends(dbNazev);
				}
				PgDbServer db = new PgDbServer(connection);
				try {
					db.repeatUntilSucceeds(8_000, () -> db.dropDatabase(dbNameMangled), PgSqlState.OBJECT_IN_USE);
				} catch (SQLException e) {
					// The sessions still using the database are listed before the error is
					// rethrown. This WSServerRTException is not an SQLException, so the outer
					// catch lets it through.
					new PgDbServer(connection).listActivityNoExc(dbNameMangled);
					throw new WSServerRTException("deleteDatabase", e);
				}
			} finally {
				if (autoCommit != null) {
					connection.setAutoCommit(autoCommit);
				}
			}
		} catch (SQLException exc) {
			throw new WSServerRTException("deleteDatabase", exc);
		}
	}

	private void sleepOrWaitForInterruption(long maxMillis) {
		try {
			Thread.sleep(maxMillis);
		} catch (InterruptedException e) {
			// ok
		}
	}

	/**
	 * Role musi byt pro firmu pridana, jinak na dany server nepujde danou databazi pripojit.
	 * 
	 * @throws SQLException
	 */
	public void createOrFixCompanyRole(final String dbNazev) throws SQLException {
		final String companyRole = getCompanyRole(dbNazev);
		final String dbName = getDbName(dbNazev);

		// Only when the company role is missing is an old-style role looked up and migrated, and
		// the database privileges granted. The owner role below is ensured on every call.
		if (!existsRole(companyRole)) {
			// neexistuje company role, tak jeste zjistime, zda neexistuje v db neco k migraci
			final String oldCompanyRole = dbName + "role";	// puvodni nepouzivalo getCompanyRole
			if (existsRole(oldCompanyRole)) {
				renameRole(oldCompanyRole, companyRole);

				// prejmenovana role musi mit LOGIN, CREATEDB a CREATEROLE
				ensureRoleWithLoginAndCreating(companyRole);
			} else {
				createCompanyRole(companyRole);
			}
			
			// v kazdem pripade pridelime vsechna prava na databazi
			grantAllToCompanyRole(companyRole, dbName);
		}

		// Zalozime ownera databaze, bude vlastnit vsechna db data.
		// Nema superusera ani CREATEROLE, takze nemuze DB smazat nebo zavolat REASSIGN OWNED BY
		ensureSchemaOwnerRole(dbNazev);
	}

	public void ensureSchemaOwnerRole(String dbNazev) throws SQLException {
		String ownerRole = getSchemaOwnerRole();
		if (!existsRole(ownerRole)) {
			try {
				// Holding the role fails when a concurrent request has already created it between
				// existsRole and this statement. That case is accepted below.
				executeWrappedQuery("CREATE ROLE ? NOLOGIN NOSUPERUSER NOCREATEDB NOCREATEROLE NOREPLICATION INHERIT", ownerRole);
				LOG.info("DB role '{}' created as the owner of company schema objects.", ownerRole);
			} catch (SQLException exc) {
				if (PgSqlState.DUPLICATE_OBJECT.getCode().equals(exc.getSQLState())) {
					// je mozne, ze owner role vytvoril paralelni request, mame retry nezapotrebi
					LOG.debug("DB role '{}' was created concurrently.", ownerRole);
				} else {
					throw exc;
				}
			}
		}
		
		// The owner role name is passed as is. grantAccessIfNeeded does not mangle its username
		// argument, unlike grantAccess.
		grantAccessIfNeeded(dbNazev, ownerRole);
	}

	public String getSchemaOwnerRole() {
		return dbNameMangling.createSchemaOwnerRoleName();
	}

	private void createCompanyRole(String companyRole) throws SQLException {
		executeWrappedQuery("CREATE ROLE ? LOGIN CREATEDB CREATEROLE", companyRole);
		LOG.info(String.format("DB role '%s' created.", companyRole));
	}
	
	private void ensureRoleWithLoginAndCreating(String roleName) throws SQLException {
		executeWrappedQuery("ALTER ROLE ? WITH LOGIN CREATEDB CREATEROLE", roleName);
		LOG.info(String.format("DB role '%s' has allowed to log in, create database and create users.", roleName));
	}

	/**
	 * Prideleni vsech prav na databazi dbName roli companyRole
	 * 
	 * @param companyRole
	 * @param dbName
	 * @throws SQLException
	 */
	private void grantAllToCompanyRole(String companyRole, String dbName) throws SQLException {
		executeWrappedQuery("GRANT ALL PRIVILEGES ON DATABASE ? TO ?", dbName, companyRole);		
		LOG.info(String.format("All privileges on database '%s' has been granted to company role '%s'.", dbName, companyRole));
	}

	/**
	 * Pro daneho uzivatele je vytvorena uzivatelska role a je mu prirazena role firmy.
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @param username
	 *            - nazev uzivatele
	 * @throws WSServerRTException
	 */
	public void grantRoles(String dbNazev, String username) throws WSServerRTException {
		// Creation uses the mangled name, while grantAccess takes the raw username and mangles it
		// itself.
		createUserIfNeeded(getUserRole(username));
		grantAccess(dbNazev, username);
	}

	/**
	 * @param username
	 *            nazev uzivatele
	 * @return true pokud byl uzivatel vytvoren
	 * @throws WSServerRTException
	 */
	public boolean createUserIfNeeded(final String username) throws WSServerRTException {
		LOG.debug("createUserIfNeeded(username={})", username);

		try {
			// pg_user lists only roles that can log in. A matching role without LOGIN gets LOGIN
			// added instead of being created again.
			if (existsUser(username))
				return false;

			if (existsRole(username)) {
				ensureRoleWithLogin(username);
				return false;
			}

			executeWrappedQuery("CREATE USER ?", username);
			LOG.info("DB user '{}' created.", username);
			// Returns true only when this call created the user.
			return true;
		} catch (SQLException exc) {
			throw new WSServerRTException("createUserIfNeeded", exc);
		}
	}
	
	/**
	 * Overi existenci role firmy.
	 * 
	 * @param dbNazev
	 *            - nazev db
	 * @return true pokud role existuje, jinak false
	 * @throws WSServerRTException
	 */
	public boolean existsCompanyRole(String dbNazev) throws WSServerRTException {
		try {
			return existsRole(getCompanyRole(dbNazev));
		} catch (SQLException exc) {
			throw new WSServerRTException(
					"novaFirmaChybaTestuExistenceRole", 
					exc
			);
		}
	}

	/**
	 * Overi, zda existuje role.
	 * 
	 * @param rolename
	 *            - nazev role
	 * @return true pokud role existuje, jinak false
	 * @throws SQLException
	 */
	public boolean existsRole(String rolename) throws SQLException {
		try {
			return new JdbcTemplate(getConnection())
					.queryForInt("SELECT 1 FROM pg_roles WHERE rolname = ?", Parameters.string(rolename)) == 1;
		} catch (JdbcException e) {
			throw new SQLException(e.getMessage());
		}
	}
	
	public boolean existsTable(String tablename) throws SQLException {
		try {
			return new JdbcTemplate(getConnection())
					.queryForBoolean("select istableexist(?)", Parameters.string(tablename));
		} catch (JdbcException e) {
			throw new SQLException(e.getMessage());
		}
	}
	
	public boolean existsColumn(String tablename, String columnname) throws SQLException {
		try {
			return new JdbcTemplate(getConnection())
					.queryForBoolean("select exists (select 1 from information_schema.columns where table_name = ? and column_name = ?)", Parameters.string(tablename), Parameters.string(columnname));
		} catch (JdbcException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Overi, zda existuje uzivatel.
	 * 
	 * @param username
	 *            - nazev uzivatele
	 * @return true pokud uzivatel existuje, jinak false
	 * @throws SQLException
	 */
	public boolean existsUser(String username) throws SQLException {
		try {
			return new JdbcTemplate(getConnection())
					.queryForInt("SELECT 1 FROM pg_user WHERE usename = ?", Parameters.string(username)) == 1;
		} catch (JdbcException e) {
			throw new SQLException(e.getMessage());
		}
	}

	/**
	 * Prejmenuje roli na jinou hodnotu
	 * 
	 * @param oldName
	 *            - puvodni nazev role
	 * @param newName
	 *            - novy nazev role
	 * @throws SQLException
	 */
	public void renameRole(String oldName, String newName) throws SQLException {
		executeWrappedQuery("ALTER ROLE ? RENAME TO ?", oldName, newName);
		LOG.info(String.format("DB role '%s' renamed to '%s'.", oldName, newName));
	}

	/**
	 * Nastavi roli moznost logovani.
	 * 
	 * @param roleName
	 *            - nazev role
	 * @throws SQLException
	 */
	public void ensureRoleWithLogin(String roleName) throws SQLException {
		executeWrappedQuery("ALTER ROLE ? WITH LOGIN", roleName);
		LOG.info(String.format("DB role '%s' has allowed to log in.", roleName));
	}

	/**
	 * Smaze roli pro danou firmu
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @throws WSServerRTException
	 */
	public void dropDbRole(String dbNazev) throws WSServerRTException {
		try {
			// Does nothing when the company role does not exist.
			dropRoleIfExists(getCompanyRole(dbNazev));
		} catch (SQLException exc) {
			throw new WSServerRTException(
					"novaFirmaChybaMazaniRole", 
					exc
			);
		}
	}

	public void dropUserRoleIfExists(UserInfo userInfo) {
		try {
			// The stored database user name wins when it is non-empty. Otherwise the mangled
			// application user name is used.
			dropRoleIfExists(StringUtils.defaultIfEmpty(userInfo.getDbUsername(), getUserRole(userInfo.getUsername())));
		} catch (SQLException e) {
			throw new WSServerRTException("dropUserRoleIfExists", e);
		}
	}
	
	public void dropRoleIfExists(String roleName) throws SQLException {
		if (existsRole(roleName)) {
			executeWrappedQuery("DROP ROLE ?", roleName);
			LOG.info(String.format("DB role '%s' has been dropped.", roleName));
		}

	}
	
	public boolean isDatabaseOwner(UserInfo userInfo) throws WSServerRTException {
		try {
			return isDatabaseOwner(StringUtils.defaultIfEmpty(userInfo.getDbUsername(), getUserRole(userInfo.getUsername())));
		} catch (SQLException e) {
			throw new WSServerRTException("isDatabaseOwner", e);
		}
	}

	private boolean isDatabaseOwner(String roleName) throws SQLException {
		try {
			return new JdbcTemplate(getConnection())
					.queryForInt("SELECT 1 FROM pg_database d JOIN pg_user u ON u.usesysid = d.datdba AND u.usename = ? LIMIT 1", Parameters.string(roleName)) == 1;
		} catch (JdbcException e) {
			throw new SQLException(e.getMessage());
		}
	}
	
	/**
	 * Sets role password. Use null to remove the password.
	 * 
	 * @param username user name
	 * @param newPassword role password or null to remove the password
	 * @throws WSServerRTException
	 */
	public void alterRolePassword(String username, String newPassword) throws WSServerRTException {
		try {
			// The password is inlined as a literal with apostrophes doubled, because PostgreSQL
			// utility statements take no bind parameters. A null password produces PASSWORD NULL,
			// which removes it.
			executeWrappedQuery("ALTER ROLE ? PASSWORD " + quoteOrNull(newPassword) + ";", getUserRole(username));
		} catch (SQLException exc) {
			throw new WSServerRTException(
				"alterRolePassword",
				exc
			);
		}
	}

	private String quoteOrNull(String text) {
		// apostrofy v SQL retezci se escapuji zdvojenim
		return text != null ? "'" + text.replace("'", "''") + "'" : "NULL";
	}

	/**
	 * Removes the password from the role.
	 * 
	 * @param roleName role name
	 * @throws WSServerRTException
	 */
	public void removeRolePassword(String roleName) {
		// roleName goes through alterRolePassword, which maps it with getUserRole like a user
		// name.
		alterRolePassword(roleName, null);
	}

	/**
	 * Zmena hesla k roli firmy
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @param newPassword
	 *            - nove heslo nebo null pro odebrani hesla
	 * @throws WSServerRTException
	 */
	public void alterCompanyRolePassword(String dbNazev, String newPassword) throws WSServerRTException {
		try {
			executeWrappedQuery("ALTER ROLE ? PASSWORD " + quoteOrNull(newPassword) + ";", getCompanyRole(dbNazev));
		} catch (SQLException exc) {
			throw new WSServerRTException(
					"alterCompanyRolePassword", 
					exc
			);
		}
	}

	/**
	 * 
	 * Nastaveni ownera pro danou databazi
	 * 
	 * @param dbNazev
	 * @param username
	 * @throws WSServerRTException
	 */
	public void setOwner(String dbNazev, String username) throws WSServerRTException {
		try {
			executeWrappedQuery("ALTER DATABASE ? OWNER TO ?;", getDbName(dbNazev), getUserRole(username));
		} catch (SQLException exc) {
			throw new WSServerRTException(
					"novaFirmaChybaSetovaniOwnera", 
					exc
			);
		}
	}

	public void dropPlPgSqlLanguage() throws WSServerRTException {
		try {
			executeQuery("DROP PROCEDURAL LANGUAGE IF EXISTS plpgsql;");
		} catch (SQLException exc) {
			throw new WSServerRTException(
					"novaFirmaChybaOdebiraniPlPgSql", 
					exc
			);
		}
	}

	/**
	 * Odebrani roli nad danou DB uzivateli
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @param username
	 *            - nazev uzivatele
	 * @throws WSServerRTException
	 */
	public void revokeRoles(final String dbNazev, final String username) throws WSServerRTException {
		try {
			final String dbName = getDbName(dbNazev);
			final String userRole = getUserRole(username);
			executeWrappedQuery("REVOKE ALL PRIVILEGES ON DATABASE ? FROM ?;", dbName, userRole);
			LOG.info(String.format("All privileges on database '%s' has been revoked from user '%s'.", dbName, userRole));
		} catch (SQLException exc) {
			throw new WSServerRTException(
					"novaFirmaChybaRevokovaniPrav", 
					exc
			);
		}
	}

	/**
	 * Prirazeni role nad danou DB uzivateli
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @param username
	 *            - nazev uzivatele
	 * @throws WSServerRTException
	 */
	public void grantAccess(final String dbNazev, final String username) throws WSServerRTException {
		try {
			grantAccessInternal(getCompanyRole(dbNazev), getUserRole(username));
		} catch (SQLException e) {
			throw new WSServerRTException(
					"pravaFirmaChybaPrirazeniPrav",
					e
			);
		}
	}
	
	private void grantAccessInternal(final String companyRole, final String userRole) throws SQLException {
		executeWrappedQuery("GRANT ? TO ?;", companyRole, userRole);
		LOG.info(String.format("DB role '%s' has been granted to user '%s'.", companyRole, userRole));
	}

	/**
	 * Query to check that dbName's company role is granted to the username's role.
	 * 
	 * @param dbNazev databaze
	 * @param username jmeno uzivatele
	 * @return <code>true</code> if user has granted role
	 */
	public boolean hasAccess(final String dbNazev, final String username) {
		try {
			return hasAccessInternal(getCompanyRole(dbNazev), getUserRole(username));
		} catch (SQLException e) {
			throw new WSServerRTException("hasAccess", e);
		}
	}
	
	private boolean hasAccessInternal(final String companyRole, final String userRole) throws SQLException {
		// Only direct membership of the user role in the company role is found. Membership through
		// an intermediate role does not match.
		final String q = "SELECT 1 FROM pg_roles c" +
				" JOIN pg_auth_members m ON m.roleid = c.oid" +
				" JOIN pg_roles u ON u.oid = m.member" +
				" WHERE c.rolname = ? AND u.rolname = ?;";
		return executeSaveIntQuery(q, companyRole, userRole) == 1;
	}
	
	/**
	 * Prideli roli firmy dane databaze dane roli, pokud ji jeste nemela.
	 * 
	 * @param dbNazev nazev databaze
	 * @param username prirazovana role - musi existovat
	 * @throws SQLException pri db chybach
	 */
	public void grantAccessIfNeeded(final String dbNazev, final String username) throws SQLException {
		final String companyRole = getCompanyRole(dbNazev);
		// Membership is checked before the role's existence. A missing role gives an
		// IllegalStateException instead of a server error from GRANT.
		if (!hasAccessInternal(companyRole, username)) {
			// role musi existovat, vytvari ji createUserIfNeeded
			if (!existsRole(username)) {
				throw new IllegalStateException(String.format("DB user '%s' does not exist", username));
			}
			grantAccessInternal(companyRole, username);
		}
	}

	/**
	 * Odebrani pristupu pro danou databazi
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @param username
	 *            - nazev uzivatele
	 * @throws WSServerRTException
	 */
	public void revokeAccess(final String dbNazev, final String username) throws WSServerRTException {
		try {
			final String companyRole = getCompanyRole(dbNazev);
			final String userRole = getUserRole(username);
			executeWrappedQuery("REVOKE ? FROM ?;", companyRole, userRole);
			LOG.info(String.format("DB role '%s' has been revoked from user '%s'.", companyRole, userRole));
		} catch (SQLException exc) {
			throw new WSServerRTException("pravaFirmaChybaOdebiraniPrav", exc);
		}
	}

	/**
	 * Vraci nazev role pro danou firmu
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @return vraci nazev role pro dane prostredi.
	 */
	public String getCompanyRole(final String dbNazev) {
		return dbNameMangling.createCompanyRoleName(dbNazev);
	}

	/**
	 * Vraci interni nazev databaze pro danou firmu.
	 * 
	 * @param dbNazev
	 *            - nazev databaze
	 * @return vraci nazev databaze pro dane prostredi.
	 */
	private String getDbName(final String dbNazev) {
		return dbNameMangling.mangleDbName(dbNazev);
	}

	private String getUserRole(String username) {
		return dbNameMangling.mangleRoleName(username);
	}

	public int dbServerVersionNum() {
		return new JdbcTemplate(connection).queryForInt("show server_version_num");
	}
	
	private String dbServerVersionFullString() {
		return new JdbcTemplate(connection).queryForString("select version()");
	}
	
	public String dbServerSetting(String parameter) {
		return new JdbcTemplate(connection).queryForString("select current_setting(?)", Parameters.string(parameter));
	}

	public String getConnectionCatalog() throws SQLException {
		return getConnection().getCatalog();
	}
	
	public int terminateBackendsWithTx() {
		// Sessions of the current database that have an open transaction are ended, except this
		// session and those of user 'postgres'. Returns the number of sessions matched.
		final String sql = "select count( pg_terminate_backend(pid) ) from pg_stat_activity where datname = current_database()"
				+ " and pid <> pg_backend_pid() and xact_start is not null and usename <> 'postgres'"; 
		
		return new JdbcTemplate(connection).queryForInt(sql);
	}
	
	public int terminateAllBackends(final String dbName) {
		final String dbNameMangled = getDbName(dbName);
		// Ends every other session on the given database, whether or not it is in a transaction.
		final String sql = "select count( pg_terminate_backend(pid) ) from pg_stat_activity where datname = ?"
				+ " and pid <> pg_backend_pid()";
		
		return new JdbcTemplate(connection).queryForInt(sql, Parameters.string(dbNameMangled));
	}
	
	public void tryToTerminateAllBackends(String dbName) {
		try {
			int numTerminated = terminateAllBackends(dbName);
			if (numTerminated > 0) {
				LOG.info("{} backend(s) in DB '{}' terminated.", numTerminated, dbName);
			}
		} catch (JdbcException ex) {
			LOG.error("Terminating backends failed.", ex);
		}
	}
	
	/**
	 * Zjisti, zda v aktualni databazi nebezi dotaz stejne akce, nebo akce, se kterou dana akce nesmi bezet soubezne.
	 * 
	 * @param action - nazev pozadavku/akce
	 * @param avoidConcurrent - akce, ktere nesmi bezet soubezne
	 * @return bezici akce, nebo null pokud zadna taková nebezi
	 * @throws SQLException 
	 */
	public UserAction blockingQuery(String action, List<String> avoidConcurrent) throws SQLException {
		LOG.debug("blockingQuery() {}", avoidConcurrent);

		PgDbServer db = new PgDbServer(connection);

		// The result set and statement are closed in reverse order even when returning from inside
		// the loop.
		try (PreparedStatement statement = db.getPgStatActivityCurrentDatabase();
			ResultSet rs = statement.executeQuery();		
		) {		
			while (rs.next()) {
				final PgStatActivity psa = db.activityFromResultSet(rs);
				LOG.debug("Running query - user: {}, start: {}, query: {}", psa.user, psa.started, psa.query);
	
				// A running query belongs to an action when its text contains the marker
				// WSUtils.commentForQuery builds for that action name.
				Predicate<String> matchQuery = s -> psa.query.contains(WSUtils.commentForQuery(s));
				// The same action already running blocks first, whatever avoidConcurrent holds.
				if (matchQuery.test(action)) {
					return new UserAction(action, psa.user, psa.started.toInstant());
				}
				
				Optional<String> isRunningAvoidConc = avoidConcurrent.stream().filter(matchQuery).findFirst();
				boolean isActionAvoidConc = avoidConcurrent.stream().anyMatch(action::contains);
				// A running action from avoidConcurrent blocks only if the current action name
				// itself contains one of the avoidConcurrent entries. The first matching session
				// in result order is returned, and null if none matches.
				if (isRunningAvoidConc.isPresent() && isActionAvoidConc) {
					return new UserAction(isRunningAvoidConc.get(), psa.user, psa.started.toInstant());
				}
			}
		}
		return null;
	}
}
