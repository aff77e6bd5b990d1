/*
 * Creates, seeds and upgrades a PostgreSQL schema for either a central server or a company
 * database by running bundled SQL resource scripts. The two factories read the server version with
 * select version() and pick a settings object that supplies script names, directories, prefixes
 * and the target version. Every script run gets a placeholder map from
 * createRegexReplacementPairs. updateDatabase reads the highest applied version from the dbversion
 * table and runs each later numbered script in one transaction, checking the recorded version
 * after each. It then reinstalls triggers, runs test scripts in a transaction that is rolled back
 * and, when needed, fixes large-object ownership in separately committed batches.
 */
package cz.talretro.service;

import cz.softeu.fixopia.Fixopia;
import cz.softeu.svninfo.SVNInfo;
import cz.softeu.svninfo.VersionInfo;
import cz.talretro.api.AdminHelper;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSDatabaseImportUtil;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSFileUtil;
import cz.talretro.util.WSRestoreUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.util.jdbc.JdbcException;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.RowMappers;
import cz.talretro.verificator.impl.LicenseException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.license.License;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;
import org.apache.log4j.Logger;

public class WSDatabaseHelper {

    private static final Logger LOG = Logger.getLogger(WSDatabaseHelper.class);
	
	/**
	 * Prefix of every script path built here; for example, a company create file resolves to
	 * resources/sql/ + "upgrade/" + the file name.
	 */
	public static final String SQL_PATH = "resources/sql/";


	/**
	 * Placeholder tokens that SQL scripts contain; createRegexReplacementPairs maps each token to
	 * its value. fixLobPerms also uses the role token as a replaceAll pattern, where % is a
	 * literal character.
	 */
	public static final String FIRMA_ROLE_REGEX = "%firmaRole%";

	public static final String FIRMA_DBNAME_REGEX = "%firmaDbName%";

	public static final String ADMIN_USER_REGEX = "%admin%";

	public static final String APP_VERSION_REGEX = "%appVersion%";

	/**
	 * Parsed server version, fixed at construction; updateDatabase compares it with 90100.0 to
	 * choose the deferred changelog trigger directory.
	 */
	private double dbServerVersion;

	private IDbUtilSettings settings;

	/**
	 * Resolved lazily from FlexiContainer; informed after each upgrade script applied to a company
	 * database.
	 */
	private AdminHelper adminHelper;

	/**
	 * Target version for central servers, returned by CentralServerSettings.getDbRequiredVersion
	 * and used as the upper bound of the upgrade loop.
	 */
	public static final int DB_CENTRAL_VERSION = 24;

	/** Posledni cislo skriptu */
	public static final int DB_FIRMA_VERSION = 1126;

	/**
	 * Only test script number that testDatabase ever runs; its loop stops once the script number
	 * goes past this value.
	 */
	private static final int CISLO_JEDINEHO_EXISTUJICIHO_TEST_SCRIPTU = 431;

	/**
     * Pocet objektu BLOBDATA opravenych v jedne transakci
     */
    private static final int NUM_LOBS_FIXED_PER_TRANSACTION = 100;
	
    /** Pomocna SQL funkce, ktera opravi vlastnika existujicych BLOBDATA objektu. */
    private static final String LOB_OWNER_FIX_FUNCTION = "create or replace function"
            + " fixLobs(startNo numeric, limitNo numeric) returns void as $$\n"
            + "declare\n"
            + "  r record;\n"
            + "begin\n" 
            + "  for r in execute 'select distinct blobdata from wPrilohaData where blobdata is not null order by blobdata limit ' || limitNo || ' offset ' || startNo || ' ' loop \n" 
            + "    execute 'GRANT SELECT, UPDATE ON LARGE OBJECT ' || r.blobdata || ' TO " + FIRMA_ROLE_REGEX + "';\n" 
            + "    execute 'ALTER LARGE OBJECT ' || r.blobdata || ' OWNER TO " + FIRMA_ROLE_REGEX + "';\n" 
            + "  end loop; \n" 
            + "end;\n" 
            + "$$ language plpgsql;\n"
            + "alter function fixLobs(numeric, numeric) owner to " + FIRMA_ROLE_REGEX + ";";


    /**
     * Carries everything that differs between central and company databases and between server
     * versions. Each implementation here returns fixed values, so a helper's script set never
     * changes after construction.
     */
    public interface IDbUtilSettings {
    	public String[] getSqlCreateFile();    	
    	public String[] getSqlImportPaths();
    	public String getSqlUpgradeFilePrefix();
    	public String getSqlUpgradeFilePostfix();
    	public String getSqlTestFilePrefix();
    	public String getSqlUpgradePath();
    	public String getSqlTestPath();
    	public String getSqlLobPermsName();

    	/**
    	 * Highest script number the upgrade loop applies; canUpdateDatabase refuses a database
    	 * already beyond it.
    	 */
    	public int getDbRequiredVersion();

