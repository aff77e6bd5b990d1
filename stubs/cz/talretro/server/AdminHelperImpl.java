/*
 * Stand-in for the company engine's AdminHelper (the server loads it by class name from the
 * engine's package). The server's part is done for real: users and access in the central
 * database, the first administrator, password reset mails, organisation types. The work on a
 * company's own accounting data (its settings, demo data, testing data, automations after a
 * restore, its name from the settings) is the engine's and is left empty here.
 */
package cz.talretro.server;

import cz.talretro.WSApplicationException;
import cz.talretro.api.AdminHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.NamedUserType;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.UserContext;
import cz.talretro.api.changes.HooksHelper;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.service.LicenseHelper;
import cz.talretro.service.WSBusinessException;
import cz.talretro.service.mail.ServerMailer;
import cz.talretro.system.FlexiBeeDaemons;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.jdbc.JdbcTemplate;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.StatInfo;
import cz.talretro.vo.TypOrgInfo;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.UserInfoWithPassword;

import java.io.UnsupportedEncodingException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.mail.internet.MimeUtility;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's part of the administrative operations: users and access in the central database,
 * the first administrator, password reset mails and the organisation types. What lies inside
 * a company's accounting data (its settings, users, demo data, automations) is the company
 * engine's work; those methods say so where they leave it.
 */
public class AdminHelperImpl implements AdminHelper {

	private static final Logger LOG = LoggerFactory.getLogger(AdminHelperImpl.class);

	private final CentralServerDatabase csDatabase;
	private final ServerConfiguration serverConfiguration;
	private final CompanyManager companyManager;
	private final DbConnConfig dbConnConfig;
	private final InstanceNameProvider instanceNameProvider;

	/**
	 * Instances (of a multi-instance cloud; "default" otherwise) whose first administrator exists:
	 * an instance stays initialized, so the central database is asked only until then.
	 */
	private final Set<String> initializedInstances = ConcurrentHashMap.newKeySet();

	public AdminHelperImpl(CentralServerDatabase csDatabase, ServerConfiguration serverConfiguration,
			CompanyManager companyManager, DbConnConfig dbConnConfig, InstanceNameProvider instanceNameProvider) {
		this.csDatabase = csDatabase;
		this.serverConfiguration = serverConfiguration;
		this.companyManager = companyManager;
		this.dbConnConfig = dbConnConfig;
		this.instanceNameProvider = instanceNameProvider;
	}

	/**
	 * The server (the instance of the request) is initialized when its first administrator exists
	 * (the first-user form creates it); the same count decides in
	 * {@link TalreTroConnectorImpl#createOrUpdateAdminUserInfo}.
	 */
	@Override
	public boolean isServerInitialized() {
		final String instance = instanceNameProvider.getCurrent();
		if (!initializedInstances.contains(instance) && csDatabase.findUserInfoCountInternal(null, true) > 0L) {
			initializedInstances.add(instance);
		}
		return initializedInstances.contains(instance);
	}

	/**
	 * The upgrade script records its version in dbversion itself; the server only logs it.
	 */
	@Override
	public void upgradeScriptPerformed(Connection connection, DatabaseInfo databaseInfo, Integer version) {
		LOG.info("Company '{}': upgrade script {} performed.", databaseInfo.getDbNazev(), version);
	}

	@Override
	public void upgradeScriptPerformed(Connection connection, DatabaseInfo databaseInfo, String version) {
		LOG.info("Company '{}': upgrade script {} performed.", databaseInfo.getDbNazev(), version);
	}

	/**
	 * The organisation types of the server's country that the licence allows, named in the
	 * language of the locale.
	 */
	@Override
	public List<TypOrgInfo> getTypOrgInfos(Locale locale, LicenseHelper licenseHelper) throws WSBusinessException {
		final StatInfo stat = StatInfo.getDefaultStatInfo(companyManager.getBundleAccessor(locale));
		return Arrays.asList(stat.getDostupneOrg(licenseHelper));
	}

	/**
	 * The caller checked that nnastav.firmauuid exists; every row gets the same new UUID.
	 */
	@Override
	public void regenerateCompanyUuid(Connection connection) {
		final UUID uuid = UUID.randomUUID();
		new JdbcTemplate(connection).update("update nnastav set firmauuid = ?", (st, i) -> st.setObject(i, uuid));
		LOG.info("Company UUID regenerated: {}", uuid);
	}

	/**
	 * Daemon names and the server's own database login are reserved (a user's database role
	 * would be that login); a name of an existing user is taken.
	 */
	@Override
	public String canUseUsername(String username) {
		if (FlexiBeeDaemons.getByName(username) != null
				|| dbConnConfig.nameMangling().mangleRoleName(username).equalsIgnoreCase(dbConnConfig.user())) {
			return "uzivatelEJmenoRezervovano";
		}
		if (csDatabase.findUser(username, true) != null) {
			return "uzivatelEJmenoExistuje";
		}
		return null;
	}

