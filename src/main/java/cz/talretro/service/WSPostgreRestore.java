package cz.talretro.service;

import cz.talretro.api.AdminHelper;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.sql.CompanySqlSchemaManager;
import cz.talretro.sql.FixLobsOwnerException;
import cz.talretro.sql.IncludeResourceProvider;
import cz.talretro.sql.SqlReplacementSet;
import cz.talretro.sql.SqlScriptException;
import cz.talretro.sql.jdbc.PgDbServer;
import cz.talretro.util.DirectoryDetection;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.RestoreSkipList;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSFileUtil;
import cz.talretro.util.WSOSUtil;
import cz.talretro.util.WSServerUtil;
import cz.talretro.util.WSUtils;
import cz.talretro.util.jdbc.JdbcException;
import cz.talretro.util.jdbc.JdbcPostgresqlUrlCreator;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.util.jdbc.Parameter;
import cz.talretro.util.jdbc.Parameters;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Obnova PostgreSQL dumpu - integrovana s aplikaci.
 */
public class WSPostgreRestore {
	private static final Logger LOG = LoggerFactory.getLogger(WSPostgreRestore.class);
	private static final String DBNAME = ":dbName";
	private static final String HOST = ":host";
	private static final String PORT = ":port";
	private static final String USERNAME = ":username";
	private static final String FILE = ":file";
	private static final String USE_LIST_FILE = ":useListFile";

	private static final String PG_RESTORE_WIN_PATH = "pgsql/bin/pg_restore.exe";
	private static final String PG_RESTORE_LIN_NAME = "pg_restore";
	private static final String PG_RESTORE_LIN2_NAME = "/usr/share/flexibee/bin/pg_restore";
	private static final String PG_RESTORE_MAC = "/Library/TalreTro-PostgreSQL/bin/pg_restore";
	private static final String PG_FILE_OPT = "-f";
	private static final String PG_LIST_OPT = "--list";
	private static final String FILE_LIST_SUFFIX = ".fileList";
	private static final String EXTENSION_LIST_SUFFIX = ".extensionList";
	private static final String EXTENSION_SQL_SUFFIX = ".extensionSql";
	private static final String PG_USE_LIST_OPT = "--use-list=:useListFile";
	private static final String PG_VERSION_OPT = "--version";
	public static final String TABLE_WZURNAL = "wzurnal";
	public static final String TABLE_CHANGELOG = "changelog";
	public static final String TABLE_DBROLE = "dbrole";
	public static final String TABLE_WUZIVATEL = "wuzivatel";

	/** prazdny typ, jehoz pritomnost v dumpu znamena, ze stare pltcl funkce uz byly odstraneny */
	public static final String IS_PLTCL_REMOVED_TYPE = "ispltclremoved";
	/**
	 * This matches both "TYPE public ispltclremoved" and "TYPE ispltclremoved".
	 */
	private static final String IS_PLTCL_REMOVED_TYPE_HEADER_REGEX = "TYPE (public )?" + IS_PLTCL_REMOVED_TYPE;
	// zastrci se pomoci exclude listu
	private static final String[] IS_PLTCL_REMOVED_TYPE_LIST_ITEMS = {"TYPE public " + IS_PLTCL_REMOVED_TYPE};
	/** {@code TYPE public locale_xx} v {@code TOC} dumpu */
	private static final Pattern LOCALE_TYPE_PATTERN = Pattern.compile("TYPE (public )?(locale_([a-z]{2}))");
	/** funkce to_ascii(bytea, name) zakladana pred obnovou misto te z dumpu */
	private static final String TO_ASCII_FUNCTION_SQL =
			"CREATE FUNCTION public.to_ascii(bytea, name) RETURNS text AS 'to_ascii_encname' LANGUAGE internal IMMUTABLE STRICT;";
	/** polozky {@code TOC} funkce to_ascii, ktere se v use-listu zakomentuji */
	private static final String[] TO_ASCII_FUNCTION_LIST_ITEMS = { "FUNCTION public to_ascii(bytea, name)" };

	/** SQL skript s atrapami nahrazujicimi chybejici pltcl funkce */
	public static final String SQL_DUMMY_FUNCTIONS_PATH = "/cz/talretro/sql/resources/replace-tcl/dummy-functions.sql";


	/**
	 * pg_restore ignores use-list lines that start with a semicolon.
	 */
	private static final String USE_LIST_COMMENT = "; ";

	/** {@code TOC} položka rozšíření při vypsání obsahu archivu pomocí {@code pg_restore --list} */
	private static final Pattern EXTENSION_TOC_PATTERN = Pattern.compile("^\\s*\\d+;\\s+\\d+\\s+\\d+\\s+EXTENSION - (.+?)\\s*$");

	/** {@code TOC} položka komentáře rozšíření při vypsání obsahu archivu pomocí {@code pg_restore --list} */
	private static final Pattern EXTENSION_COMMENT_TOC_PATTERN = Pattern.compile("^\\s*\\d+;\\s+\\d+\\s+\\d+\\s+COMMENT - EXTENSION (.+?)\\s*$");

	/** {@code TOC} položka schématu při vypsání obsahu archivu pomocí {@code pg_restore --list} */
	private static final Pattern SCHEMA_TOC_PATTERN = Pattern.compile("^\\s*\\d+;\\s+\\d+\\s+\\d+\\s+SCHEMA - (\\S+)(?:\\s+.*)?$");

	/** {@code CREATE EXTENSION} příkaz v SQL výstupu {@code pg_restore}, volitelně
	    s předepsaným schématem ({@code WITH SCHEMA <name>}). */
	private static final Pattern CREATE_EXTENSION_PATTERN = Pattern.compile(
			"CREATE\\s+EXTENSION\\s+(?:IF\\s+NOT\\s+EXISTS\\s+)?(\"[^\"]*(?:\"\"[^\"]*)*\"|[^\\s;\"]+)"
			+ "(?:\\s+WITH\\s+SCHEMA\\s+(\"[^\"]*(?:\"\"[^\"]*)*\"|[^\\s;\"]+))?", Pattern.CASE_INSENSITIVE);

	/** Bezpečné SQL identifikátory (jména rozšíření a wrapperů, která se vkládají do SQL bez quotování). */
	private static final Pattern SAFE_IDENTIFIER_PATTERN = Pattern.compile("^[A-Za-z0-9_]+$");

	/**
	 * Jméno schématu, které lze předzaložit - bez whitespace a řídicích znaků. Do SQL se vkládá
	 * přes {@code quote_ident}.
	 */
	private static final Pattern PRE_CREATABLE_SCHEMA_PATTERN = Pattern.compile("^[^\\s\\p{Cc}]+$");

	/** Dostupná rozšíření na cílovém serveru ve výchozí verzi, s příznaky {@code superuser},
	    {@code trusted} a požadavky. */
	private static final String AVAILABLE_EXTENSIONS_SQL = "SELECT v.name, v.superuser, v.trusted," +
			" array_to_string(v.requires, ',') AS requires FROM pg_available_extension_versions v" +
			" JOIN pg_available_extensions e ON e.name = v.name AND e.default_version = v.version";

	/** Foreign-data wrappery daného rozšíření, na které firemní role nemá {@code USAGE}. */
	private static final String EXTENSION_WRAPPERS_WITHOUT_USAGE_SQL =
			"SELECT w.fdwname FROM pg_foreign_data_wrapper w" +
			" JOIN pg_depend d ON d.classid = 'pg_foreign_data_wrapper'::regclass" +
			" AND d.objid = w.oid AND d.deptype = 'e'" +
			" AND d.refclassid = 'pg_extension'::regclass" +
			" JOIN pg_extension e ON e.oid = d.refobjid" +
			" WHERE e.extname = ? AND NOT has_foreign_data_wrapper_privilege(?, w.oid, 'USAGE')";

	/** chybové kódy odmítnutí obnovy kvůli rozšíření */
	private static final String EXTENSION_NOT_AVAILABLE_CODE = "obnovitDBRozsireniNeniNaServeru";
	private static final String EXTENSION_UNSAFE_NAME_CODE = "obnovitDBRozsireniNebezpecneJmeno";

	/** začátek chybových zpráv o rozšíření */
	private static final String EXTENSION_MESSAGE_PREFIX = "PostgreSQL extension '";

	/** schéma rozšíření, pro které archiv žádné schéma nepředepisuje */
	private static final String DEFAULT_EXTENSION_SCHEMA = "public";

	/** maximální délka jména v chybové zprávě */
	private static final int MAX_REPORTED_NAME_LENGTH = 100;