    	public boolean isCentralServer();
    }
    
    /**
     * Parses the full version() string through WSRestoreUtil. A null connection is logged and
     * yields 80400.0, which both factories treat as below 90000.0, so the Pg8x settings are
     * chosen.
     */
    private static double dbServerVersion(Connection conn) {
    	if (conn == null) {
    		// "legacy" default value when no connection is provided
    		LOG.error("Null connection when discovering DB server version, this should never happen!");
    		return 80400.0;
    	}
    	JdbcTemplate jdbc = new JdbcTemplate(conn);
    	String dbServerVersion = jdbc.queryForString("select version()");
    	return WSRestoreUtil.getDbServerVersionFromFullVersionString(dbServerVersion);
    }
    
    /**
     * Below 90000.0 the Pg8x create files are used, otherwise the Pg9x ones; both variants share
     * the central upgrade path and target version.
     */
    public static WSDatabaseHelper forCentralServer(Connection pgsqlConnection) {
		double dbServerVersion = dbServerVersion(pgsqlConnection);
		CentralServerSettings settings = (
				dbServerVersion < 90000.0 ? new CentralServerSettings_Pg8x() : new CentralServerSettings_Pg9x());
    	return new WSDatabaseHelper(dbServerVersion, settings);
    }
   
    /**
     * Three-way choice: below 90000.0 gives Pg8x, from 90000.0 up to but excluding 90100.0 gives
     * Pg90, and anything higher gives Pg9x. For example, 90050.0 selects Pg90, which imports
     * "changelog/" but otherwise behaves like Pg9x.
     */
    public static WSDatabaseHelper forCompany(Connection pgsqlConnection) {
		double dbServerVersion = dbServerVersion(pgsqlConnection);
		TalretroSettings settings = (
				dbServerVersion < 90000.0 ? new TalretroSettings_Pg8x() :
					dbServerVersion < 90100.0 ? new TalretroSettings_Pg90() :
						new TalretroSettings_Pg9x());
    	return new WSDatabaseHelper(dbServerVersion, settings);
    }

    private WSDatabaseHelper(double dbServerVersion, IDbUtilSettings settings) {
    	this.dbServerVersion = dbServerVersion;
    	this.settings = settings;
    	this.adminHelper = FlexiContainer.getMainComponentLazy(AdminHelper.class);
    }

    /**
     * Tests for a relation named dbversion in pg_class; only a result of 1 counts as created. A
     * JdbcException is logged and rethrown as WSServerRTException.
     */
    public static boolean isDbSchemaCreated(JdbcTemplate jdbc) throws WSServerRTException {
    	try {
    		int schemaExists = jdbc.queryForInt("SELECT 1 FROM pg_class WHERE relname = 'dbversion'");
    		return schemaExists == 1;
    	} catch (JdbcException exc) {
    		LOG.error(exc);
    		throw new WSServerRTException("isDbSchemaCreated", exc);
    	}
    }
    
    /**
     * Metoda vytvori schema pro KOMPLETNE objekty
     * @return true po uspesnem vytvoreni
     * @throws WSServerRTException
     */
    public boolean createNewDBSchema(Connection con, String dbNazev) throws WSServerRTException {
    	String scriptName = null;
    	try {
    		// Runs the create files in the order the settings list them, e.g. create0 variant,
    		// create1 to create3, then the activity scripts, each resolved under the upgrade path
    		// with the same placeholders.
    		for (String sqlFile : settings.getSqlCreateFile()) {
    		    scriptName = SQL_PATH + settings.getSqlUpgradePath() + sqlFile;
    			Map<String, String> regexReplacementList = createRegexReplacementPairs(dbNazev);
    			WSDatabaseImportUtil.searchAndImportSQLFiles(scriptName, null, true, con, regexReplacementList);
    		}
    		return true;
		} catch (WSServerRTException exc) {
			LOG.error(exc);
			// Any script failure is rewrapped under the dbCreatingError key; the method never
			// returns false.
			throw new WSServerRTException("dbCreatingError", exc);
		}
	}

