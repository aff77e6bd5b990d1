/*
 * Grants or updates a user's role in the companies of a batch access list by overriding the hooks
 * of AbstractUserAccessAction. A system user yields FAILED, success yields UPDATED, and the
 * per-company step writes the role through createOrUpdateCompanyUser.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.api.AdminHelper;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.http.error.CompanyStateException;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.rest.batch.BatchActionException;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserAccessListInfo;
import cz.talretro.vo.UserInfo;

import java.util.Locale;

import javax.ws.rs.core.SecurityContext;

import org.apache.commons.lang3.StringUtils;

public class CreateUpdateUserAccessAction extends AbstractUserAccessAction {

	CreateUpdateUserAccessAction() {		
	}
	
	public CreateUpdateUserAccessAction(CentralServerDatabase csDatabase, CompanyManager companyManager, AdminHelper adminHelper, Locale locale, SecurityContext securityContext, UserAccessListInfo accessInfo) {
		super(csDatabase, companyManager, adminHelper, locale, securityContext, accessInfo);
	}
	
	@Override
	protected XmlBatchProcessor.ActionType getActionType() {
		return XmlBatchProcessor.ActionType.CREATE_UPDATE;
	}
	
	@Override
	protected ActionResult getSystemUserResult() {
		return ActionResult.FAILED;
	}

	@Override
	protected ActionResult getSuccessResult() {
		return ActionResult.UPDATED;
	}
	
	@Override
	protected void changeCompanyAccess(DatabaseInfo di, UserInfo ui, UserAccessListInfo.AccessEntry accessEntry) throws BatchActionException {
		// A company being deleted is skipped silently when the entry names no company, but fails
		// the action with the CompanyStateException message when the entry names it explicitly.
		if (di.isDeleting()) {
			if (StringUtils.isBlank(accessEntry.getCompanyId())) {
				// no explicit company given, the company being deleted is skipped
				return;
			}
			throw new BatchActionException(new CompanyStateException(di.getDbNazev(), di.getStavEnum()).getMessage());
		}
		createOrUpdateCompanyUser(di, ui, accessEntry.getRole(), null);
	}

}
