/*
 * Keeps a pool of ready-made company databases in PostgreSQL so that a new company can be had by
 * renaming one instead of building it from scratch. On startup a background thread runs
 * precreateDatabases, which stops early on an expired warranty or a missing license or bundle,
 * clears long-lasting records, and then, if the configured count is non-zero, first updates old
 * pre-created databases and then tops up every legislative code to that count. When a company is
 * requested, hasCreatedCompany rebuilds the same legislative code to claim a matching record, and
 * createCompany renames that database and role to the final name. main wires the same components
 * by hand for a standalone run.
 */
package cz.talretro.service;

import cz.talretro.api.BundleAccessor;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.server.CommandLineParser;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.DatabaseManagerImpl;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.database.BasicDbConnConfig;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.PgsqlCentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.monitor.DummyServerThreadPoolMonitor;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.sql.SqlSchemaUpdateException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSDatabaseUtil;
import cz.talretro.util.WSStringUtils;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.StatInfo;
import cz.talretro.vo.TypOrgInfo;
import cz.talretro.vo.license.License;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;

import javax.annotation.PostConstruct;

import org.codehaus.classworlds.ClassWorld;
import org.codehaus.classworlds.DuplicateRealmException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Spravuje predzakladane firmy v databazi PostgreSQL.
 *
 */
public class PrecreateHelper {

	private static final Logger LOG = LoggerFactory.getLogger(PrecreateHelper.class);

	/**
	 * Starts every legislative code, and through precreateCompany also every pre-created database
	 * name, which is the code followed by "_" and the cs_prefirma id.
	 */
	private static final String PRECREATE_COMPANY_PREFIX = "#_";

	private final ServerConfiguration serverConfig;

	private final DbConnConfig dbConnConfig;

	private final ServerDbConnManager dbConnManager;

	private final CentralServerDatabase csDatabase;

	private final CompanyDatabase companyDatabase;

	/**
	 * Loaded lazily by getDefaultSkupina; a null from getDefaultGroup is not cached, so the lookup
	 * is repeated on the next call.
	 */
	private OpaqueId defaultSkupina;

	public PrecreateHelper(ServerConfiguration serverConfig, DbConnConfig dbConnConfig,
						   ServerDbConnManager dbConnManager, CentralServerDatabase csDatabase,
						   CompanyDatabase companyDatabase) {
		LOG.debug("PrecreateHelper(serverConfig={}, dbConnConfig={}, dbConnManager={}, csDatabase={}, " +
				"companyDatabase={})", serverConfig, dbConnConfig, dbConnManager, csDatabase, companyDatabase);

		this.serverConfig = serverConfig;
		this.dbConnConfig = dbConnConfig;
		this.dbConnManager = dbConnManager;
		this.csDatabase = csDatabase;
		this.companyDatabase = companyDatabase;
	}