	/**
	 * Importuje pocatecni data z ciselniku a pocatecni data (ucetni osnova
	 * apod.)
	 *
	 * @param con - databaze
	 * @param dbInfo - informace o databazi
	 * @param dirs - dalsi adresare se skripty
	 * @return true po uspesnem importu
	 * @throws WSServerRTException
	 */
    public boolean importInitialData(Connection con,
            DatabaseInfo dbInfo,
            List<String> dirs)
            throws WSServerRTException {
		try {
			Map<String, String> regexReplacementList =
			    createRegexReplacementPairs(dbInfo.getDbNazev());
			
			// Import paths run in settings order, for example ciselniky/ before data/, so later
			// data can rely on earlier code lists.
			for (String importPath : settings.getSqlImportPaths()) {
			    String scriptName = SQL_PATH + importPath;
				// File paths, or any path when no extra directories were given, are imported
				// alone. A directory with extra dirs is imported together with them: the path is
				// appended to the caller's list for the call and then removed again.
				if (dirs.isEmpty() || !importPath.endsWith("/")) {
					WSDatabaseImportUtil.searchAndImportSQLFiles(scriptName, ".sql",	true, con, regexReplacementList);
				} else {
					dirs.add(scriptName);
					WSDatabaseImportUtil.searchAndImportSQLFiles(scriptName, dirs.toArray(new String[dirs.size()]), ".sql",	true, con, regexReplacementList, true);
					dirs.remove(scriptName);
				}
			}

            // Company databases only: run the LOB permission script, refresh statistics, then
            // install journal triggers (no drop, always enabled) and rebuild changelog triggers
            // only if they currently exist.
            if (!settings.isCentralServer()) {
                try {
                    ensureLobPerms(con, regexReplacementList, true);
                    performAnalyze(new WSDatabaseUtil(con));
                    setupZurnal(dbInfo.getLicenseGroup(), con, false, true);
                    setupChangeLog(dbInfo.getLicenseGroup(), con, isChangelogEnabled(con));
                } catch (SQLException exc) {
                    LOG.error(exc);
                    // SQLException from trigger setup is wrapped here, then rewrapped by the outer
                    // catch under dbCreatingInitialDataFailed.
                    throw new WSServerRTException("Nepodarilo se nastavit zurnal: ", exc);
                }
            }

			return true;
		} catch (WSServerRTException exc) {
            LOG.error(exc);
			throw new WSServerRTException("dbCreatingInitialDataFailed", exc);
		}
	}
    
    /**
     * Metoda zkontroluje, zda je mozne upgradovat danou databazi. Posledni verze
     * databaze nesmi byt vyssi nez pozadovana verze.
     *
     * @param con
     * @return true, pokud lze databazi upgradovat
     */
    public boolean canUpdateDatabase(Connection con) {
        // For example, with a target of 1126, a database at 1126 returns true (nothing left to
        // run), while one at 1130 returns false.
        int lastVersion = findLastVersion(con);
        return lastVersion <= settings.getDbRequiredVersion();
    }


