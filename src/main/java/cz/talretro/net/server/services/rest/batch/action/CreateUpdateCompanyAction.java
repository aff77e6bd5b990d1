/*
 * Validates a batch company record and either updates the matching central-server database entry
 * or creates a new company database for it. perform looks up the existing entry by company id,
 * checks license group access, sets the company id in CurrentInstanceCompanyKeys and initializes
 * the persistence kernel before branching, then clears the id in a finally block. An entry still
 * in ESTABLISHING state is deleted and created again rather than updated. createCompany builds the
 * database in a transaction on the "postgres" connection source, then initializes settings, users
 * and admin access, and deletes the new database if any of those later steps fails.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.AppConstants;
import cz.talretro.api.AdminHelper;
import cz.talretro.api.BundleAccessor;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.net.connector.CreateCompanyInfo;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DatabaseInfoUpdate;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.rest.batch.BatchActionException;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.vo.AccessInfo;
import cz.talretro.vo.CompanyAdminInfo;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.StatInfo;
import cz.talretro.vo.TypOrgInfo;
import cz.talretro.vo.UserInfo;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CreateUpdateCompanyAction extends AbstractCompanyAction {

	private static final Logger LOG = LoggerFactory.getLogger(CreateUpdateCompanyAction.class);
	
	/**
	 * Company info. Its <code>getId()</code> identifies the company to create or update.
	 */
	private CompanyInfo companyInfo;
	
	/**
	 * If company shall be created, then this is the first administrator user of this company.
	 * When updating, it must be one of the existing administrators.
	 */
	private CompanyAdminInfo adminInfo;
	
	CreateUpdateCompanyAction() {
	}

	/**
	 * Without adminInfo, creating a new company fails with "Company owner not defined", while an
	 * update simply skips the owner check.
	 */
	public CreateUpdateCompanyAction(ServerDbConnManager dbConnManager, CentralServerDatabase csDatabase, CompanyDatabase companyDatabase, CompanyManager companyManager, AdminHelper adminHelper, Locale locale, SecurityContext securityContext, CompanyInfo companyInfo) {
		this(dbConnManager, csDatabase, companyDatabase, companyManager, adminHelper, locale, securityContext, companyInfo, null);
	}

	public CreateUpdateCompanyAction(ServerDbConnManager dbConnManager, CentralServerDatabase csDatabase, CompanyDatabase companyDatabase, CompanyManager companyManager, AdminHelper adminHelper, Locale locale, SecurityContext securityContext, CompanyInfo companyInfo, CompanyAdminInfo adminInfo) {
		// The company id becomes the action's identity in the base class, so companyInfo must not
		// be null.
		super(companyInfo.getId(), dbConnManager, csDatabase, companyDatabase, companyManager, adminHelper, locale, securityContext);
		this.companyInfo = companyInfo;
		this.adminInfo = adminInfo;
	}

	@Override
	protected XmlBatchProcessor.ActionType getActionType() {
		return XmlBatchProcessor.ActionType.CREATE_UPDATE;
	}
	
	@Override
	public void perform() throws BatchActionException {
		if (LOG.isDebugEnabled()) LOG.debug(String.format("Create / update company '%s'...", companyInfo));
		
		// Lengths are checked before any database access, so an over-long field fails the action
		// without side effects; a null field counts as not supplied and passes.
		checkMaxLengthIfNotNull("name", companyInfo.getName(), 250);
		checkMaxLengthIfNotNull("regNo", companyInfo.getRegNo(), 20);
		checkMaxLengthIfNotNull("vatId", companyInfo.getVatId(), 20);

		DatabaseInfo databaseInfo = getCentralServerDatabase().findDatabaseInfo(companyInfo.getId());
		if (databaseInfo != null) {
			// Only an existing entry's license group is checked here; for a new company the
			// requested group and the owner's group are checked inside createCompany.
			checkLicenseGroupAccess(databaseInfo.getLicenseGroup());
		}
		
		CurrentInstanceCompanyKeys.setCompanyId(companyInfo.getId());
		ensurePersistenceKernelInitialized();
		try {
			// A null entry goes straight to creation, an ESTABLISHING entry is deleted and then
			// created again, and any other state is updated in place.
			if (databaseInfo != null && !DatabaseInfo.DB_STAV.ESTABLISHING.name().equals(databaseInfo.getStav())) {
				updateCompany(databaseInfo, companyInfo, adminInfo);
			} else {
				if (databaseInfo != null) {
					// re-create company in ESTABLISHING state
					deleteCompany(databaseInfo);
				}

				createCompany(companyInfo, adminInfo);
			}
			// The result depends only on whether an entry existed beforehand, so a re-created
			// ESTABLISHING company reports UPDATED, not CREATED.
			setResult(databaseInfo == null ? ActionResult.CREATED : ActionResult.UPDATED);
		} finally {
			// Clearing in finally keeps the company id from staying set after a failed create or
			// update.
			CurrentInstanceCompanyKeys.removeCompanyId();
		}
	}
	
	
	/**
	 * Length is counted in Java chars, so a 21-character regNo fails with "Attribute 'regNo'
	 * exceeded maximal length of 20 characters."
	 */
	private void checkMaxLengthIfNotNull(String field, String value, int maxLength) throws BatchActionException {
		if (value == null) return;
		if (value.length() > maxLength) {
			throw new BatchActionException(String.format("Attribute '%s' exceeded maximal length of %d characters.", field, maxLength));
		}
	}

	/**
	 * Nastavi novou firmu.
	 * @param ci Informace o firme. Nove nastavene polozky jsou modifikovany.
	 * @throws BatchActionException 
	 */
	private void createCompany(CompanyInfo ci, CompanyAdminInfo cai) throws BatchActionException {
		// Every check on the input (owner, country, license, organization type, podvojUcto) runs
		// before the database is created, so a rejected record leaves nothing behind that would
		// need deleting.
		LOG.trace("Creating company '{}'...", ci);
		if (cai == null) throw new BatchActionException("Company owner not defined");
		if (ci.getKodStat() == null) throw new BatchActionException("Company country code is null");
		
		// The country is resolved through the bundle for the application's default language, not
		// the request locale.
		BundleAccessor bundleAccessor = getCompanyManager().getBundleAccessor(new Locale(AppConstants.getDefaultLang()));
		StatInfo country = StatInfo.getStatInfo(bundleAccessor, ci.getKodStat());
		OpaqueId license = checkAndGetLicenseGroup(ci.getLicenseGroup());
		
		TypOrgInfo typOrg = null;
		if (ci.getKodTypOrg() == null) throw new BatchActionException("Company organization type not defined");
		// Only organization types available for the country under the resolved license are
		// offered; the requested code may match either the unique code or the db code.
		TypOrgInfo[] availableOrgTypes = country.getDostupneOrg(CsLicenseHelper.instance(license));
		String orgTypeCode = ci.getKodTypOrg();
		for (TypOrgInfo orgType: availableOrgTypes) {
			if (orgType.getUniqueCode().equals(orgTypeCode) || orgType.getDbKod().equals(orgTypeCode)) {
				typOrg = orgType;
				break;
			}
		}
		if (typOrg == null) throw new BatchActionException(String.format("Company organization type '%s' not supported", orgTypeCode));
		// The stored code is always normalized to the db code, whichever form the caller used.
		ci.setKodTypOrg(typOrg.getDbKod());

		// A missing podvojUcto is taken from the organization type; a supplied value must equal
		// it, e.g. false against a type whose isPodvojUcto is true fails the action.
		if (ci.getPodvojUcto() == null) {
			ci.setPodvojUcto(typOrg.isPodvojUcto());
			if (LOG.isTraceEnabled()) LOG.trace(String.format("Company flag 'podvojUcto' set from organization type '%s'", typOrg.getUniqueCode()));
		} else if (typOrg.isPodvojUcto() != ci.getPodvojUcto()) {
			throw new BatchActionException(String.format("Company has set 'podvojUcto' = %b that is not compatible with organization type '%s'", ci.getPodvojUcto(), typOrg.getUniqueCode()));
		}
		
		ci.setupCurrenciesIfUndefined(country);

		CreateCompanyInfo create = new CreateCompanyInfo();
		create.setDbNazev(ci.getId());
		create.setNazev(ci.getName());
		create.setStat(ci.getKodStat());
		create.setTypOrganizace(typOrg.getDbKod());
		// The ucto directory is passed only for types where TypOrgInfo.isPodnikatel returns true.
		if (TypOrgInfo.isPodnikatel(typOrg.getDbKod())) {
			create.setUcto(ci.getUctoDir());
		}
		create.setPodvojUcto(ci.isPodvojUcto());
		
		UserInfo adminUser = getCentralServerDatabase().findUser(cai.getUsername());
		if (adminUser == null) throw new BatchActionException(String.format("Company owner '%s' not found", cai.getUsername()));
		// The owner must exist and belong to an accessible license group; both are checked before
		// the database is created.
		checkLicenseGroupAccess(adminUser.getLicenseGroup());
		
		// createDatabase runs in its own one-time transaction; a null result means the name is
		// already taken, and since the cleanup block is not yet entered, nothing is deleted in
		// that case.
		DatabaseInfo created = TxManager.onetime(getDbConnManager().getConnectionSource("postgres"))
				.getInTransaction(jdbc -> companyDatabase.createDatabase(jdbc, create, adminUser.getUsername(), license));

		// vytvorena databaze je ve stavu ESTABLISHING
		if (created == null) {
			throw new BatchActionException("Company database '" + create.getDbNazev() + "' already exists.");
		}
		// The switch to ESTABLISHED expects the current state ESTABLISHING and also carries the
		// show flag; it is applied only after initialization and admin access succeed.
		DatabaseInfoUpdate established = DatabaseInfoUpdate.stav(created, DatabaseInfo.DB_STAV.ESTABLISHED);
		established.expectedStav = DatabaseInfo.DB_STAV.ESTABLISHING;
		established.setShow = ci.getShow();
		
		boolean success = false;
		try {		
			// The entry is read again and checked against the update's expected state before
			// initialization starts.
			DatabaseInfo di = getCentralServerDatabase().findDatabaseInfo(ci.getId());
			established.check(di);
			
			try {
				// Settings and user initialization run under the owner's username, and any
				// exception from them is wrapped as a BatchActionException.
				runAs(adminUser.getUsername(), () -> {
					getAdminHelper().initializeFirmaNastaveni(di, ci);
					getAdminHelper().manageUsersInNewDatabase(di, adminUser, null, true);
				});
			} catch (Exception e) {
				throw new BatchActionException("Problem while initializing created company", e);
			}

			try {
				AccessInfo ai = new AccessInfo();
				ai.setDbNazev(create.getDbNazev());
				ai.setUzivatel(adminUser.getUsername());
				ai.setAdmin(true);
				getCentralServerDatabase().createOrUpdateAccessInfoInternal(ai);
			} catch (Exception e) {
				throw new BatchActionException("Problem while adding admin access to created company", e);
			}

			// The company user with the requested role is created only after the entry is
			// ESTABLISHED, using the updated info returned here.
			DatabaseInfo establishedInfo = getCentralServerDatabase().updateDatabaseInfo(established);
			createOrUpdateCompanyUser(establishedInfo, adminUser, cai.getRole(), false);

			success = true;

		} finally {
			// Any exception after creation, runtime ones included, leaves success false, so the
			// half-initialized database is deleted while the original exception still propagates.
			if (!success) {
				deleteCompany(created);
			}
		}
		
	}
	
	private void updateCompany(DatabaseInfo di, CompanyInfo ci, CompanyAdminInfo cai) throws BatchActionException {
		// Only name, show and license group are written on update; the country, organization type,
		// podvojUcto and currencies in ci are ignored.
		LOG.trace("Updating company {}'...", ci);

		if (ci.getLicenseGroup() != null) {
			// The new license group must be accessible as well; the current one was already
			// checked in perform.
			checkLicenseGroupAccess(ci.getLicenseGroup());
		}

		// Owner info is optional on update; if given, it must name an existing administrator, and
		// otherwise the error lists the valid ones, because it never changes who the admins are.
		if (cai != null) {
			List<UserInfo> admins = getAdminUsers(di.getDbNazev());
			boolean isValidAdmin = false;
			for (UserInfo a: admins) {
				if (a.getUsername().equals(cai.getUsername())) {
					isValidAdmin = true;
					break;
				}
			}
			
			if (!isValidAdmin) {
				String adminsStr = Arrays.toString(admins.toArray());
				throw new BatchActionException(String.format("Company owner change is not supported (valid owners are: %s)", adminsStr));
			}

		// just name, show state and license group can be changed. 
		}
		
		DatabaseInfoUpdate update = new DatabaseInfoUpdate(di);
		update.setNazev = ci.getName();
		update.setShow = ci.getShow();
		update.setLicenseGroup = ci.getLicenseGroup();
		getCentralServerDatabase().updateDatabaseInfo(update);
	}

}