	@Override
	public void addAdminUser(UserInfoWithPassword user) throws WSBusinessException {
		try {
			TalreTroConnectorImpl.getInstance().createOrUpdateAdminUserInfo(user, user.getPassword());
		} catch (RemoteException e) {
			throw new WSBusinessException(e.getMessage(), e);
		}
		initializedInstances.add(instanceNameProvider.getCurrent());
		LOG.info("First administrator '{}' created.", user.getUsername());
	}

	/**
	 * Daemons are no users of the central database: the user is built here, with rights to every
	 * company of the default group.
	 */
	@Override
	public UserInfo getSystemUser(FlexiBeeDaemons daemon) {
		final UserInfo user = new UserInfo();
		user.setUsername(daemon.getUsername());
		user.setSystemUser(true);
		user.setManageAll(true);
		user.setUserType(NamedUserType.AUTOMATIC);
		user.setLicenseGroup(csDatabase.getDefaultGroup());
		return user;
	}

	/**
	 * Administrators of all companies and administrators of the user's company may back it up.
	 */
	@Override
	public boolean canUserBackup(UserContext userContext) {
		final UserInfo user = userContext.getUser();
		if (user.isManageAll()) {
			return true;
		}
		final DatabaseInfo company = csDatabase.findDatabaseInfo(userContext.getCompanyContext().getCompanyId());
		final AccessInfo access = company == null ? null : csDatabase.findAccessInfo(user, company);
		return access != null && access.isAdmin();
	}

	/**
	 * The server's part is the user's access to the company (central database and database
	 * role). The user's record in the company and its role there are the engine's; a deleted user
	 * is marked in the central database by the caller.
	 */
	@Override
	public void createOrUpdateCompanyUser(UserInfo user, String role, UserContext adminContext, Boolean deleted)
			throws WSBusinessException {
		if (Boolean.TRUE.equals(deleted)) {
			return;
		}
		grantCompanyAccess(user, csDatabase.findDatabaseInfo(adminContext.getCompanyContext().getCompanyId()));
	}

	@Override
	public void sendResetTokenEmail(Locale locale, String email, String username, String token, String resetLink,
			Date validTo) throws WSBusinessException {
		final BundleAccessor bundle = companyManager.getBundleAccessor(locale);
		final String subject = bundle.getMessage("passwordReset.email.subject", "Obnovení hesla");
		final String body = bundle.getMessage("passwordReset.email.body",
				"Dobrý den,\n\npro uživatele %s bylo požádáno o obnovení hesla. Nové heslo nastavíte na adrese\n\n%s\n\n"
						+ "Odkaz platí do %s. Kód pro obnovení: %s\n\nPokud jste o obnovení nežádali, e-mail ignorujte.\n",
				username, resetLink, DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(validTo), token);
		String encodedSubject;
		try {
			encodedSubject = MimeUtility.encodeText(subject, "UTF-8", "B");
		} catch (UnsupportedEncodingException e) {
			encodedSubject = subject;
		}
		final String mail = "To: " + email + "\r\nSubject: " + encodedSubject
				+ "\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + body;
		FlexiContainer.getMainComponent(ServerMailer.class).send(mail, serverConfiguration.getSmtpConf());
	}

	/** The company's settings are accounting data of the engine; the server holds none of them. */
	@Override
	public void initializeFirmaNastaveni(DatabaseInfo databaseInfo, CompanyInfo companyInfo) {
	}

	/**
	 * The server's part is the creator's access to the new company; the users of the company
	 * itself (createUsers) are the engine's.
	 */
	@Override
	public void manageUsersInNewDatabase(DatabaseInfo databaseInfo, UserInfo user, UserContext userContext,
			boolean createUsers) throws WSBusinessException {
		grantCompanyAccess(user, databaseInfo);
	}

	/** Demo data are accounting data of the engine; the server holds none of them. */
	@Override
	public void initializeDemoData(DatabaseInfo databaseInfo, CompanyInfo companyInfo) {
	}

	/** Preparing a company for tests is the engine's (its data and hooks); nothing on the server. */
	@Override
	public void initializeTesting(HttpServletRequest request, HooksHelper hooksHelper) {
	}

	/** Automations are records of the engine inside the company; nothing on the server. */
	@Override
	public void deactivateAutomationsAfterRestore(UserContext userContext) {
	}

	/** The company's settings are read by the engine; the server holds no name there. */
	@Override
	public void setCompanyNameFromSettings(String companyId, UserContext userContext) {
	}

	/**
	 * Through the connector, which gives the access and the database role like for users created
	 * with access, under the authenticator of the current request.
	 */
	private static void grantCompanyAccess(UserInfo user, DatabaseInfo company) throws WSBusinessException {
		try {
			TalreTroConnectorImpl.getInstance().createUsersWithAccess(Collections.singletonList(user), company,
					PreferredAuthenticator.get());
		} catch (WSBusinessException e) {
			throw e;
		} catch (WSApplicationException e) {
			throw new WSBusinessException(e.getMessage(), e);
		}
	}
}