	/**
	 * Metoda pro update databaze na datech firmy
	 *
	 * @param con připojení k databázi
	 * @param dbInfo informace o databazi
	 * @return true po dokonceni updatu
	 * @throws WSServerRTException pokud dojde k chybe behem zformatovani nebo spousteni skriptu
	 * @throws FixLobsOwnerRTException v pripade, ze dojde k chybe behem opravy BLOBDATA objektu
	 */
	public  boolean updateDatabase(Connection con, DatabaseInfo dbInfo)
	        throws WSServerRTException, FixLobsOwnerRTException {
		// Kept outside the try so the outer catch can name the script that failed.
		String scriptName = null;
		// Set only after the commit; the finally block rolls back whenever it is still false.
		boolean ok = false;
		boolean isFixLobPermsNeeded = false;
		int lastVersion = 0;
		Map<String, String> regexReplacementList = null;

		try {
			lastVersion = findLastVersion(con);

            if (LOG.isDebugEnabled()) {
                LOG.debug("DB last version found=" + lastVersion);
            }
            
			// Autocommit is off so all upgrade steps share one transaction, and the same false
			// flag is passed to every script import.
			boolean commitConnection = false;
			con.setAutoCommit(commitConnection);

	        boolean isCentralServer = settings.isCentralServer();
            // Central servers get no placeholder map; it stays null for them.
            if (!isCentralServer) {
			    regexReplacementList = createRegexReplacementPairs(dbInfo.getDbNazev());
            }

            boolean changelogWasEnabled = false;
            boolean updateDone = false;
			int dbRequiredVersion = settings.getDbRequiredVersion();

			try {
				// need to run MUST-DO upgrade scripts ?
				// TODO: move to some standard "always applied scripts" description
				String lobTrigger = getLobTriggerFunction(con);
				// The fix decision uses the source read before the ensure script ran, so it
				// reflects the old trigger rather than the one just installed.
				if (isEnsureLobPermsNeeded(lobTrigger, regexReplacementList)) {
					ensureLobPerms(con, regexReplacementList, commitConnection);
					isFixLobPermsNeeded = isFixLobPermsNeeded(lobTrigger, regexReplacementList);
				}

        		// Changelog triggers are dropped only when a company database actually needs
        		// upgrading and is at least version 613, where they exist; their former state is
        		// restored after the scripts.
        		if (lastVersion < dbRequiredVersion && !isCentralServer) {
        		    final int CHANGELOG_CREATED_VERSION = 613;
        		    changelogWasEnabled = lastVersion >= CHANGELOG_CREATED_VERSION && isChangelogEnabled(con);
        		    if (changelogWasEnabled) {
        		        disableChangelog(con);
        		    }
        		}
				
				// nahraju skripty updatu pro kazdou jednotlivou verzi DB
				for (int i = lastVersion + 1; i <= dbRequiredVersion; i++) {
					scriptName = SQL_PATH + settings.getSqlUpgradePath()
							+ settings.getSqlUpgradeFilePrefix()
							+ i
							+ settings.getSqlUpgradeFilePostfix();
					WSDatabaseImportUtil.searchAndImportSQLFiles(scriptName, null, true, con, regexReplacementList, commitConnection);
                    if (!isCentralServer) {
						adminHelper.upgradeScriptPerformed(con, dbInfo, i); 
					}

					// Each script must record its own number in dbversion. Any mismatch aborts,
					// and the whole batch, including earlier scripts, is rolled back.
					int upgrVersion = findLastVersion(con);
					if (upgrVersion != i) {
						LOG.error("upgradovatDBChybaSpousteniSkriptu");
						String errMsg = String.format("current DB version %d differs from script number", upgrVersion);
						throw new WSServerRTException( "upgradovatDBChybaSpousteniSkriptu " + scriptName + ": " + errMsg);
					}

                    updateDone = true;
				}

                // Runs only after at least one upgrade script. It reloads the localization tables
                // by deleting then reimporting them, reinstalls journal and changelog trigger
                // scripts (the deferred variant from 90100.0 on), and refreshes statistics.
                if (updateDone && !isCentralServer) {
                    // uprava objektu Lokalizacni ciselniky
                    String deleteLokCis = "delete from wlokcis";
                    WSDatabaseUtil dbUtil = new WSDatabaseUtil(con);
                    dbUtil.executeQuery(deleteLokCis);

                    WSDatabaseImportUtil.searchAndImportSQLFiles(
                            SQL_PATH + "lok-ciselniky/", "LokCiselniky",
                            ".sql", true, con, regexReplacementList, commitConnection);
                    // instalace aktualnich Zurnal triggeru
                    WSDatabaseImportUtil.searchAndImportSQLFiles(
                            SQL_PATH + "zurnal/", "ZurnalTriggery",
                            ".sql", true, con, regexReplacementList, commitConnection);
                    // instalace aktualnich ChangeLog triggeru
                    WSDatabaseImportUtil.searchAndImportSQLFiles(
                            SQL_PATH + (dbServerVersion >= 90100.0 ? "changelog-deferred/" : "changelog/"), "ChangeLogTriggery",
                            ".sql", true, con, regexReplacementList, commitConnection);

                    performAnalyze(dbUtil);

                    // Journal triggers are dropped and recreated. They are forced on when the
                    // database started below 622; otherwise they are recreated only if they
                    // existed.
                    setupZurnal(dbInfo.getLicenseGroup(), con, true, lastVersion < 622);
                    setupChangeLog(dbInfo.getLicenseGroup(), con, changelogWasEnabled);
                }

                // The single commit for ensure script, upgrade scripts and trigger setup together.
                con.commit(); // must commit transaction
                ok = true;
			} finally {
				// Any exception before the commit rolls back every step of this transaction.
				if (!ok) con.rollback();
			}
		} catch (SQLException exc) {
		    LOG.error(exc);
			throw new WSServerRTException("upgradovatDBChybaNahravaniLokCiselniku", exc);
		} catch (WSServerRTException exc) {
		    LOG.error(exc);
			// Also catches the version mismatch thrown inside the loop, adding the current script
			// name.
			throw new WSServerRTException("upgradovatDBChybaSpousteniSkriptu " + scriptName, exc);
		}

		// testy se spousti v samostatne transakci, ktera se nakonec vrati zpet
		try {
			// Tests run after the committed upgrade in their own transaction, which is always
			// rolled back; failures are only logged and never fail the update.
			con.setAutoCommit(false);
			testDatabase(con, dbInfo, lastVersion, regexReplacementList);
			con.rollback();
		} catch (Exception exc) {
			LOG.error(exc);
		}
		
		// Runs after the commit in its own batched transactions. Its failure raises
		// FixLobsOwnerRTException even though the upgrade itself is already committed.
		if (isFixLobPermsNeeded) {
		    fixLobPerms(con, regexReplacementList);
		}
		

		// Always true on return; every failure path throws instead.
		return true;
	}
    