	/**
	 * These are substring fragments for the use-list. Matching lines are commented out and also
	 * never become pre-creation candidates.
	 */
	static final String[] PLPGSQL_FILE_LIST_ITEMS = {
			"SCHEMA - public",
			"COMMENT - SCHEMA public",
			"PROCEDURAL LANGUAGE - plpgsql",
			"EXTENSION - plpgsql",
			"COMMENT - EXTENSION plpgsql",
			// Pltcl
			"PROCEDURAL LANGUAGE - pltcl",
			"EXTENSION - pltcl",
			"COMMENT - EXTENSION pltcl",
			"EXTENSION - unaccent",
			"COMMENT - EXTENSION unaccent",
			"EXTENSION - hypopg",
			"COMMENT - EXTENSION hypopg",
	};

	/** funkce starých verzí v pltcl, které se při obnově vynechají a nahradí atrapami */
	public static final String[] OLD_TCL_FUNCTIONS_TO_EXCLUDE = {
			"FUNCTION public logzurnal()",
			"FUNCTION public logchanges()",
			"FUNCTION public saveextid()",
			"FUNCTION public invoke_deferred_changes_triggers_immediate()",

	};

	/**
	 * Starší funkce a objekty unaccent, které se při obnově vynechají.
	 */
	public static final String[] UNACCENT_FUNCTIONS_TO_EXCLUDE = {
			"FUNCTION public unaccent_init",
			"FUNCTION public unaccent_lexize",
			"TEXT SEARCH TEMPLATE public unaccent",
			"TEXT SEARCH DICTIONARY public unaccent",
	};

	/**
	 * The placeholders are filled in by preparePgRestoreCommand. With --single-transaction and
	 * --exit-on-error, the first failing item rolls back the whole restore. With --no-owner and
	 * --no-acl, objects belong to the connecting company role and the archive's grants are not
	 * applied.
	 */
	private static final String[] RESTORE_PATTERN = { "--dbname=" + DBNAME, "--username=" + USERNAME,
			"--host=" + HOST, "--no-acl", "--single-transaction", "--no-owner", "--port=" + PORT, "--exit-on-error"
	};

	private final String[] restoreCommand;
	private PgPassFileHelper pgPassFileHelper;
	private final String firmaRole;
	private final String dbName;
	private final DbConnConfig dbConnConfig;
	private final int serverVersionNum;
	private final String clientId;
	private final Integer jdbcConnectTimeout;
	private final Integer jdbcLoginTimeout;
	private final boolean cloudInstallation;
	private final boolean asNewCompany;
	private File listFile;
	/**
	 * This is set while the list file is built in the constructor and read in restoreDatabase.
	 */
	private boolean oldTclFunctionsWasReplaced = false;
	/** název typu {@code locale_xx} nalezeného v dumpu, jinak {@code null} */
	private String localeTypeName;
	/** Rozšíření z archivu, která se před obnovou předvytvoří. */
	private List<String> extensionCandidates = Collections.emptyList();
	/** Předepsaná schémata rozšíření podle {@code CREATE EXTENSION ... WITH SCHEMA} z archivu. */
	private Map<String, String> extensionSchemas = Collections.emptyMap();
	/** Heslo firemní role, se kterým se restoruje. Před obnovou se nastaví na náhodné
	    a po jejím dokončení se resetuje na {@code null}. */
	private String restorePassword;
	/** Foreign-data wrappery, na které byl firemní roli dočasně udělen {@code USAGE}
	    (viz {@link #EXTENSION_WRAPPERS_WITHOUT_USAGE_SQL}). Po úspěšné obnově se granty odeberou. */
	private List<String> grantedWrappers = java.util.Collections.emptyList();

	/**
	 * Creates object for restoring Postgresql dump.
	 * @param restoreFile file to restore
	 * @param dbName name of database
	 * @param dbConnConfig DB connection config
	 * @param serverVersionNum postgresql server version number
	 *
	 * @throws WSServerRTException when an error occurs.
	 */
	public WSPostgreRestore(File restoreFile, String dbName, DbConnConfig dbConnConfig, int serverVersionNum, String clientId,
			final List<String> skipTables, final Integer jdbcConnectTimeout, final Integer jdbcLoginTimeout, boolean asNewCompany) throws WSServerRTException {
		firmaRole = dbConnConfig.nameMangling().createCompanyRoleName(dbName);
		this.dbConnConfig = dbConnConfig;
		this.dbName = dbName;
		this.serverVersionNum = serverVersionNum;
		this.clientId = clientId;
		this.jdbcConnectTimeout = jdbcConnectTimeout;
		this.jdbcLoginTimeout = jdbcLoginTimeout;
		this.asNewCompany = asNewCompany;
		this.cloudInstallation = WSUtils.isCloud();
		// null means the OS is unsupported or the binary is missing on Windows or Mac, and such a
		// restore is refused at once.
		String[] pgRestorePath = getPathToPgRestore(serverVersionNum);
		if (pgRestorePath == null || pgRestorePath.length == 0) {
			throw new WSServerRTException("obnovitDBNenalezenNastrojPgRestore");
		}
		ArrayList<String> list = new ArrayList<>();
		list.addAll(Arrays.asList(pgRestorePath));
		list.addAll(Arrays.asList(RESTORE_PATTERN));
		list.add(PG_USE_LIST_OPT);
		list.add(FILE);
		// Resulting order: the pg_restore path and its optional arguments, then the options, then
		// --use-list, and the archive last.
		restoreCommand = list.toArray(new String[list.size()]);
		preparePgRestoreCommand(restoreFile, skipTables);
	}

	/**
	 * Replaces the parameters in the pg_restore command.
	 * @param restoreFile file to restore
	 * @throws WSServerRTException if an error occurs during replacing the parameters in the pg_restore command.
	 */
	private void preparePgRestoreCommand(final File restoreFile, final List<String> skipTables) throws WSServerRTException {
		try {
			WSServerUtil.setParameter(restoreCommand, FILE, restoreFile.getCanonicalPath());
		} catch (IOException ioexc) {
			throw new WSServerRTException("nelzeZiskatJmenoSouboru", ioexc);
		}
		WSServerUtil.setParameter(restoreCommand, DBNAME, dbConnConfig.nameMangling().mangleDbName(dbName));
		WSServerUtil.setParameter(restoreCommand, USERNAME, firmaRole);
		WSServerUtil.setParameter(restoreCommand, HOST, dbConnConfig.host());
		WSServerUtil.setParameter(restoreCommand, PORT, String.valueOf(dbConnConfig.port()));
		// Building the list runs pg_restore --list on the archive, and it also sets
		// oldTclFunctionsWasReplaced, localeTypeName and the extension fields that restoreDatabase
		// uses later.
		this.listFile = createListFile(restoreFile, skipTables);
		WSServerUtil.setParameter(restoreCommand, USE_LIST_FILE, listFile.getAbsolutePath());
	}

	/**
	 * Vygenerovaný {@code TOC} soubor, u obnovy PostgreSQL ten použitý.
	 *
	 * @return {@code TOC} soubor použitý pro obnovu
	 */
	public File getListFile() {
		return listFile;
	}

