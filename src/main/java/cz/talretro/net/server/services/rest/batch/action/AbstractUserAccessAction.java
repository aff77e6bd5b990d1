/*
 * Base for batch actions on a user's access list, identified by username. perform skips system
 * users with a result chosen by the subclass, loads the user, and checks that the caller may reach
 * the user's license group. Each access entry then applies either to every company of the user,
 * when its company id is blank, or to the one named company. Each company's license group is
 * checked before the subclass changes access for it. The first failure throws, so remaining
 * entries are not processed and no result is set.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.api.AdminHelper;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.rest.batch.BatchActionException;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.system.FlexiBeeDaemons;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserAccessListInfo;
import cz.talretro.vo.UserInfo;

import java.util.List;
import java.util.Locale;

import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractUserAccessAction extends AbstractBatchEntityAction {
	private static final Logger LOG = LoggerFactory.getLogger(AbstractUserAccessAction.class);

	private UserAccessListInfo accessInfo;


	/** Prazdny konstruktor. */
	AbstractUserAccessAction() {
	}
	
	/**
	 * The access info's username becomes the action id, so a null access info or username fails
	 * here with a NullPointerException.
	 */
	public AbstractUserAccessAction(CentralServerDatabase csDatabase, CompanyManager companyManager, AdminHelper adminHelper, Locale locale, SecurityContext securityContext, UserAccessListInfo accessInfo) {
		super(accessInfo.getUsername(), csDatabase, companyManager, adminHelper, locale, securityContext);
		this.accessInfo = accessInfo;
	}

	
	@Override
	final protected XmlBatchProcessor.EntityType getEntityType() {
		return XmlBatchProcessor.EntityType.ACCESS_LIST;
	}


	@Override
	public void perform() throws BatchActionException {
		if (LOG.isDebugEnabled())
			LOG.debug(String.format("Action %s for user access '%s'...", getActionType(), accessInfo));
		// Names known to FlexiBeeDaemons count as system users and are neither looked up nor
		// changed.
		if (FlexiBeeDaemons.getByName(accessInfo.getUsername()) != null) {
			setResult(getSystemUserResult(), "System user");
			return;
		}
		
		CentralServerDatabase centralServerDb = getCentralServerDatabase();
		UserInfo ui = loadUserInfo(centralServerDb);
		checkLicenseGroupAccess(ui.getLicenseGroup());
		for(UserAccessListInfo.AccessEntry accessEntry : accessInfo.getAccessList()) {
			if (StringUtils.isBlank(accessEntry.getCompanyId())) {
				// skupina firem
				List<DatabaseInfo> userCompanies = centralServerDb.findDatabaseInfos(true, null, null, ui);
				for(DatabaseInfo di : userCompanies)
					changeCheckedCompanyAccess(di, ui, accessEntry);
			}
			else {
				// konkretni firma
				DatabaseInfo di = centralServerDb.findDatabaseInfo(accessEntry.getCompanyId());
				// An unknown company stops the whole action, including entries after it.
				if (di == null)
					throw new BatchActionException(String.format("Access for unknown company '%s' specified", accessEntry.getCompanyId()));
				changeCheckedCompanyAccess(di, ui, accessEntry);
			}
		}
		
		// Reached only when every entry was applied without an exception.
		setResult(getSuccessResult());
	}

	protected abstract ActionResult getSystemUserResult();

	protected abstract ActionResult getSuccessResult();

	protected abstract void changeCompanyAccess(DatabaseInfo company, UserInfo user, UserAccessListInfo.AccessEntry accessEntry) throws BatchActionException;

	/**
	 * Checks access to the company's own license group before the subclass makes the change.
	 */
	private void changeCheckedCompanyAccess(DatabaseInfo di, UserInfo ui, UserAccessListInfo.AccessEntry accessEntry) throws BatchActionException {
		checkLicenseGroupAccess(di.getLicenseGroup());
		changeCompanyAccess(di, ui, accessEntry);
	}
	
	/**
	 * A username missing from the central database fails the action before any entry is applied.
	 */
	private UserInfo loadUserInfo(CentralServerDatabase centralServerDb) throws BatchActionException {
		UserInfo ui = centralServerDb.findUser(accessInfo.getUsername());
		if (ui == null)
			throw new BatchActionException(String.format("Access for unknown user '%s' specified", accessInfo.getUsername()));
		return ui;
	}

}