    /**
     * Updates statistics about the database (statistics needed by SQL optimizer)
     * by running ANALYZE on every table of the public schema.
     * 
     * @throws SQLException 
     */
	protected void performAnalyze(WSDatabaseUtil dbUtil) throws SQLException {
        LOG.info(String.format("Probíhá aktualizace statistik databáze \"%s\" (ANALYZE)...",
                dbUtil.getConnectionCatalog()));
        
        List<String> publicTables = dbUtil.listTablesForSchema("public");
        final String CMD = "ANALYZE ";
        // Example: tables [a, b] give "ANALYZE a; ANALYZE b;", sent to the database as one
        // statement string.
        String sql = CMD + WSStringUtils.join(publicTables, "; " + CMD) + ";";
        dbUtil.executeQuery(sql);

        LOG.info(String.format("Aktualizace statistik databáze \"%s\" dokončena.",
                dbUtil.getConnectionCatalog()));
    }

    private boolean isChangelogEnabled(Connection conn) {
        JdbcTemplate jdbc = new JdbcTemplate(conn);
        // Reads whether changelog triggers exist through the database function
        // exist_changes_triggers.
        return jdbc.queryForBoolean("select exist_changes_triggers()");
    }
    
    private void enableChangelog(Connection conn) {
        JdbcTemplate jdbc = new JdbcTemplate(conn);
        // Asks the database function to create changelog triggers; its result is discarded.
        jdbc.queryForSingle("select create_or_drop_changes_triggers(true)", RowMappers.STRING_ROW_MAPPER, null);
    }

    private void disableChangelog(Connection conn) {
        JdbcTemplate jdbc = new JdbcTemplate(conn);
        // Same function with false removes the changelog triggers.
        jdbc.queryForSingle("select create_or_drop_changes_triggers(false)", RowMappers.STRING_ROW_MAPPER, null);
    }
    
	private void testDatabase(Connection con, DatabaseInfo dbInfo, int lastVersion,
			Map<String, String> regexReplacementList)
	{
	    // Failures are collected rather than thrown, so every selected test script runs before
	    // anything is reported.
	    List<WSServerRTException> testExcs = new ArrayList<>();
	
		for (int i = lastVersion + 1; i <= settings.getDbRequiredVersion(); i++) {
			// Example: lastVersion 400 runs test431 only; a lastVersion of 431 or higher runs
			// nothing.
			if (i >= CISLO_JEDINEHO_EXISTUJICIHO_TEST_SCRIPTU) {
				if (i > CISLO_JEDINEHO_EXISTUJICIHO_TEST_SCRIPTU) break;
				
				String scriptName = SQL_PATH + settings.getSqlTestPath() + settings.getSqlTestFilePrefix() + i + settings.getSqlUpgradeFilePostfix();

				try {
					WSDatabaseImportUtil.searchAndImportSQLFiles(scriptName, null, true, con, regexReplacementList, false);
				} catch (WSServerRTException exc) {
				    LOG.error(exc);
					testExcs.add(exc);
				}
			}
		}

		// Messages are joined with " $$ " between them into the mail body.
		StringBuilder buff = new StringBuilder();
		for (WSServerRTException exc : testExcs) {
			buff.append(exc.getLocalizedMessage()).append(" $$ ");
		}

		if (!testExcs.isEmpty()) {
			// Stays "unknown" when the license lookup fails, so the mail is still sent.
			String licenseId = "unknown";
			try {
				License license = CsLicenseHelper.instance(dbInfo.getLicenseGroup()).getApplicationLicense();
				licenseId = license.getId();
			} catch (LicenseException exc) {
			    LOG.error(exc);
			}

			// Sends the collected messages through Fixopia.sendErrorMail under a Throwable naming
			// the licence id and the database.
			Fixopia.sendErrorMail(
					new Throwable("Firme s licence id " + licenseId + " neprochazi testy po upgrade databaze " + dbInfo.getDbNazev()),
					buff.toString());
		}
	}

    private void setupZurnal(
            OpaqueId companyIdCsSkupina,
            Connection con,
            boolean drop,
            boolean enable)
            throws SQLException
    {
        JdbcTemplate jdbc = new JdbcTemplate(con);
        // Existence is read before any drop, because dropping first would make
        // exist_zurnal_triggers report false and the triggers would be lost.
        boolean enableZurnal = enable || jdbc.queryForBoolean("select exist_zurnal_triggers()");
        if (drop) {
            jdbc.queryVoid(
                    "SELECT create_or_drop_zurnal_triggers(false)");
        }
        if (enableZurnal) {
            jdbc.queryVoid(
                    "SELECT create_or_drop_zurnal_triggers(true)");
        }
    }
    
    private void setupChangeLog(
            OpaqueId companyIdCsSkupina,
            Connection con,
            boolean enableChangeLog) {
        // When requested, triggers are always dropped, then recreated only if the license group
        // has the REST API enabled; when not requested, nothing changes.
        if (enableChangeLog) {
            disableChangelog(con);
            // instalace aktualnich API changelog triggeru
            if (CsLicenseHelper.instance(companyIdCsSkupina).getRestApiEnabled()) {
                enableChangelog(con);
            }
        }
    }