	private File createListFile(File restoreFile, final List<String> skipTables) {

		List<String> listCommand = new ArrayList<String>();
		File fileList = new File(restoreFile.getPath() + FILE_LIST_SUFFIX);
		File tempFileList = null;
		listCommand.addAll(Arrays.asList(getPathToPgRestore(serverVersionNum)));
		listCommand.add(PG_LIST_OPT);
		listCommand.add(PG_FILE_OPT);
		listCommand.add(fileList.getAbsolutePath());
		listCommand.add(restoreFile.getAbsolutePath());

		ProcessBuilder pb = new ProcessBuilder(listCommand);
		boolean running = true;

		try {
			Process mainProc = pb.start();
			while (running) {
				try {
					// A non-zero exit is turned into an error carrying stderr. A message about an
					// unsupported version gets its own error code.
					if (mainProc.waitFor() == 0) {
						running = false;
					} else {
						String cmd = StringUtils.join(listCommand, ' ');
						String err = IOUtils.toString(mainProc.getErrorStream(), Charset.defaultCharset());
						final String errCode = err.contains("unsupported version") ? "obnovitDBUnsupportedVersion" : "obnovitDBChybaListObjektuDumpu";
						throw new PgRestoreRTException(errCode, cmd, err);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					mainProc.destroy();
					throw new WSServerRTException("chybaPriVytvareniSeznamuElementuDumpu", e);
				}
			}
			tempFileList = new File(fileList.getAbsolutePath() + "~");
			List<String> commentedLinesContent = new ArrayList<>(Arrays.asList(PLPGSQL_FILE_LIST_ITEMS));
			commentedLinesContent.addAll(Arrays.asList(TO_ASCII_FUNCTION_LIST_ITEMS));
			// Each excluded item is listed in both the schema-qualified and the unqualified form,
			// so either TOC spelling matches. The to_ascii function is instead created in
			// restoreDatabase from TO_ASCII_FUNCTION_SQL.
			commentedLinesContent.addAll(withoutSchemaPublic(TO_ASCII_FUNCTION_LIST_ITEMS));

			// dump bez typu ispltclremoved obsahuje stare pltcl funkce
			if (!WSFileUtil.isFileContainsRegex(fileList.getAbsolutePath(), IS_PLTCL_REMOVED_TYPE_HEADER_REGEX)) {
				// protoze neni definovany typ IS_PLTCL_REMOVED_TYPE, je treba
				// 1) tyto funkce zakomentovat
				// 2) nahradit je prázdnými funkcemi
				oldTclFunctionsWasReplaced = true;
				commentedLinesContent.addAll(Arrays.asList(OLD_TCL_FUNCTIONS_TO_EXCLUDE));
				commentedLinesContent.addAll(withoutSchemaPublic(OLD_TCL_FUNCTIONS_TO_EXCLUDE));
			} else {
				// typ IS_PLTCL_REMOVED_TYPE se zakomentuje a vytvori se pred obnovou
				commentedLinesContent.addAll(Arrays.asList(IS_PLTCL_REMOVED_TYPE_LIST_ITEMS));
				commentedLinesContent.addAll(withoutSchemaPublic(IS_PLTCL_REMOVED_TYPE_LIST_ITEMS));
			}
			// Only the first locale_xx type in the TOC is used. It is excluded here and created as
			// an empty type before pg_restore runs.
			detectLocaleTypeName(fileList).ifPresent(name -> {
				localeTypeName = name;
				commentedLinesContent.add("TYPE public " + name);
				commentedLinesContent.add("TYPE " + name);
			});			
			// Only the data of these tables is skipped. Their definitions are still restored, and
			// the names are taken to be in schema public.
			for (String skipTable : skipTables) {
				commentedLinesContent.add("TABLE DATA public " + skipTable + " ");
			}
			// přidám UNACCENT funkce
			commentedLinesContent.addAll(Arrays.asList(UNACCENT_FUNCTIONS_TO_EXCLUDE));
			commentedLinesContent.addAll(withoutSchemaPublic(UNACCENT_FUNCTIONS_TO_EXCLUDE));
			// A skip list that cannot be read only produces a warning, and the restore continues
			// without it.
			try {
				commentedLinesContent.addAll(readRestoreSkipListItems(RestoreSkipList.getFile()));
			} catch (IOException exc) {
				// soubor se seznamem neni pro obnovu nutny
				LOG.warn("Soubor {} se nepodařilo načíst, položky pro vynechání nebudou použity.", RestoreSkipList.getFile().getAbsolutePath(), exc);
			}
			// This must run after every exclusion has been added to commentedLinesContent. An
			// extension whose TOC line is commented out (for example plpgsql or unaccent) must not
			// become a pre-creation candidate. In a cloud installation this is skipped,
			// extensionCandidates stays empty and preCreateExtensions does nothing.
			if (!cloudInstallation) {
				// zjisti rozšíření archivu, která se před obnovou předvytvoří
				detectExtensionsToPreCreate(restoreFile, fileList, commentedLinesContent);
			}
			// Any TOC line that contains one of the collected fragments as a substring is prefixed
			// with the use-list comment mark. pg_restore then skips that item.
			WSFileUtil.copyFileAndCommentLines(fileList.getAbsolutePath(), tempFileList.getAbsolutePath(), USE_LIST_COMMENT, commentedLinesContent);
			// vymena souboru
			fileList.delete();
			// The original list is replaced by the commented copy. The finally block removes the
			// temporary file if the rename did not happen.
			tempFileList.renameTo(fileList);

		} catch (IOException exc) {
			throw new WSServerRTException("chybaPriVytvareniSeznamuElementuDumpu", exc);
		} finally {
			if (tempFileList != null) {
				tempFileList.delete();
			}
		}
		return fileList;
	}

	/** Najde v {@code TOC} archivu název typu {@code locale_xx}. */
	private static Optional<String> detectLocaleTypeName(File fileList) throws IOException {
		try (Stream<String> lines = Files.lines(fileList.toPath())) {
			return lines
					.map(LOCALE_TYPE_PATTERN::matcher)
					.filter(Matcher::find)
					.map(matcher -> matcher.group(2))
					.findFirst();
		}
	}

	/**
	 * Načte položky pro vynechání při obnově ze souboru a zaloguje je.
	 *
	 * @param skipListFile soubor s položkami pro vynechání
	 *
	 * @return nalezené položky
	 *
	 * @throws IOException
	 *           v případě, že při pokusu o načtení souboru došlo k chybě
	 */
	static List<String> readRestoreSkipListItems(final File skipListFile) throws IOException {
		List<String> skipItems = RestoreSkipList.readItems(skipListFile);
		if (!skipItems.isEmpty()) {
			LOG.warn("Při obnově budou podle souboru {} vynechány položky: {}", skipListFile.getAbsolutePath(), skipItems);
		}
		return skipItems;
	}

	/**
	 * vrátí položky vstupu s odstraněným {@code "public "}
	 *
	 * @param input
	 * @return položky vstupu bez {@code "public "}
	 */
	public static List<String> withoutSchemaPublic(String[] input) {
	    // Every occurrence of "public " is removed. For example, "FUNCTION public logzurnal()"
	    // becomes "FUNCTION logzurnal()".
	    return Stream.of(input)
	            .map(s -> s.replace("public ", ""))
	            .collect(Collectors.toList());
	}

	/**
	 * Determines, which extensions backup archive contains and marks them to pre-creating.
	 */
	private void detectExtensionsToPreCreate(File restoreFile, File fileList, List<String> commentedLinesContent) throws IOException {
		List<String> tocLines = Files.readAllLines(fileList.toPath(), StandardCharsets.UTF_8);
		List<String> candidates = selectExtensionsToPreCreate(tocLines, commentedLinesContent);
		if (candidates.isEmpty()) {
			return;
		}
		extensionCandidates = candidates;
		extensionSchemas = parsePrescribedSchemas(readCreateExtensionStatements(restoreFile, tocLines, candidates));
	}

	/**
	 * Vybere rozšíření z {@code TOC}, jejichž řádky se v {@code use-list}u nezakomentují.
	 */
	static List<String> selectExtensionsToPreCreate(List<String> tocLines, List<String> commentedLinesContent) {
		return extractExtensionNames(
				tocLines
				.stream()
				.filter(line -> !isCommentedOut(line, commentedLinesContent))
				.collect(Collectors.toList()));
	}

	static boolean isCommentedOut(String line, List<String> commentedLinesContent) {
		// The match is by substring, the same rule the use-list copy applies, so the candidates
		// agree with what pg_restore will skip.
		return commentedLinesContent.stream().anyMatch(line::contains);
	}

	/** vytáhne z outputu {@code pg_restore --list/-l} jména rozšíření, unikátní a v pořadí výskytu */
	static List<String> extractExtensionNames(List<String> tocLines) {
		// Example: "2; 3079 16384 EXTENSION - abc" gives "abc". A name seen again is kept only
		// once, at its first position.
		List<String> names = new ArrayList<>();
		for (String line : tocLines) {
			Matcher matcher = EXTENSION_TOC_PATTERN.matcher(line);
			if (matcher.matches() && !names.contains(matcher.group(1))) {
				names.add(matcher.group(1));
			}
		}
		return names;
	}

	/**
	 * Zakomentuje (značkou {@value #USE_LIST_COMMENT}) v {@code TOC} všechny řádky kromě položek
	 * zadaných rozšíření.
	 */
	static List<String> keepOnlyExtensions(List<String> tocLines, List<String> extensionNames) {
		// This is the reverse of the use-list, so pg_restore emits only the CREATE EXTENSION
		// statements of the given extensions.
		List<String> result = new ArrayList<>(tocLines.size());
		for (String line : tocLines) {
			Matcher matcher = EXTENSION_TOC_PATTERN.matcher(line);
			result.add(matcher.matches() && extensionNames.contains(matcher.group(1))
					? line
					: USE_LIST_COMMENT + line);
		}
		return result;
	}

	private String readCreateExtensionStatements(File restoreFile, List<String> tocLines, List<String> names) throws IOException {
		File useListFile = new File(restoreFile.getPath() + EXTENSION_LIST_SUFFIX);
		File sqlFile = new File(restoreFile.getPath() + EXTENSION_SQL_SUFFIX);
		// pg_restore with -f writes an SQL script and does not connect to a database. Both helper
		// files are deleted even when this fails.
		try {
			writeLines(useListFile, keepOnlyExtensions(tocLines, names));
			List<String> command = new ArrayList<String>(Arrays.asList(getPathToPgRestore(serverVersionNum)));
			command.add(PG_USE_LIST_OPT.replace(USE_LIST_FILE, useListFile.getAbsolutePath()));
			command.add(PG_FILE_OPT);
			command.add(sqlFile.getAbsolutePath());
			command.add(restoreFile.getAbsolutePath());
			Process mainProc = new ProcessBuilder(command).start();
			boolean running = true;
			while (running) {
				try {
					if (mainProc.waitFor() == 0) {
						running = false;
					} else {
						String cmd = StringUtils.join(command, ' ');
						String err = IOUtils.toString(mainProc.getErrorStream(), Charset.defaultCharset());
						throw new PgRestoreRTException("obnovitDBChybaListObjektuDumpu", cmd, err);
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					mainProc.destroy();
					throw new WSServerRTException("chybaPriVytvareniSeznamuElementuDumpu", e);
				}
			}
			return new String(Files.readAllBytes(sqlFile.toPath()), StandardCharsets.UTF_8);
		} finally {
			useListFile.delete();
			sqlFile.delete();
		}
	}

	/** z výstupu {@code pg_restore} (standardní SQL formát) vybere {@code CREATE EXTENSION}
	    příkazy s explicitně předepsaným schématem (v pořadí výskytu) */
	static Map<String, String> parsePrescribedSchemas(String sql) {
		// Only statements with WITH SCHEMA are kept, and a later statement for the same extension
		// overwrites an earlier one. Example: CREATE EXTENSION IF NOT EXISTS "a""b" WITH SCHEMA
		// ext gives a"b -> ext. Extensions without an entry fall back to public in
		// prescribedSchema.
		Map<String, String> schemas = new LinkedHashMap<>();
		Matcher matcher = CREATE_EXTENSION_PATTERN.matcher(sql);
		while (matcher.find()) {
			if (matcher.group(2) != null) {
				schemas.put(unquoteIdentifier(matcher.group(1)), unquoteIdentifier(matcher.group(2)));
			}
		}
		return schemas;
	}

	/** odstraní obalení {@code "}, jinak vrátí identifikátor beze změny */
	private static String unquoteIdentifier(String identifier) {
		// The length check keeps a lone quote character from being stripped into an invalid
		// substring. Doubled quotes inside are unescaped, so "x""y" gives x"y.
		if (identifier.length() > 1 && identifier.startsWith("\"") && identifier.endsWith("\"")) {
			return identifier.substring(1, identifier.length() - 1).replace("\"\"", "\"");
		}
		return identifier;
	}

	/** Rozšíření je potřeba předvytvořit jako superuser, pokud vyžaduje superusera a zároveň
	    není {@code trusted}. */
	static boolean requiresPreCreation(boolean superuser, boolean trusted) {
		// A trusted extension can be created without a superuser, so only one that needs a
		// superuser and is not trusted has to be pre-created.
		return superuser && !trusted;
	}

	/** Je jméno bezpečný SQL identifikátor? */
	static boolean isSafeIdentifier(String identifier) {
		// null and the empty string are rejected. Extension and wrapper names that pass are
		// concatenated into SQL unquoted.
		return identifier != null && SAFE_IDENTIFIER_PATTERN.matcher(identifier).matches();
	}

	/** Lze schéma tohoto jména předzaložit (token bez whitespace a řídicích znaků)? */
	static boolean isPreCreatableSchemaName(String schema) {
		return schema != null && PRE_CREATABLE_SCHEMA_PATTERN.matcher(schema).matches();
	}

	/** Očistí název z dumpu před zalogováním/vložením do chybové zprávy. Řídicí znaky a Unicode
	    separátory řádků a odstavců nahrazuje otazníkem a zkrátí název na
	    {@value #MAX_REPORTED_NAME_LENGTH} znaků. */
	static String sanitizeName(String name) {
		// Control characters and line or paragraph separators from the archive cannot break a log
		// line or message. Example: a 150-character name becomes its first 100 characters plus
		// "...".
		String stripped = name.replaceAll("[\\p{Cc}\\p{Zl}\\p{Zp}]", "?");
		return stripped.length() > MAX_REPORTED_NAME_LENGTH
				? stripped.substring(0, MAX_REPORTED_NAME_LENGTH) + "..."
				: stripped;
	}

	/** Zakomentuje v {@code TOC} položky {@code COMMENT - EXTENSION} zadaných rozšíření. */
	static List<String> commentOutExtensionComments(List<String> tocLines, List<String> extensionNames) {
		List<String> result = new ArrayList<>(tocLines.size());
		for (String line : tocLines) {
			// COMMENT ON EXTENSION requires owning the extension. The company role does not own an
			// extension the superuser created, and with --exit-on-error that entry would end the
			// restore.
			Matcher matcher = EXTENSION_COMMENT_TOC_PATTERN.matcher(line);
			result.add(matcher.matches() && extensionNames.contains(matcher.group(1))
					? USE_LIST_COMMENT + line
					: line);
		}
		return result;
	}

	/** Zakomentuje v {@code TOC} položky {@code SCHEMA} zadaných schémat. */
	static List<String> commentOutSchemas(List<String> tocLines, List<String> schemaNames) {
		List<String> result = new ArrayList<>(tocLines.size());
		for (String line : tocLines) {
			// A schema that was already created here would make pg_restore's CREATE SCHEMA fail,
			// which ends the restore under --exit-on-error.
			Matcher matcher = SCHEMA_TOC_PATTERN.matcher(line);
			result.add(matcher.matches() && schemaNames.contains(matcher.group(1))
					? USE_LIST_COMMENT + line
					: line);
		}
		return result;
	}

	/** Namapuje předepsaná schémata na první rozšíření, které je předepisuje. */
	static Map<String, String> extensionsByPrescribedSchema(Collection<String> extensions, Map<String, String> prescribedSchemas) {
		Map<String, String> schemas = new LinkedHashMap<>();
		for (String extension : extensions) {
			// putIfAbsent keeps the first extension for each schema. Example: plan {a, b}, both in
			// ext: {ext=a}. An extension without a prescribed schema maps to public.
			schemas.putIfAbsent(prescribedSchema(extension, prescribedSchemas), extension);
		}
		return schemas;
	}

	private static void writeLines(File file, List<String> lines) throws IOException {
		// The file is overwritten in UTF-8 and always ends with a newline.
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Předvytvoří rozšíření archivu před obnovou a ověří, že jsou na cílovém serveru dostupná.
	 */
	private void preCreateExtensions(Connection firmaCon, WSDatabaseUtil dbUtil) throws SQLException, IOException {
		if (cloudInstallation || extensionCandidates.isEmpty()) {
			return;
		}
		Map<String, Boolean> plan = planPreCreation(
				extensionCandidates,
				readAvailableExtensions(firmaCon),
				readInstalledExtensions(firmaCon),
				restoreCommandText());
		// Every planned name is checked before any schema or extension is created, so an unsafe
		// name stops the restore before it changes anything.
		for (String extension : plan.keySet()) {
			requireSafeExtensionName(extension, restoreCommandText());
		}
		List<String> createdBySuperuser = preCreatedAsSuperuser(plan);
		Map<String, String> extensionsBySchema = extensionsByPrescribedSchema(plan.keySet(), extensionSchemas);
		Map<String, String> quotedSchemas = quoteSchemas(firmaCon, extensionsBySchema.keySet());
		List<String> createdSchemas = createMissingSchemas(firmaCon, dbUtil, extensionsBySchema, quotedSchemas);
		for (Map.Entry<String, Boolean> step : plan.entrySet()) {
			preCreateExtension(firmaCon, dbUtil, step.getKey(), step.getValue(), quotedSchemas);
		}
		// Only objects created by the superuser, or schemas created here, are commented out of the
		// use-list. Extensions created under the company role are owned by that role, so
		// pg_restore can handle their entries.
		if (!createdBySuperuser.isEmpty() || !createdSchemas.isEmpty()) {
			// předvytvořené objekty se v use-listu zakomentují
			excludePreCreatedFromUseList(createdBySuperuser, createdSchemas);
			grantWrapperUsage(firmaCon, dbUtil, createdBySuperuser);
		}
	}

	/**
	 * Vrátí jména schémat zakódovaná pomocí {@code quote_ident}.
	 */
	private static Map<String, String> quoteSchemas(Connection firmaCon, Collection<String> schemas) throws SQLException {
		// Schema names are quoted by the server, so the DDL built from them follows the server's
		// quoting rules.
		Map<String, String> quoted = new LinkedHashMap<>();
		try {
			JdbcTemplate template = new JdbcTemplate(firmaCon);
			for (String schema : schemas) {
				quoted.put(schema, template.queryForSingle(
						"SELECT quote_ident(?)",
						rs -> rs.getString(1),
						null,
						Parameters.string(schema)));
			}
			return quoted;
		} catch (JdbcException exc) {
			throw new SQLException(exc.getMessage(), exc.getCause());
		}
	}

	/**
	 * Založí chybějící předepsaná schémata s vlastníkem firemní rolí a vrátí jejich jména.
	 * Pokud schéma chybí a založit ho nelze, obnovu odmítne.
	 */
	private List<String> createMissingSchemas(Connection firmaCon, WSDatabaseUtil dbUtil, Map<String, String> extensionsBySchema, Map<String, String> quotedSchemas) throws SQLException {
		Map<String, String> missing = new LinkedHashMap<>();
		// The first pass only validates, and the second creates. A name that cannot be created, or
		// a schema that is missing, stops the restore before any CREATE SCHEMA runs.
		for (Map.Entry<String, String> prescribed : extensionsBySchema.entrySet()) {
			String existing = findExistingSchema(firmaCon, prescribed.getKey());
			if (existing == null && isPreCreatableSchemaName(prescribed.getKey())) {
				missing.put(prescribed.getKey(), prescribed.getValue());
			} else {
				requireExistingSchema(prescribed.getValue(), prescribed.getKey(), existing, restoreCommandText());
			}
		}
		if (missing.isEmpty()) {
			return Collections.emptyList();
		}
		for (Map.Entry<String, String> schema : missing.entrySet()) {
			try {
				// The schema name is inserted as quoted by the server's quote_ident, and the
				// schema is owned by the company role.
				dbUtil.executeQuery("CREATE SCHEMA " + quotedSchemas.get(schema.getKey()) + " AUTHORIZATION " + quotedFirmaRole() + ";");
			} catch (SQLException exc) {
				LOG.warn("Schéma {} předepsané rozšířením {} se nepodařilo předzaložit.",
						new Object[] {sanitizeName(schema.getKey()), sanitizeName(schema.getValue()), exc});
				// A creation failure is reported with the same refusal as a schema that does not
				// exist.
				throw refuseMissingSchema(schema.getValue(), schema.getKey(), restoreCommandText());
			}
		}
		return new ArrayList<>(missing.keySet());
	}

	/**
	 * Sestaví plán předvytvoření rozšíření včetně jejich požadavků. Rozšíření, které na serveru
	 * není dostupné, obnovu odmítne.
	 *
	 * @return jméno rozšíření -> {@code true}, pokud se předvytváří jako superuser; v pořadí předvytvoření
	 */
	static Map<String, Boolean> planPreCreation(List<String> candidates, Map<String, AvailableExtension> available, Set<String> installed, String command) {
		PreCreationPlan plan = new PreCreationPlan();
		for (String candidate : candidates) {
			AvailableExtension availableCandidate = available.get(candidate);
			if (availableCandidate == null) {
				// A refusal here is thrown before any DDL, because planning runs first in
				// preCreateExtensions.
				throw refuseRestore(EXTENSION_NOT_AVAILABLE_CODE,
						EXTENSION_MESSAGE_PREFIX + sanitizeName(candidate)
								+ "' contained in the backup is not available on this database server."
								+ " Install it on the server and restore the backup again.", command);
			}
			// Extensions that do not need a superuser are left to pg_restore. They are still
			// checked for availability above.
			if (availableCandidate.needsPreCreation()) {
				addToPlan(candidate, available, installed, command, plan);
			}
		}
		return plan.steps();
	}

	/**
	 * Přidá rozšíření do plánu až za jeho dosud nenainstalované požadavky.
	 */
	private static void addToPlan(String extension, Map<String, AvailableExtension> available, Set<String> installed, String command, PreCreationPlan plan) {
		// The resolving set keeps the recursion from looping on cyclic requirements. An extension
		// that is met again while it is still being resolved is skipped, so each extension appears
		// once, in the order of its first completed resolution.
		if (!plan.startResolving(extension)) {
			return;
		}
		AvailableExtension availableExtension = available.get(extension);
		for (String requirement : availableExtension.requires()) {
			if (installed.contains(requirement)) {
				continue;
			}
			if (!available.containsKey(requirement)) {
				throw refuseRestore(EXTENSION_NOT_AVAILABLE_CODE,
						EXTENSION_MESSAGE_PREFIX + sanitizeName(extension) + "' contained in the backup requires extension '"
								+ sanitizeName(requirement) + "', which is not available on this database server."
								+ " Install it on the server and restore the backup again.", command);
			}
			// Requirements go into the plan before the extension itself, each with its own
			// superuser flag. Example: candidate a requires b, and b is not installed: steps = {b,
			// a}.
			addToPlan(requirement, available, installed, command, plan);
		}
		plan.add(extension, availableExtension.needsPreCreation());
	}

	/** Jména rozšíření předvytvářených jako superuser, v pořadí plánu */
	static List<String> preCreatedAsSuperuser(Map<String, Boolean> plan) {
		return plan.entrySet().stream().filter(Map.Entry::getValue).map(Map.Entry::getKey).collect(Collectors.toList());
	}

	/** Načte dostupná rozšíření cílového serveru */
	private static Map<String, AvailableExtension> readAvailableExtensions(Connection firmaCon) throws SQLException {
		try {
			// Joining on default_version leaves one row per name. If a name still appears twice,
			// the first row wins. A null requires list becomes an empty list.
			return new JdbcTemplate(firmaCon).query(AVAILABLE_EXTENSIONS_SQL,
					rs -> Map.entry(
							rs.getString("name"),
							new AvailableExtension(
									requiresPreCreation(rs.getBoolean("superuser"), rs.getBoolean("trusted")),
									splitRequirements(rs.getString("requires")))),
					new Parameter[0]).stream().collect(
							Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue, (first, second) -> first));
		} catch (JdbcException exc) {
			throw new SQLException(exc.getMessage(), exc.getCause());
		}
	}

	private static Set<String> readInstalledExtensions(Connection firmaCon) throws SQLException {
		try {
			return new HashSet<>(new JdbcTemplate(firmaCon).query(
					"SELECT extname FROM pg_extension",
					rs -> rs.getString("extname"),
					new Parameter[0]));
		} catch (JdbcException exc) {
			throw new SQLException(exc.getMessage(), exc.getCause());
		}
	}

	/** Rozdělí čárkou oddělená jména rozšíření z {@code array_to_string} */
	static List<String> splitRequirements(String requires) {
		// Example: "a,b" gives [a, b], and null or "" gives an empty list. Empty tokens are
		// dropped.
		return List.of(StringUtils.split(StringUtils.defaultString(requires), ','));
	}

	/** Jméno firemní role obalené uvozovkami */
	private String quotedFirmaRole() {
		return WSDatabaseUtil.getWrappedString(firmaRole);
	}

	/**
	 * Vytvoří rozšíření v předepsaném schématu - buď jako superuser, nebo pod firemní rolí
	 * s dočasně uděleným {@code CREATE} na schématu.
	 */
	private void preCreateExtension(Connection firmaCon, WSDatabaseUtil dbUtil, String extension, boolean asSuperuser, Map<String, String> quotedSchemas) throws SQLException {
		String schema = prescribedSchema(extension, extensionSchemas);
		String quotedSchema = quotedSchemas.get(schema);
		// The extension name is concatenated without quoting. This is only acceptable because
		// preCreateExtensions checks every planned name with requireSafeExtensionName before any
		// of them reaches this point.
		String createExtension = "CREATE EXTENSION IF NOT EXISTS " + extension + " WITH SCHEMA " + quotedSchema + ";";
		if (asSuperuser) {
			dbUtil.executeQuery(createExtension);
			return;
		}
		// The CREATE grant is added and revoked only when the role lacked it, so a privilege the
		// role already had is kept.
		boolean grantedNow = !hasCreateOnSchema(firmaCon, schema);
		if (grantedNow) {
			dbUtil.executeQuery("GRANT CREATE ON SCHEMA " + quotedSchema + " TO " + quotedFirmaRole() + ";");
		}
		// SET LOCAL only lasts until the end of the current transaction. Running CREATE EXTENSION
		// under the company role makes that role the owner of the extension objects. RESET ROLE
		// must come before the REVOKE because the grant was made by the connection's own user.
		dbUtil.executeWrappedQuery("SET LOCAL ROLE ?", firmaRole);
		dbUtil.executeQuery(createExtension);
		dbUtil.executeQuery("RESET ROLE;");
		if (grantedNow) {
			dbUtil.executeQuery("REVOKE CREATE ON SCHEMA " + quotedSchema + " FROM " + quotedFirmaRole() + ";");
		}
	}

	/** Odmítne obnovu, pokud jméno rozšíření není bezpečný SQL identifikátor. */
	static void requireSafeExtensionName(String extension, String command) {
		if (!isSafeIdentifier(extension)) {
			throw refuseRestore(EXTENSION_UNSAFE_NAME_CODE, EXTENSION_MESSAGE_PREFIX + sanitizeName(extension)
					+ "' cannot be created because its name is not a plain SQL identifier.", command);
		}
	}

	private boolean hasCreateOnSchema(Connection firmaCon, String schema) throws SQLException {
		try {
			return new JdbcTemplate(firmaCon).queryForSingle(
					"SELECT has_schema_privilege(?, ?, 'CREATE')",
					rs -> rs.getBoolean(1),
					Boolean.TRUE,
					Parameters.string(firmaRole),
					Parameters.string(schema));
		} catch (JdbcException exc) {
			throw new SQLException(exc.getMessage(), exc.getCause());
		}
	}

	private List<String> readWrappersWithoutUsage(Connection firmaCon, String extension) throws SQLException {
		try {
			// The parameter order follows the query: the extension name first, then the role.
			return new JdbcTemplate(firmaCon).query(
					EXTENSION_WRAPPERS_WITHOUT_USAGE_SQL,
					rs -> rs.getString(1),
					Parameters.string(extension),
					Parameters.string(firmaRole));
		} catch (JdbcException exc) {
			throw new SQLException(exc.getMessage(), exc.getCause());
		}
	}

	/** Udělí firemní roli {@code USAGE} na wrappery předvytvořených rozšíření. Wrapper, jehož
	 * jméno není bezpečný SQL identifikátor ({@link #isSafeIdentifier}), přeskočí s varováním.
	 * Udělené wrappery si zapamatuje v {@link #grantedWrappers}. */
	private void grantWrapperUsage(Connection firmaCon, WSDatabaseUtil dbUtil, List<String> preCreatedExtensions) throws SQLException {
		// grantedWrappers is replaced, not extended, and only the wrappers granted here are
		// revoked later. A foreign server in the archive needs USAGE on its wrapper, and the
		// company role did not get it when the superuser created the extension.
		List<String> granted = new ArrayList<>();
		for (String extension : preCreatedExtensions) {
			for (String wrapper : readWrappersWithoutUsage(firmaCon, extension)) {
				if (isSafeIdentifier(wrapper)) {
					dbUtil.executeWrappedQuery("GRANT USAGE ON FOREIGN DATA WRAPPER " + wrapper + " TO ?", firmaRole);
					granted.add(wrapper);
				} else {
					LOG.warn("Jméno foreign-data wrapperu '{}' rozšíření '{}' není holý SQL identifikátor"
							+ " - firemní role na něm USAGE pro obnovu nedostane.",
							sanitizeName(wrapper), extension);
				}
			}
		}
		grantedWrappers = granted;
	}

	/** Odebere firemní roli {@code USAGE} udělený v {@link #grantWrapperUsage}. */
	private void revokeWrapperUsage(WSDatabaseUtil dbUtil) throws SQLException {
		for (String wrapper : grantedWrappers) {
			dbUtil.executeWrappedQuery("REVOKE USAGE ON FOREIGN DATA WRAPPER " + wrapper + " FROM ?", firmaRole);
		}
		// Clearing the list makes a second revoke call do nothing.
		grantedWrappers = java.util.Collections.emptyList();
	}

	/** Vrátí jméno schématu, pokud v databázi existuje, jinak {@code null}. */
	private static String findExistingSchema(Connection firmaCon, String schema) throws SQLException {
		try {
			// The name is compared exactly, so the spelling must match the stored schema name.
			return new JdbcTemplate(firmaCon).queryForSingle(
					"SELECT nspname FROM pg_namespace WHERE nspname = ?",
					rs -> rs.getString(1),
					null,
					Parameters.string(schema));
		} catch (JdbcException exc) {
			throw new SQLException(exc.getMessage(), exc.getCause());
		}
	}

	/** Schéma, které archiv předepisuje rozšíření, jinak {@value #DEFAULT_EXTENSION_SCHEMA}. */
	static String prescribedSchema(final String extension, final Map<String, String> prescribedSchemas) {
		return prescribedSchemas.getOrDefault(extension, DEFAULT_EXTENSION_SCHEMA);
	}

	/** Odmítne obnovu, pokud předepsané schéma rozšíření neexistuje. */
	static void requireExistingSchema(String extension, String prescribed, String existing, String command) {
		if (existing == null) {
			throw refuseMissingSchema(extension, prescribed, command);
		}
	}

	/**
	 * Výjimka odmítnutí obnovy kvůli chybějícímu předepsanému schématu rozšíření.
	 */
	private static PgRestoreRTException refuseMissingSchema(String extension, String prescribed, String command) {
		return refuseRestore("obnovitDBRozsireniChybiSchema", EXTENSION_MESSAGE_PREFIX + sanitizeName(extension)
				+ "' is to be created in schema '" + sanitizeName(prescribed)
				+ "', which does not exist in the restored database. Restoring such a backup is not supported:"
				+ " re-create the extension in the default schema 'public' in the source database and take a new backup."
				+ " Alternatively list both 'EXTENSION - " + sanitizeName(extension) + "' and 'COMMENT - EXTENSION "
				+ sanitizeName(extension)
				+ "' in pg_restore_skip_list.txt to restore the backup without that extension.", command);
	}

	/** Do již sestaveného {@code use-list}u přidá komentáře pro komentáře předvytvořených rozšíření
	    a pro předvytvořená schémata, aby se v průchodu {@code pg_restore} nevytvářely znovu. */
	private void excludePreCreatedFromUseList(final List<String> preCreatedExtensions, final List<String> preCreatedSchemas) throws IOException {
		List<String> tocLines = Files.readAllLines(listFile.toPath(), StandardCharsets.UTF_8);
		writeLines(listFile,
				commentOutSchemas(commentOutExtensionComments(tocLines, preCreatedExtensions), preCreatedSchemas));
	}

	/**
	 * Vytvoří výjimku odmítnutí obnovy.
	 */
	private static PgRestoreRTException refuseRestore(final String errorCode, final String message, final String command) {
		return new PgRestoreRTException(errorCode, command, message);
	}

	private String restoreCommandText() {
		return StringUtils.join(restoreCommand, ' ');
	}

	/**
	 * Dostupné rozšíření: zda se předvytváří jako superuser a jeho požadavky.
	 */
	static final class AvailableExtension {
		/**
		 * True when the extension needs a superuser and is not trusted, as decided by
		 * requiresPreCreation.
		 */
		private final boolean needsPreCreation;
		private final List<String> requires;

		AvailableExtension(boolean needsPreCreation, List<String> requires) {
			this.needsPreCreation = needsPreCreation;
			this.requires = requires;
		}

		boolean needsPreCreation() {
			return needsPreCreation;
		}

		List<String> requires() {
			return requires;
		}
	}

	private static final class PreCreationPlan {
		/**
		 * Insertion order is the creation order, and the value tells whether the step runs as
		 * superuser.
		 */
		private final Map<String, Boolean> steps = new LinkedHashMap<>();
		private final Set<String> resolving = new HashSet<>();

		boolean startResolving(String extension) {
			return resolving.add(extension);
		}

		void add(String extension, boolean asSuperuser) {
			steps.put(extension, asSuperuser);
		}

		Map<String, Boolean> steps() {
			return steps;
		}
	}

	/**
	 * Restores database
	 *
	 * @param firmaCon connection to database.
	 * @throws WSServerRTException when an error occurs.
	 */
	public void restoreDatabase(Connection firmaCon) throws WSServerRTException {
		try {
			WSDatabaseUtil dbUtil = new WSDatabaseUtil(firmaCon, dbConnConfig);

			preCreateExtensions(firmaCon, dbUtil);

			// 90000 is PostgreSQL 9.0 in server_version_num form. plpgsql has to be created
			// explicitly only on older servers.
			if (serverVersionNum < 90000) {
				addPLPGSQL(dbUtil);
			}

			// Exactly one of the two applies: dummy replacements for the excluded pltcl functions,
			// or the empty ispltclremoved type that was left out of the use-list.
			if (oldTclFunctionsWasReplaced) {
				createDummyFunctionsReplacedInDump(dbUtil);
			} else {
				// typ ispltclremoved se v use-listu vynechal, vytvori se zde
				dbUtil.executeQuery("CREATE TYPE public." + IS_PLTCL_REMOVED_TYPE + ";");
			}

			if (localeTypeName != null) {
				// typ locale_xx se v use-listu vynechal, vytvori se zde
				dbUtil.executeQuery("CREATE TYPE public." + localeTypeName + ";");
			}
			
			// funkce to_ascii se v use-listu vynechala, vytvori se zde
			final String sql = TO_ASCII_FUNCTION_SQL;
			dbUtil.executeQuery(sql);

			// Nastaveni hesla. Bez hesla je pri jine konfiguraci pg_hba nez trust prihlaseni k DB neuspesne.
			// Heslo je nahodne pri kazde obnove a po dokonceni obnovy se resetuje.
			this.restorePassword = generateRestorePassword();
			dbUtil.alterCompanyRolePassword(dbName, restorePassword);

			dbUtil.executeWrappedQuery("GRANT ALL ON SCHEMA public TO ?", firmaRole);

			// pripravim .pgpass soubor
			this.pgPassFileHelper = new PgPassFileHelper(dbConnConfig.host(), String.valueOf(dbConnConfig.port()), firmaRole, restorePassword, clientId);

			// musim commitnout DDL
			firmaCon.commit();

			// spustime pgrestore
			ProcessBuilder pb = new ProcessBuilder(restoreCommand);
			pgPassFileHelper.applyTo(pb);
			Process mainProc = pb.start();
			boolean running = true;
			boolean interrupted = false;
			while (running) {
				try {
					if (mainProc.waitFor() == 0) {
						running = false;
					} else {
						String cmd = StringUtils.join(restoreCommand, ' ');
						String err = IOUtils.toString(mainProc.getErrorStream(), Charset.defaultCharset());
						throw new PgRestoreRTException("obnovitDBChybaPrikazu", cmd, err);
					}
				} catch (InterruptedException exc) {
					interrupted = true;
				}
			}
			if (interrupted) {
				Thread.currentThread().interrupt();
			}

			// tyto upravy probihaji pod firemni roli
			try (Connection firmaRoleCon = openFirmaRoleConnection()) {
				firmaRoleCon.setAutoCommit(true);
				WSDatabaseUtil firmaRoleDbUtil = new WSDatabaseUtil(firmaRoleCon, dbConnConfig);
				if (asNewCompany) {
					cleanupAddonTables(firmaRoleDbUtil);
					markAutomationUsersDeleted(firmaRoleDbUtil);
				}
				updateActualRole(firmaRoleDbUtil);
				// exec must exist before alterTablesOwner and alterSequencesOwner, whose generated
				// statements call public.exec.
				addExecFunction(firmaRoleDbUtil);
				alterTablesOwner(firmaRoleDbUtil);
				alterSequencesOwner(firmaRoleDbUtil);
				if (asNewCompany) {
					regenerateCompanyUuid(firmaRoleCon, firmaRoleDbUtil);
				}
			}

			// vlastnika funkci meni puvodni spojeni
			alterFunctionsOwner(dbUtil, serverVersionNum);

			SqlReplacementSet replacements = CompanyDatabase.createRegexReplacementPairs(dbName);
			SqlReplacementSet includeReplacements = new IncludeResourceProvider().getReplacements();
			// The restored database version is read under the company role while the temporary
			// password still works.
			try (Connection firmaRoleCon = openFirmaRoleConnection()) {
				replacements.setRestoredDbVersion(readRestoredDbVersion(firmaRoleCon));
			}
			CompanySqlSchemaManager schemaManager = new CompanySqlSchemaManager(firmaCon, replacements, includeReplacements);
			schemaManager.restoreOwners();

			schemaManager.setupLobPermissionManagement();
			// The fix below runs on a new connection, which only sees state committed here.
			firmaCon.commit();

			try (Connection firmaRoleCon = openFirmaRoleConnection()) {
				firmaRoleCon.setAutoCommit(false);
				new CompanySqlSchemaManager(firmaRoleCon, replacements, includeReplacements).fixLobPermissionIfSupported();
				firmaRoleCon.commit();
			}

			// This reset comes after the last company-role connection, and restorePassword is
			// cleared so the finally block does not reset it a second time.
			dbUtil.alterCompanyRolePassword(dbName, null);
			this.restorePassword = null;
			// odebereme granty USAGE udelene pri predvytvoreni rozsireni
			revokeWrapperUsage(dbUtil);
			// A potvrdit.
			firmaCon.commit();

		} catch (SQLException | SqlScriptException | FixLobsOwnerException exc) {
			// SQL and script failures all map to a single permissions error code, and every
			// IOException maps to the pg_restore-not-found code.
			throw new WSServerRTException("obnovitDBChybaPrideleniPrav", exc);
		} catch (IOException ioexc) {
			throw new WSServerRTException("obnovitDBNenalezenPgRestore", ioexc);
		} finally {
			// po neuspesne obnove resetujeme docasne heslo, aby v DB nezustalo
			resetRestorePasswordBestEffort(firmaCon);
			if (pgPassFileHelper != null) {
				pgPassFileHelper.rollBackPgPassFileChanges();
			}
			// The use-list is deleted after success as well, so the file from getListFile no
			// longer exists once this method returns.
			if (listFile != null) {
				listFile.delete();
			}
		}
	}

	private void resetRestorePasswordBestEffort(Connection firmaCon) {
		if (restorePassword == null) {
			return;
		}
		try {
			// zahodime rozpracovanou transakci a heslo resetujeme
			firmaCon.rollback();
			new WSDatabaseUtil(firmaCon, dbConnConfig).alterCompanyRolePassword(dbName, null);
			firmaCon.commit();
		} catch (SQLException exc) {
			LOG.warn("Nepodařilo se resetovat dočasné heslo firemní role '{}' po neúspěšné obnově.", firmaRole, exc);
		} finally {
			// The field is cleared even if the reset failed, so the reset is never retried.
			restorePassword = null;
		}
	}

	/** Nahodne 40 znaku dlouhe heslo pro docasne prihlaseni pri obnove */
	private static String generateRestorePassword() {
		// 20 random bytes encode to 40 lowercase hex characters.
		byte[] bytes = new byte[20];
		new SecureRandom().nextBytes(bytes);
		return new String(Hex.encodeHex(bytes));
	}

	/**
	 * Opens a connection as the company role using the temporary restore password.
	 * @return otevřené připojení k databázi dumpu pod firemní rolí; po práci ho volající zavře
	 * @throws SQLException když se nepodaří vytvořit připojení
	 */
	private Connection openFirmaRoleConnection() throws SQLException {
		String url = new JdbcPostgresqlUrlCreator(WSPostgreRestore.class.getSimpleName(), jdbcConnectTimeout, jdbcLoginTimeout).createFor(dbConnConfig.host(), dbConnConfig.port(), dbConnConfig.nameMangling().mangleDbName(dbName));
		// This only succeeds while restorePassword is set, between setting the role password and
		// resetting it.
		return DriverManager.getConnection(url, firmaRole, restorePassword);
	}

	/** {@code dbversion} obnoveného dumpu */
	private int readRestoredDbVersion(Connection firmaRoleCon) throws SQLException {
		try {
			return new JdbcTemplate(firmaRoleCon).queryForInt("select max(dbversion) from dbversion");
		} catch (JdbcException exc) {
			throw new SQLException(exc.getMessage(), exc.getCause());
		}
	}

	/**
	 * Adds 'exec' function.
	 *
	 * @param dbUtil DB utils
	 */
	private void addExecFunction(WSDatabaseUtil dbUtil) throws SQLException {
		final String addExecFunction = "create or replace function public.exec(text) returns void as $$ begin execute $1; end; $$ language plpgsql;";
		dbUtil.executeQuery(addExecFunction);
	}

	/**
	 * Adds 'PLPGSQL' language in case of version lower than postgres 9.
	 *
	 * @param dbUtil DB utils
	 */
	private void addPLPGSQL(WSDatabaseUtil dbUtil) throws SQLException {
		final String addExecFunction = "create procedural language plpgsql;";
		dbUtil.executeQuery(addExecFunction);
	}

	/**
	 * Create prepared functions to replace deleted functions in pltcl language.
	 *
	 * @param dbUtil DB utils
	 */
	private void createDummyFunctionsReplacedInDump(WSDatabaseUtil dbUtil) throws SQLException, IOException {
		try (final InputStream is = getClass().getResourceAsStream(SQL_DUMMY_FUNCTIONS_PATH)) {
			if (is == null) {
				// A missing resource stops the restore before pg_restore runs.
				throw new WSServerRTException(String.format("Dummy functions to replace Pl/Tcl functions was not found at location %s.", SQL_DUMMY_FUNCTIONS_PATH));
			}
			final String sqlDummyFunctions = IOUtils.toString(is, StandardCharsets.UTF_8);
			dbUtil.executeQuery(sqlDummyFunctions);
		}
	}


	/** Po obnově jako nové firmy odstraní addony a integrace a API uživatele addonů označí jako smazané. */
	private void cleanupAddonTables(WSDatabaseUtil dbUtil) throws SQLException {
		if (dbUtil.existsTable("waddonobject")) {
			dbUtil.executeQuery("DELETE FROM waddonobject");
		}
		if (dbUtil.existsTable("waddon")) {
			// Users are marked deleted before waddon is emptied, because the subquery reads
			// waddon.apiuserid.
			if (dbUtil.existsTable(TABLE_WUZIVATEL)) {
				dbUtil.executeQuery("UPDATE " + TABLE_WUZIVATEL + " SET deleted = true WHERE iduzivatel IN (SELECT apiuserid FROM waddon WHERE apiuserid IS NOT NULL)");
			}
			dbUtil.executeQuery("DELETE FROM waddon");
		}
		if (dbUtil.existsTable("wintegrace")) {
			// Rows that point to an integration are removed before the integrations themselves.
			dbUtil.executeQuery("DELETE FROM wextid WHERE idintegration IS NOT NULL");
			dbUtil.executeQuery("DELETE FROM wintegrace");
		}
	}

	/**
	 * Označí uživatele automatizací vlastněných firmou jako smazané.
	 */
	private void markAutomationUsersDeleted(WSDatabaseUtil dbUtil) throws SQLException {
		// The update runs only when the tables and the ownertypek column exist, so databases
		// without them are left unchanged.
		if (dbUtil.existsTable("wautomation") && dbUtil.existsTable(TABLE_WUZIVATEL) && dbUtil.existsColumn("wautomationtype", "ownertypek")) {
			dbUtil.executeQuery(""
					+ "UPDATE " + TABLE_WUZIVATEL + " u SET deleted = true "
					+ "WHERE EXISTS ("
					+ "SELECT 1 FROM wautomation a"
					+ " JOIN wautomationtype t ON t.idautomationtype = a.idautomationtype"
					+ " WHERE a.iduzivatel = u.iduzivatel AND t.ownertypek = 'automationOwnerType.company'"
					+ ")");
		}
	}

	/**
	 * Set actual database role to 'dbrole'
	 *
	 * @param dbUtil DB utils
	 */
	private void updateActualRole(WSDatabaseUtil dbUtil) throws SQLException {
		if (dbUtil.existsTable(TABLE_DBROLE)) {
			// Every dbrole row is set to the current company role name.
			final String updateRoleSql = "update " + TABLE_DBROLE + " set role = ?";
			dbUtil.executeUpdate(updateRoleSql, firmaRole);
		}
	}

	/**
	 * Pokud je firma obnovena jako nová,
	 * je potřeba vygenerovat nové UUID firmy
	 * @param firmaRoleCon connection opened as firma role
	 * @param dbUtil db utils used for checking table column existence
	 */
	private void regenerateCompanyUuid(Connection firmaRoleCon, WSDatabaseUtil dbUtil) throws SQLException {
		final String tableName = "nnastav";
		final String columnName = "firmauuid";
		// The UUID is regenerated only when nnastav.firmauuid exists.
		if (dbUtil.existsColumn(tableName, columnName)) {
			try {
				FlexiContainer.getMainComponentLazy(AdminHelper.class).regenerateCompanyUuid(firmaRoleCon);
			} catch (JdbcException exc) {
				throw new SQLException(exc.getMessage(), exc.getCause());
			}
		}
	}

	/**
	 * Podmínka vylučující objekty patřící rozšíření (podle {@code pg_depend}).
	 */
	private static String notMemberOfExtension(final String catalog, final String oidColumn) {
		// deptype 'e' marks membership in an extension. catalog is inserted as text and is only
		// called with constant catalog names.
		return " and not exists (select 1 from pg_depend d where d.deptype = 'e' and d.classid = '" + catalog + "'::regclass and d.objid = " + oidColumn + ")";
	}

	/**
	 * Alter tables owner.
	 *
	 * @param dbUtil DB utils
	 */
	private void alterTablesOwner(WSDatabaseUtil dbUtil) throws SQLException {
		// hledame pouze tabulky v public schema, ktere nepatri rozsireni
		String alterTablesOwner = "" +
				"select public.exec('alter table ' || quote_ident(t.table_name) || ' owner to ?')" +
				" from information_schema.tables t" +
				" where t.table_schema = 'public'" +
				" and not exists (select 1 from pg_depend d join pg_class ec on ec.oid = d.objid" +
				" join pg_namespace en on en.oid = ec.relnamespace" +
				" where d.deptype = 'e' and d.classid = 'pg_class'::regclass" +
				" and en.nspname = 'public' and ec.relname = t.table_name)";
		// information_schema exposes no oid, so extension membership is checked by table name in
		// public. Tables that belong to an extension keep their owner.
		dbUtil.executeWrappedQuery(alterTablesOwner, firmaRole);
	}

	/**
	 * Alter functions owner.
	 *
	 * @param dbUtil DB utils
	 */
	private void alterFunctionsOwner(WSDatabaseUtil dbUtil, final int serverVersion) throws SQLException {
		// hledame pouze funkce v public schema, ktere nepatri rozsireni
		final String isAggregateFunction = serverVersion >= 110000 ? "p.prokind = 'a'" : "p.proisagg";
		// Aggregates need ALTER AGGREGATE. Servers from 110000 (PostgreSQL 11) mark them with
		// prokind = 'a' in place of proisagg.
		final String alterFunctionsOwner =
				"select public.exec('alter ' || case when " + isAggregateFunction + " then 'aggregate' else 'function' end || ' '" +
				" || n.nspname || '.' || quote_ident(p.proname) || '(' || oidvectortypes(p.proargtypes) || ') owner to ?')" +
				" from pg_proc p join pg_namespace n on n.oid = p.pronamespace" +
				" where n.nspname = 'public'" +
				notMemberOfExtension("pg_proc", "p.oid");

		dbUtil.executeWrappedQuery(alterFunctionsOwner, firmaRole);
	}

	/**
	 * Alter sequences owner.
	 *
	 * @param dbUtil DB utils
	 */
	private void alterSequencesOwner(WSDatabaseUtil dbUtil) throws SQLException {
		// hledame pouze sequence v public schema, ktere nepatri rozsireni
		String alterSequencesOwner = "" +
				"select public.exec('alter table ' || n.nspname || '.' || quote_ident(c.relname) || ' owner to ?')" +
				" from pg_class c join pg_namespace n on n.oid = c.relnamespace" +
				" where c.relkind = 'S' and n.nspname = 'public'" +
				notMemberOfExtension("pg_class", "c.oid");

		// PostgreSQL accepts ALTER TABLE on a sequence, so sequences change owner through the same
		// statement form.
		dbUtil.executeWrappedQuery(alterSequencesOwner, firmaRole);
	}

	/**
	 * Returns the pg_restore command for the current operating system: the path to pg_restore,
	 * optionally followed by '--flexibee-pg-version' or '--virtual' arguments.
	 * Returns null on an unsupported operating system or when pg_restore is not found
	 * on Windows or Mac.
	 */
	private static String[] getPathToPgRestore(final int serverVersion) {
		if (WSOSUtil.isWindows()) {
			String installLibDir = DirectoryDetection.getInstallDir();
			File pgRestoreFile = new File(installLibDir, PG_RESTORE_WIN_PATH);

			if (pgRestoreFile.exists() == true) {
				return new String[] {pgRestoreFile.getPath()};
			}

		} else if (WSOSUtil.isMac()) {
			File pgRestoreFile = new File(PG_RESTORE_MAC);

			if (pgRestoreFile.exists() == true) {
				return new String[] {PG_RESTORE_MAC};
			}

		} else if (WSOSUtil.isUnix()) {
			File pgRestoreFile = new File(PG_RESTORE_LIN2_NAME);

			// The bundled binary is preferred, with a server-version argument or, failing that,
			// the virtual system property. Without it, pg_restore is taken from PATH, so Unix
			// never returns null.
			if (pgRestoreFile.exists() == true) {
				final String dbServerVersion = PgDbServer.getDatabaseMajorVersion(serverVersion);
				if (dbServerVersion != null) {
					return new String[] {PG_RESTORE_LIN2_NAME, "--flexibee-pg-version", dbServerVersion};
				}
				final String virtual = System.getProperty("virtual");
				if (virtual != null) {
					return new String[] {PG_RESTORE_LIN2_NAME, "--virtual", virtual};
				}
				return new String[] {PG_RESTORE_LIN2_NAME};
			}
			// pg_restore z PATH
			return new String[] {PG_RESTORE_LIN_NAME};
		} else {
			LOG.error("Nepodporovaný operační systém u obnovování.");
		}
		return null;
	}
}