	/**
	 * Runs once the container has built the bean; the work goes to its own named thread so startup
	 * does not wait for it, and any exception is only logged.
	 */
	@PostConstruct
	public void startPrecreateDatabase() {
		LOG.debug("startPrecreateDatabase()");
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					precreateDatabases();
				} catch (Exception e) {
					LOG.error("Precreated databases coud not be precreated!", e);
				}
			}
		}, "DbPrecreateThread").start();
	}


	public void precreateDatabases() throws SqlSchemaUpdateException {
		LOG.debug("precreateDatabases()");

		// Starts as true so that a VerificatorException from the warranty check leaves it true and
		// nothing is pre-created.
		boolean warrantyExpired = true;
		try {
			warrantyExpired = csDatabase.isWarrantyExpired(false);
		} catch (VerificatorException e) {
			// ignore, ok
		}
		if (warrantyExpired) {
			return;
		}

		int precreateCount = serverConfig.getPrecreateCount();
		LicenseHelper licenseHelper = createLicenseHelper();
		BundleAccessor bundleAccessor = createBundleAccessor();
		if (licenseHelper == null || bundleAccessor == null) {
			// nastala chyba pri vytvareni licencni obalky
			return;
		}

		// smazat dlouho trvajici zaznamy
		csDatabase.deleteLongLasting(companyDatabase);

		// A count of zero skips updating and creating, but the long-lasting cleanup above still
		// runs.
		if (precreateCount != 0) {
			updateCompanies();
			// potom vytvorit potrebny pocet predzalozenych firem
			createCommonCompanies(licenseHelper, bundleAccessor);
			createDemoCompanies(licenseHelper, bundleAccessor);
		}

		LOG.info("Precreating company database finished.");
	}

	/**
	 * Returns null when the application license cannot be read; precreateDatabases treats null as
	 * a reason to stop.
	 */
	private LicenseHelper createLicenseHelper() {
		LicenseHelper licenseHelper = CsLicenseHelper.instance(this.getDefaultSkupina());
		try {
			License license = licenseHelper.getApplicationLicense();
			licenseHelper.setLicense(license);
			return licenseHelper;
		} catch (WSServerException | VerificatorException exc) {
			LOG.error("Coult not create licenseHelper, returning null.", exc);
			return null;
		}
	}

	private BundleAccessor createBundleAccessor() {
		return CompanyManager.instance().getBundleAccessor(Locale.ENGLISH);
	}

	/**
	 * For each supported state and each organisation type it offers, companies are created until
	 * the count of records pre-created or being created for that code reaches the configured
	 * count. The count is re-read from the central database after each creation, so records made
	 * by other creators are included. Example: count 3 and 1 existing record gives two creations.
	 * A failed creation returns from the whole method, skipping all remaining types.
	 */
	private void createCommonCompanies(LicenseHelper licenseHelper, BundleAccessor bundleAccessor) {
		final int precreateCount = serverConfig.getPrecreateCount();
		for (StatInfo statInfo : StatInfo.getStaty(bundleAccessor)) {
			if (statInfo.isSupported(licenseHelper)) {
				for (TypOrgInfo typOrgInfo : statInfo.getDostupneOrg(licenseHelper)) {
					String kodLeg = getLegislativeCode(statInfo, typOrgInfo, false);
					CreateCompanyInfo ccInfo = getCreateCompanyInfo(statInfo, typOrgInfo, kodLeg, false);
					int zalNeboVytvarenych = this.csDatabase.countPrecreatedOrCreating(kodLeg);
					while (zalNeboVytvarenych < precreateCount) {
						if (!precreateCompany(ccInfo, kodLeg)) {
							return;
						}
						zalNeboVytvarenych = this.csDatabase.countPrecreatedOrCreating(kodLeg);
					}
				}
			}
		}
	}

	/**
	 * Demo companies are made only for the first state and its first organisation type; the
	 * "demo_" part of the code keeps their count separate from the common companies of the same
	 * type.
	 */
	private void createDemoCompanies(LicenseHelper licenseHelper, BundleAccessor bundleAccessor) {
		final int precreateCount = serverConfig.getPrecreateCount();
		StatInfo statInfo = StatInfo.getStaty(bundleAccessor)[0];
		TypOrgInfo typOrgInfo = statInfo.getDostupneOrg(licenseHelper)[0];
		String kodLeg = getLegislativeCode(statInfo, typOrgInfo, true);
		CreateCompanyInfo demoCcInfo = getCreateCompanyInfo(statInfo, typOrgInfo, kodLeg, true);
		int zalNeboVytvorenychDemo = this.csDatabase.countPrecreatedOrCreating(kodLeg);
		while (zalNeboVytvorenychDemo < precreateCount) {
			if (!precreateCompany(demoCcInfo, kodLeg)) {
				return;
			}
			zalNeboVytvorenychDemo = this.csDatabase.countPrecreatedOrCreating(kodLeg);
		}
	}

	/**
	 * Claims one old record at a time until findOldAndSetUpdating returns null. The connections of
	 * the company are closed in finally even when the schema update throws; in that case the
	 * exception propagates and markPrefirmaAsCreated is not called for the claimed record.
	 */
	private void updateCompanies() throws SqlSchemaUpdateException {
		OpaqueId oldDbId = this.csDatabase.findOldAndSetUpdating();
		while (oldDbId != null) {
			String dbName = this.csDatabase.findPrefirmaDbName(oldDbId);
			DatabaseInfo dbInfo = new DatabaseInfo();
			dbInfo.setDbNazev(dbName);
			dbInfo.setLicenseGroup(this.getDefaultSkupina());
			try {
				CompanyDatabase.updateDatabase(() -> dbConnManager.getJDBCConnection(dbName), dbInfo);
			} finally {
				this.dbConnManager.closeForCompany(dbName);
			}
			this.csDatabase.markPrefirmaAsCreated(oldDbId);
			oldDbId = this.csDatabase.findOldAndSetUpdating();
		}
	}

	private static String getLegislativeCode(StatInfo statInfo, TypOrgInfo typOrgInfo, boolean isDemo) {
		return getLegislativeCode(statInfo.getKod(), typOrgInfo.getUniqueCode(), isDemo);
	}

	/**
	 * Example: state code "CZ", unique code "X_PU" and isDemo true give "#_demo_" followed by
	 * machineName applied to "CZ_X_PU".
	 */
	private static String getLegislativeCode(String statInfoCode, String typOrgInfoUniqueCode, boolean isDemo) {
		return PRECREATE_COMPANY_PREFIX + (isDemo ? "demo_" : "")
				+ WSStringUtils.machineName(statInfoCode + "_" + typOrgInfoUniqueCode);
	}

	/**
	 * The legislative code is used as the company name; the accounting kind is set only for
	 * entrepreneur organisation types, "UCTO" for double-entry and "DE" otherwise.
	 */
	private CreateCompanyInfo getCreateCompanyInfo(StatInfo statInfo, TypOrgInfo typOrgInfo, String prefix,
												   boolean isDemoFirma) {
		CreateCompanyInfo ccInfo = new CreateCompanyInfo();
		ccInfo.setNazev(prefix);
		ccInfo.setFillDemo(isDemoFirma);
		ccInfo.setStat(statInfo.getKod());
		ccInfo.setTypOrganizace(typOrgInfo.getDbKod());
		if(TypOrgInfo.isPodnikatel(typOrgInfo.getDbKod())) {
			ccInfo.setUcto(typOrgInfo.isPodvojUcto() ? "UCTO" : "DE");
		}
		ccInfo.setPodvojUcto(typOrgInfo.isPodvojUcto());

		return ccInfo;
	}

	private OpaqueId getDefaultSkupina() {
		if (this.defaultSkupina == null) {
			this.defaultSkupina = this.csDatabase.getDefaultGroup();
		}
		return this.defaultSkupina;
	}


	/**
	 * Zalozi novou firmu (predzalozi) a aktualizuje register informaci o databazich
	 *
	 * @return true kdyz uspesne vytvorena firma.
	 */
	private boolean precreateCompany(CreateCompanyInfo ccInfo, String kodLeg) {
		LOG.debug("precreateCompany(ccInfo={}, kodLeg={})", ccInfo, kodLeg);

		// A fresh id makes the database name unique within its code, for example kodLeg "#_x" and
		// id 7 give "#_x_7".
		OpaqueId newIdCsPrefirma = this.csDatabase.getNextIdCsPrefirma();

		ccInfo.setDbNazev(kodLeg + "_" + newIdCsPrefirma);
		boolean created = false;
		// The record is registered before the database is built so that the counting loops already
		// see it; finally marks it created on success or deletes it otherwise, including when
		// createPreDatabase throws.
		try {
			//nejprve zaregistrovat firmu k zalozeni v centralni databazi
			this.csDatabase.createPrefirma(newIdCsPrefirma, ccInfo, kodLeg);

			// potom zalozit databazi
			created = this.companyDatabase.createPreDatabase(ccInfo, this.dbConnConfig.user(),
					this.getDefaultSkupina());
		} finally {
			if (created) {
				this.csDatabase.markPrefirmaAsCreated(newIdCsPrefirma);
			} else {
				this.csDatabase.deletePrefirma(newIdCsPrefirma);
			}
		}
		return created;
	}

	/**
	 * Testuje, zda existuje predzalozena databaze odpovidajici dane firmy.
	 *
	 * @return OpaqueId v tabulce cs_prefirma, kdyz je nastaveno, ze se ma prejmenovat.
	 */
	public OpaqueId hasCreatedCompany(CreateCompanyInfo ccInfo) throws SQLException {
		// Builds the organisation type code from the database type code and "PU" for double-entry
		// or "DE" otherwise, then derives the legislative code the same way the creating side
		// does.
		String typOrgUniqueKod = ccInfo.getTypOrganizace() + "_" + (ccInfo.isPodvojUcto() ? "PU" : "DE");
		String kodLeg = getLegislativeCode(ccInfo.getStat(), typOrgUniqueKod, ccInfo.isFillDemo());
		// The second argument tells the lookup whether pre-creation is switched on.
		return this.csDatabase.findAndSetRenaming(kodLeg, serverConfig.getPrecreateCount() != 0);
	}

	/**
	 * Vytvori danou firmu (tzn. prejmenuje databazi a roli z vygenerovaneho nazvu na spravny).
	 */
	public boolean createCompany(Connection postgresDbConnection, OpaqueId idcsprefirma,
								 DatabaseInfo databaseInfo, CreateCompanyInfo ccInfo)
			throws SQLException, SqlSchemaUpdateException {
		LOG.debug("createCompany(connection, idcsprefirma={}, databaseInfo={}, ccInfo={})",
				idcsprefirma, databaseInfo, ccInfo);

		// ok turns true only after both the rename and the revoke succeed; any earlier failure
		// rolls back the connection in finally and rethrows. No commit is issued here, and the
		// method returns true whenever it does not throw.
		boolean ok = false;
		try {
			String prefirmaDbName = this.csDatabase.findPrefirmaDbName(idcsprefirma);
			// With pre-creation switched off the background update never ran for this database, so
			// its schema is updated here before the rename.
			if (this.serverConfig.getPrecreateCount() == 0) {
				// update provadime zde, pouze pokud jeste nedelame predzalozeni (tzn. v opacnem pripade se tu
				// jeste nic nevytvarelo)
				try {
					DatabaseInfo dbUpgradeInfo = new DatabaseInfo();
					dbUpgradeInfo.setLicenseGroup(databaseInfo.getLicenseGroup());
					dbUpgradeInfo.setDbNazev(prefirmaDbName);
					CompanyDatabase.updateDatabase(() -> this.dbConnManager.getJDBCConnection(prefirmaDbName),
							dbUpgradeInfo);
				} finally {
					this.dbConnManager.closeForCompany(prefirmaDbName);
				}
			}

			// Auto-commit is turned off so the rename and the revoke below can be rolled back
			// together.
			postgresDbConnection.setAutoCommit(false);
			WSDatabaseUtil dbUtil = new WSDatabaseUtil(postgresDbConnection, this.dbConnConfig);

			dbUtil.renameDatabaseAndRole(prefirmaDbName, databaseInfo.getDbNazev());
			// odebere pristup uzivateli z konfigurace pripojeni
			dbUtil.revokeAccess(databaseInfo.getDbNazev(), this.dbConnConfig.user());
			ok = true;

		} finally {
			if (!ok) {
				postgresDbConnection.rollback();
			}
		}
		return true;
	}

	public enum PrefirmaState {
		ESTABLISHING,
		ESTABLISHED,
		RENAMING,
		UPDATING
	}

	/**
	 * Main metoda pro predzalozeni databazovych firem.
	 */
	public static void main(String[] args) {

		// The last argument is the count; a parse error is logged and leaves null, which prints
		// the usage line. The full argument array, count included, is still handed to the
		// command-line parser.
		Integer precreateCount = null;
		try {
			if (args.length != 0) {
				precreateCount = Integer.parseInt(args[args.length - 1]);
			}
		} catch (NumberFormatException exc) {
			LOG.error("Invalid precreateCount.", exc);
		}

		if (precreateCount == null) {
			System.out.println("Jako posledni argument ocekavam pocet predzalozenych firem od kazdeho typu.");
			return;
		}

		ServerConfiguration serverConfiguration = CommandLineParser.createParser(args);
		// A null configuration means the arguments were not accepted; help is printed and main
		// ends.
		if (serverConfiguration == null) {
			CommandLineParser.printHelp(PrecreateHelper.class.getCanonicalName());
			return; // already help shown
		}

		serverConfiguration.setPrecreateCount(precreateCount);

		BasicDbConnConfig dbConnConfig = new BasicDbConnConfig(serverConfiguration);
		FlexiContainer.addMainComponent(InstanceNameProvider.class, InstanceNameProvider.DEFAULT);
		FlexiContainer.addMainComponent(ServerThreadPoolMonitor.class, DummyServerThreadPoolMonitor.class);

		ServerDbConnManager serverConnManager = new ServerDbConnManager(dbConnConfig, serverConfiguration);

		//vytvori centralni databazi
		CentralServerDatabase centralServerDatabase = new PgsqlCentralServerDatabase(serverConnManager);
		CompanyDatabase companyDatabase = new CompanyDatabase(centralServerDatabase, serverConnManager);

		DatabaseManager man = new DatabaseManagerImpl(serverConfiguration, dbConnConfig,
				serverConnManager, centralServerDatabase, null, companyDatabase);

		DatabaseManagerFactory.setInstance(man);
		FlexiContainer.addMainComponent(CentralServerDatabase.class, centralServerDatabase);
		FlexiContainer.addMainComponent(DatabaseManager.class, man);

		// testuje, zda se podarilo vytvorit pripojeni do centralni databaze.
		try {
			// The central database is created or updated and then tested; any failure ends the
			// process with status 1.
			centralServerDatabase.createAndUpdateCentralDatabase();
			centralServerDatabase.testDirectConnection();
		} catch (Exception e) {
			LOG.error("Test of connection failed.", e);
			System.exit(1);
		}

		// The "server" realm on this class loader is registered before the CompanyManager that
		// receives the ClassWorld is created; a duplicate realm ends main without an exit status.
		ClassWorld cw = new ClassWorld();
		try {
			cw.newRealm("server", PrecreateHelper.class.getClassLoader());
			FlexiContainer.addMainComponent(CompanyManager.class, new CompanyManager(serverConfiguration, cw, null, man, centralServerDatabase));
			new PrecreateHelper(serverConfiguration, dbConnConfig, serverConnManager, centralServerDatabase, companyDatabase).precreateDatabases();
		} catch (DuplicateRealmException exc) {
			LOG.error("Realm 'server' already registered.", exc);
			return;
		} catch (Exception e) {
			LOG.error("Precreated databases coud not be precreated!", e);
			System.exit(1);
		}

		// Reports the count taken from the configuration, which is the value set from the last
		// argument.
		System.out.println(String.format("Předzaloženo %d firem od každého typu.",
				serverConfiguration.getPrecreateCount()));
	}
}