	void ensureLobPerms(Connection conn, Map<String, String> regexReplacementList,
			boolean commitConnection)
	{
	    // Central settings return null here, so no LOB script runs for them.
	    if (settings.getSqlLobPermsName() == null) return;
	
        // Imports the version-specific ensure script (ensure-pg8x or ensure-pg9x) from the
        // lob-perms directory.
        WSDatabaseImportUtil.searchAndImportSQLFiles(SQL_PATH + "lob-perms/", settings.getSqlLobPermsName(), ".sql", true, conn, regexReplacementList, commitConnection);
	}

    /**
     * Metoda opravi vlastnika obektu BLOBDATA. Vlastnikem objektu
     * se stane role firmy.
     *
     * @param conn
     * @param regexReplacementList
     * @throws FixLobsOwnerRTException
     */
    void fixLobPerms(Connection conn, Map<String, String> regexReplacementList)
            throws FixLobsOwnerRTException
    {
        try {
            JdbcTemplate jdbc = new JdbcTemplate(conn);

            /* Oprava se spousti jen pokud existuji zaznamy v tabulce wPrilohaData;
             * objekty se opravuji po davkach, kazda davka ve vlastni transakci. */
            int numOfLobs = jdbc.queryForInt("SELECT count(*) FROM  wprilohadata");
            // Example: 250 rows run fixLobs(0,100), fixLobs(100,100) and fixLobs(200,100), each
            // committed separately, so finished batches survive a later failure.
            if (numOfLobs > 0) {
                // create stored procedure for fixing LOBs owner
                String firmaRole = regexReplacementList.get(FIRMA_ROLE_REGEX);
                String query = LOB_OWNER_FIX_FUNCTION.replaceAll(FIRMA_ROLE_REGEX, firmaRole);
                jdbc.update(query);

                // call fix LOB owner stored procedure
                for (int currentLob = 0; currentLob < numOfLobs; currentLob += NUM_LOBS_FIXED_PER_TRANSACTION) {
                    jdbc.queryVoid("SELECT fixLobs(" + currentLob + ", " + NUM_LOBS_FIXED_PER_TRANSACTION + ")");
                    jdbc.connection.commit();
                }

                // remove the function
                jdbc.update("DROP FUNCTION fixLobs(numeric, numeric)");
                jdbc.connection.commit();
            }
        } catch (Exception e) {
            // Any failure, whether SQL or otherwise, is reported under the
            // upgradovatDBChybaOpravyLobu key.
            throw new FixLobsOwnerRTException("upgradovatDBChybaOpravyLobu", e);
        }
    }
	
	/**
	 * Central servers never need it. Without blob authorization it is needed only when the trigger
	 * function exists; with it, it is needed when the function is missing or its source lacks the
	 * company role.
	 */
	private boolean isEnsureLobPermsNeeded(String function, Map<String, String> regexReplacementList) {
		if (settings.isCentralServer()) return false;
		
		if (!isBlobAuthSupported()) return function != null;
		
		return function == null || isRoleInWPrilohaDataTriggerWrong(function, regexReplacementList);
	}
	
	boolean isFixLobPermsNeeded(String function, Map<String, String> regexReplacementList) {
		// Only settings with blob authorization (Pg90 and Pg9x) ever need the ownership fix.
		return isBlobAuthSupported() && (function == null || isRoleInWPrilohaDataTriggerWrong(function, regexReplacementList));
	}

	private boolean isBlobAuthSupported() {
		// False for central settings and for any settings outside the TalretroSettings hierarchy.
		return settings instanceof TalretroSettings && ((TalretroSettings)settings).isBlobAuthSupported();
	}
	
	private String getLobTriggerFunction(Connection conn) {
		JdbcTemplate jdbc = new JdbcTemplate(conn);
		return jdbc.queryForString("SELECT prosrc FROM pg_proc WHERE proname = 'wprilohadatagrantlargeobject'");
	}
	
    private boolean isRoleInWPrilohaDataTriggerWrong(String trigger, Map<String, String> regexReplacementList) {
        // The quoted role string is compiled as a pattern and searched anywhere in the function
        // source.
        return !Pattern.compile(regexReplacementList.get(FIRMA_ROLE_REGEX)).matcher(trigger).find();
    }

