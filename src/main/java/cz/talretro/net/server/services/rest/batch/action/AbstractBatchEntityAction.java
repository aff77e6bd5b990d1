/*
 * Base for batch actions on one entity: it holds the entity id, a result written as an XML entry
 * with id, entity, action and result, and the services that subclasses reach through protected
 * getters. Subclasses supply the entity and action enums, whose names become the entity and action
 * elements. License group checks read the caller from the security context, and a null caller user
 * means no restriction. Company user changes set the current company id, initialize the
 * persistence kernel, and run the admin helper call as the company's first administrator under a
 * swapped authenticator, removing the company id afterwards.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.CompanyContext;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.UserContext;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.PreferredAuthenticator;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.rest.batch.BatchActionException;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;
import cz.talretro.vo.license.LicenseData;

import java.security.Principal;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javax.ws.rs.core.SecurityContext;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.function.FailableRunnable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAXB writes the four getters marked XmlElement in the propOrder sequence, and getEntity and
 * getAction call the abstract type methods during serialization.
 */
@XmlRootElement(name="entry")
@XmlType(propOrder={"id", "entity", "action", "result"})
public abstract class AbstractBatchEntityAction implements BatchEntityAction {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractBatchEntityAction.class);

	// The public constructor rejects null here; the package-private no-arg constructor leaves it
	// unset.
	private String id;
	// Null until setResult or setFailed runs, and each call replaces the previous value.
	private ActionResultInfo result;
	private CentralServerDatabase centralServerDatabase;
	private CompanyManager companyManager;
	private AdminHelper adminHelper;
	private SecurityContext securityContext;
	private Locale locale;
	
	
	/** Prazdny konstruktor. */
	AbstractBatchEntityAction() {
	}
	
	// Only id is checked for null; the services, locale and security context are stored as given
	// and used later by the protected helpers.
	public AbstractBatchEntityAction(String id, CentralServerDatabase csDatabase, CompanyManager companyManager, AdminHelper adminHelper, Locale locale, SecurityContext securityContext) {
		if (id==null)
			throw new NullPointerException("id is null"); //$NON-NLS-1$
		this.id = id;
		this.centralServerDatabase = csDatabase;
		this.companyManager = companyManager;
		this.adminHelper = adminHelper;
		this.locale = locale;
		this.securityContext = securityContext;
	}
	
	
	/**
	 * Vrátí identifikaci entity dané akce.
	 */
	@Override
	@XmlElement
	public String getId() {
		return id;
	}
	
	@XmlElement
	public String getEntity() {
		return getEntityType().name();
	}
	
	protected abstract XmlBatchProcessor.EntityType getEntityType();

	@XmlElement
	public String getAction() {
		return getActionType().name();
	}

	protected abstract XmlBatchProcessor.ActionType getActionType();
	
	
	/**
	 * Nastaví výsledek akce. 
	 * 
	 * @param status výsledek akce
	 */
	public void setResult(ActionResult status) {
		setResult(status, null);
	}

	public void setResult(ActionResult status, String message) {
		this.result = new ActionResultInfo(status, message);
	}
	
	/**
	 * Nastaví výsledek akce na chybový.
	 * 
	 * @param e chyba, jejíž zprávy se uloží do výsledku
	 */
	@Override
	public void setFailed(Exception e) {
		// Example: an IllegalStateException with message x caused by an IOException with message y
		// gives "java.lang.IllegalStateException: x -- Caused by: y".
		result = new ActionResultInfo(ActionResult.FAILED, collectMessages(e));
	}
	
	// Starts with toString of the top exception, which includes its class name, then adds only
	// getMessage of each cause, so a cause without a message adds the text "null".
	private String collectMessages(Exception e) {
		StringBuilder sb = new StringBuilder(e.toString());
		for(Throwable t=e.getCause(); t!=null; t=t.getCause())
			sb.append(" -- Caused by: ").append(t.getMessage()); //$NON-NLS-1$
		return sb.toString();
	}

	
	/**
	 * Získá informaci o výsledku akce.
	 * 
	 * @return nebo {@code null}, pokud není dosud znám.
	 */
	@Override
	@XmlElement
	public ActionResultInfo getResult() {
		return result;
	}

	protected CentralServerDatabase getCentralServerDatabase() {
		return centralServerDatabase;
	}
	
	protected CompanyManager getCompanyManager() {
		return companyManager;
	}

	protected AdminHelper getAdminHelper() {
		return adminHelper;
	}

	protected Locale getLocale() {
		return locale;
	}

	
	// Takes the predefined group when given, else the caller's own group or, for an unrestricted
	// caller, the database default. Access is checked before existence, so a restricted caller
	// gets the access message even for a group that does not exist.
	protected OpaqueId checkAndGetLicenseGroup(OpaqueId predefinedLicenseGroup) throws BatchActionException {
		LOG.debug("checkAndGetLicenseGroup(predefinedLicenseGroup={})", predefinedLicenseGroup); //$NON-NLS-1$
		OpaqueId licenseGroup = predefinedLicenseGroup != null ? predefinedLicenseGroup : getDefaultLicenseGroup();
		checkLicenseGroupAccess(licenseGroup);
	
		LicenseData license = getCentralServerDatabase().getLicense(licenseGroup);
		if (license == null)
			throw new BatchActionException(String.format("License group '%s' not exists.", licenseGroup)); //$NON-NLS-1$
		return licenseGroup;
	}

	// Passes when the caller is unrestricted or when the database finds the group for the caller
	// user; for a restricted caller a null group always fails.
	protected void checkLicenseGroupAccess(OpaqueId licenseGroup) throws BatchActionException {
		UserInfo callerUser = getCallerUserInfo();
		if (callerUser == null)
			return; // sysadmin can do everything
		
		if (licenseGroup != null && getCentralServerDatabase().findGroup(licenseGroup, callerUser) != null)
			return;
		
		throw new BatchActionException(String.format("License group '%s' is not accessible.", licenseGroup)); //$NON-NLS-1$
	}

	private OpaqueId getDefaultLicenseGroup() {
		UserInfo callerUser = getCallerUserInfo();
		return callerUser != null ? callerUser.getLicenseGroup() : getCentralServerDatabase().getDefaultGroup();
	}

	// Returns null for instance admins and for any principal that is not a TalreTroPrincipal.
	// Callers treat null as unrestricted.
	private UserInfo getCallerUserInfo() {
		Principal principal = securityContext.getUserPrincipal();
		if (!(principal instanceof TalreTroPrincipal))
			return null;
		
		TalreTroPrincipal caller = (TalreTroPrincipal) principal;
		
		return caller.isInstanceAdmin() ? null : caller.getUserInfo();
	}


	/** Dohledá uživatele s administrátorskými právy ve firmě. */
	protected List<UserInfo> getAdminUsers(String companyId) {
		return getCentralServerDatabase().findAdminUsers(companyId);
	}
	
	private UserInfo findCompanyAdmin(DatabaseInfo company) throws BatchActionException {
		LOG.debug("findCompanyAdmin(company={})", company); //$NON-NLS-1$

		// The company's dbNazev serves as the company id for the admin lookup.
		List<UserInfo> admins = getAdminUsers(company.getDbNazev());
		if (admins.isEmpty())
			throw new BatchActionException(String.format("Administrator for company '%s' was not found", company.getDbNazev())); //$NON-NLS-1$
		
		// With several administrators, the first one in the list from findAdminUsers is taken.
		return admins.get(0);
	}
	
	// Builds the company context from the company name and info, then a user context for the admin
	// in the language of the action locale.
	private UserContext getAdminUserContext(DatabaseInfo company, UserInfo admin) {
		CompanyContext cc = getCompanyManager().getCompanyContext(company.getDbNazev(), company);
		return getCompanyManager().getUserContext(cc, admin, getLocale().getLanguage());
	}
	
	protected void ensurePersistenceKernelInitialized() {
		getCompanyManager().ensurePersistenceKernelInitialized();
	}
	
	// Keeps the current preferred authenticator, installs one for username that is flagged as
	// already authenticated, and restores the kept one in finally, so a failing action does not
	// leave the switched authenticator in place.
	protected void runAs(String username, FailableRunnable<Exception> action) throws Exception {
		Authenticator caller = PreferredAuthenticator.get();
		PreferredAuthenticator.set(getServerAuthenticator(username));
		try {
			action.run();
		}
		finally {
			PreferredAuthenticator.set(caller);
		}
	}
	
	private ServerAuthenticator getServerAuthenticator(String username) {
		ServerAuthenticator auth = new ServerAuthenticator();
		auth.setAlreadyAuthenticated(true);
		auth.setUser(username);
		return auth;
	}
	
	@Override
	public String toString() {
		// Gives the simple class name and the id, for example Foo(ID='42').
		return String.format("%s(ID='%s')", getClass().getSimpleName(), getId()); //$NON-NLS-1$
	}

	
	/** 
	 * Vrátí všechny firmy uživatele až na ty, co jsou označené k vymazání.
	 * 
	 * @param ui uživatel, o jehož firmy jde
	 */
	protected List<DatabaseInfo> findUserCompaniesExceptDeleting(UserInfo ui) {
		// Passes true and two nulls through to findDatabaseInfos, then drops every company flagged
		// as deleting.
		return getCentralServerDatabase().findDatabaseInfos(true, null, null, ui).stream()
					.filter(company -> !company.isDeleting())
					.collect(Collectors.toList());
	}

	protected void createOrUpdateCompanyUser(DatabaseInfo di, UserInfo ui, Boolean deletedFlag) throws BatchActionException {
		createOrUpdateCompanyUserInternal(di, ui, null, deletedFlag);
	}

	// A null role falls back to the user's default role; the overload without a role passes null
	// on instead.
	protected void createOrUpdateCompanyUser(DatabaseInfo di, UserInfo ui, String role, Boolean deletedFlag) throws BatchActionException {
		createOrUpdateCompanyUserInternal(di, ui, StringUtils.defaultString(role, ui.getDefaultRole()), deletedFlag);
	}

	private void createOrUpdateCompanyUserInternal(DatabaseInfo di, UserInfo ui, String role, Boolean userDeleted) throws BatchActionException {
		LOG.debug("createOrUpdateCompanyUserInternal(di={}, ui={}, role={}, userDeleted={})", di, ui, role, userDeleted);
		// The company id is set before the persistence kernel is initialized and the admin lookup
		// runs, and finally removes it on every path, including failures.
		CurrentInstanceCompanyKeys.setCompanyId(di.getDbNazev());
		ensurePersistenceKernelInitialized();
		try {
			// A missing administrator and any exception from the admin helper both end in the
			// catch below.
			UserInfo admin = findCompanyAdmin(di);
			// vola se pod administratorem firmy
			runAs(admin.getUsername(), () -> getAdminHelper().createOrUpdateCompanyUser(ui, role, getAdminUserContext(di, admin), userDeleted));
		}
		catch (Exception e) {
			// Every exception, including a BatchActionException from the admin lookup, is
			// rewrapped with the user, the company and the exception text; the cause object itself
			// is not attached.
			String msg = String.format("Create/update user '%s' in company '%s' failed: %s", ui, di.getDbNazev(), e); //$NON-NLS-1$
			throw new BatchActionException(msg);
		}
		finally {
			CurrentInstanceCompanyKeys.removeCompanyId();
		}
	}
}