	/**
	 * Create pairs defining regex replacement in SQL upgrade files.
	 * 
	 * @return create pairs defining regex replacement in SQL upgrade files
	 */
	public static Map<String, String> createRegexReplacementPairs(String dbName) {
		Map<String, String> regexReplacementList = new HashMap<>();

		// The role key is added only for a non-null name.
		String firmaRole = getFirmaRoleQuoted(dbName);
		if (firmaRole != null) {
			regexReplacementList.put(FIRMA_ROLE_REGEX, Matcher.quoteReplacement(firmaRole));
		}

		String dbNameQuoted = getDbNameQuoted(dbName);
		regexReplacementList.put(FIRMA_DBNAME_REGEX, Matcher.quoteReplacement(dbNameQuoted));
		
		// The admin user is the configured database connection user, inserted unquoted.
		regexReplacementList.put(ADMIN_USER_REGEX, DatabaseManagerFactory.instance().getDbConnConfig().user());
		
		VersionInfo versionInfo = SVNInfo.fetchVersion("talretro-server");
		// Produces the version, the text " rev " and the revision, or UNKNOWN when no version info
		// is found; the result is wrapped in single quotes as an SQL literal.
		String version = (versionInfo != null
				? (versionInfo.getVersion() + " rev " + versionInfo.getRevision())
				: "UNKNOWN");
		regexReplacementList.put(APP_VERSION_REGEX, "'" + version + "'");

		// Variables load last, so a variable file with the same key replaces an earlier entry.
		loadVariables(regexReplacementList);
		return regexReplacementList;
	}

	private static void loadVariables(Map<String, String> regexReplacementList) {
		try {
			String[] classPaths = WSFileUtil.getFilesPathsFromResources("resources/sql/var/", null, ".var");
			// With no variable files the map is returned unchanged, after an info log.
			if (classPaths == null || classPaths.length == 0) {
				LOG.info("Nebyly nalezeny zadne SQL promenne");
				return;
			}
			
			// Sorting fixes the order in which files are processed.
			Arrays.sort(classPaths);

            for (String filepath : classPaths) {
                // A leading slash is added before the resource is read.
                filepath = "/" + filepath;
                String name = FilenameUtils.getName(filepath);
                if (!name.isEmpty()) {
                    // Example: a file named foo.var gives the key %foo%, whose value is the file
                    // content.
                    name = "%" + FilenameUtils.removeExtension(name) + "%";
                    String variable = WSFileUtil.readResourceContent(filepath);
                    regexReplacementList.put(Matcher.quoteReplacement(name), variable);
                }
            }
			
		} catch (IOException e) {
			LOG.error("I/O error while reading database variables: " + e.getMessage(), e);
			// Read failures surface as WSServerRTException, which aborts whichever operation built
			// the map.
			throw new WSServerRTException("Nastal problém při načítání SQL proměnných", e);
		}
	}

	/**
	 * Najde v tabulce poslední úspěšně zavedený SQL skript a vrací jeho číslo.
	 *
	 * @param con - připojení k databázi
	 * @return číslo posledního úspěšně zavedeného skriptu
	 * @throws WSServerRTException
	 */
	public static int findLastVersion(Connection con) throws WSServerRTException {
		return findLastVersion(new JdbcTemplate(con));
	}

    public static int findLastVersion(JdbcTemplate jdbc) throws WSServerRTException {
    	try {
    		// Takes the highest dbversion among rows whose needreimport flag is 't'; a
    		// JdbcException is rethrown with its underlying SQLException preferred.
    		return jdbc.queryForInt("SELECT max(dbversion) FROM dbversion"
    				+ " WHERE needreimport = 't'");
    
    	} catch (JdbcException e) {
    		Exception ex = e.preferSQLException();
    		LOG.error(ex);
    		throw new WSServerRTException("findLastVersion", ex);
    	}
    }

	public boolean isDatabaseSchemaOld(Connection con) throws WSServerRTException {
		// Valid only for central settings; company helpers get an IllegalStateException.
		if (!getSettings().isCentralServer()) throw new IllegalStateException("Metodu isDatabaseSchemaOld lze pouzit jenom pro centralni server.");
		
		// A central schema below version 7 counts as old.
		return findLastVersion(con) < 7;
	}

	public IDbUtilSettings getSettings() {
		return settings;
	}

    /**
     * Central servers have no import paths and no LOB script; they use csupgrade and cstest
     * scripts under upgrade/cs/ and target DB_CENTRAL_VERSION. The subclasses differ only in their
     * first create file.
     */
    abstract static class CentralServerSettings implements IDbUtilSettings {

			public String[] getSqlImportPaths() {
				return new String[] {};
			}

			@Override
			public String getSqlUpgradeFilePrefix() {
				return "csupgrade";
			}

			@Override
			public String getSqlUpgradeFilePostfix() {
				return ".sql";
			}

			@Override
			public String getSqlTestFilePrefix() {
				return "cstest";
			}

			@Override
			public String getSqlUpgradePath() {
				return "upgrade/cs/";
			}

			@Override
			public String getSqlTestPath() {
				return "upgrade/cs/test/";
			}

			public String getSqlLobPermsName() {
				return null;
			}

	    	public int getDbRequiredVersion() {
				return DB_CENTRAL_VERSION;
			}

			public boolean isCentralServer() {
				return true;
			}
    }

    static class CentralServerSettings_Pg8x extends CentralServerSettings {
			public String[] getSqlCreateFile() {
				return new String[] { "cscreate-pg8x.sql", "cscreate.sql" };
			}
    }

    static class CentralServerSettings_Pg9x extends CentralServerSettings {
			public String[] getSqlCreateFile() {
				return new String[] { "cscreate-pg9x.sql", "cscreate.sql" };
			}
    }

    /**
     * Shared company settings: upgrade and test prefixes under upgrade/ with target
     * DB_FIRMA_VERSION. Subclasses supply import paths, create files, the LOB script name and the
     * blob authorization flag.
     */
    abstract static class TalretroSettings implements IDbUtilSettings {

			@Override
			public String getSqlUpgradeFilePrefix() {
				return "upgrade";
			}

			@Override
			public String getSqlUpgradeFilePostfix() {
				return ".sql";
			}

			@Override
			public String getSqlTestFilePrefix() {
				return "test";
			}

			@Override
			public String getSqlUpgradePath() {
				return "upgrade/";
			}

			@Override
			public String getSqlTestPath() {
				return "upgrade/test/";
			}

	    	public int getDbRequiredVersion() {
				return DB_FIRMA_VERSION;
			}

			public boolean isCentralServer() {
				return false;
			}

            /**
             * Drives both isEnsureLobPermsNeeded and isFixLobPermsNeeded through
             * isBlobAuthSupported.
             */
            public abstract boolean isBlobAuthSupported();
    }

    static class TalretroSettings_Pg8x extends TalretroSettings {

		/**
		 * Imports the non-deferred changelog/ directory and has no blob authorization.
		 */
		public String[] getSqlImportPaths() {
			return new String[] {
					"ciselniky/",
					"data/",
					"lok-ciselniky/",
					"changelog/",
					"zurnal/"
					};
		}

		public String[] getSqlCreateFile() {
			return new String[] { "create0-pg8x.sql", "create1.sql", "create2.sql", "create3.sql",
				    "activity/activiti.postgres.create.identity.sql",
				    "activity/activiti.postgres.create.engine.sql",
				    "activity/activiti.postgres.create.history.sql",
				    "activity/activiti.postgres.create.roles.sql",
				    "activity/activiti.postgres.create.flexibee.sql"
				    };
		}
		
		public String getSqlLobPermsName() {
			return "ensure-pg8x";
		}

		public boolean isBlobAuthSupported() {
			return false;
		}
    }

    static class TalretroSettings_Pg9x extends TalretroSettings {

		/**
		 * Imports changelog-deferred/, matching updateDatabase, which uses that directory from
		 * 90100.0 on.
		 */
		public String[] getSqlImportPaths() {
			return new String[] {
					"ciselniky/",
					"data/",
					"lok-ciselniky/",
					"changelog-deferred/",
					"zurnal/"
					};
		}

		public String[] getSqlCreateFile() {
			return new String[] { "create0-pg9x.sql", "create1.sql", "create2.sql", "create3.sql",
				    "activity/activiti.postgres.create.identity.sql",
				    "activity/activiti.postgres.create.engine.sql",
				    "activity/activiti.postgres.create.history.sql",
				    "activity/activiti.postgres.create.roles.sql",
                    "activity/activiti.postgres.create.flexibee.sql"
				    };
		}
		
		public String getSqlLobPermsName() {
			return "ensure-pg9x";
		}

		public boolean isBlobAuthSupported() {
			return true;
		}
    }

    static class TalretroSettings_Pg90 extends TalretroSettings_Pg9x {

		/**
		 * Inherits the Pg9x create files, LOB script and blob authorization but imports changelog/
		 * in place of changelog-deferred/.
		 */
		public String[] getSqlImportPaths() {
			return new String[] {
					"ciselniky/",
					"data/",
					"lok-ciselniky/",
					"changelog/",
					"zurnal/"
					};
		}
    }

	private static String getFirmaRoleQuoted(String firmaId) {
        if (firmaId == null) {
			return null;
		}
        
        DbConnConfig dbConnConfig = DatabaseManagerFactory.instance().getDbConnConfig();
        // The role name comes from the configured name mangling and is wrapped in double quotes as
        // a quoted SQL identifier; a null id returns null.
        String roleName = dbConnConfig.nameMangling().createCompanyRoleName(firmaId);
        return '"'+roleName+'"';
	}

	private static String getDbNameQuoted(String dbName) {
        if (dbName == null) {
			return null;
		}
        
        DbConnConfig dbConnConfig = DatabaseManagerFactory.instance().getDbConnConfig();
        // The mangled database name is wrapped in double quotes as a quoted SQL identifier; a null
        // name returns null.
        String mangledDbName = dbConnConfig.nameMangling().mangleDbName(dbName);
		return '"'+mangledDbName+'"';
	}
}
