/*
 * Removes a user's access to companies from a batch access list by overriding the hooks of
 * AbstractUserAccessAction. A system user yields SKIPPED and success yields DELETED. Unlike the
 * create/update access action, the per-company step does not check whether the company is being
 * deleted.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.api.AdminHelper;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserAccessListInfo;
import cz.talretro.vo.UserInfo;

import java.util.Locale;

import javax.ws.rs.core.SecurityContext;

public class DeleteUserAccessAction extends AbstractUserAccessAction {

	DeleteUserAccessAction() {		
	}

	public DeleteUserAccessAction(CentralServerDatabase csDatabase, CompanyManager companyManager, AdminHelper adminHelper, Locale locale, SecurityContext securityContext, UserAccessListInfo accessInfo) {
		super(csDatabase, companyManager, adminHelper, locale, securityContext, accessInfo);
	}

	@Override
	protected XmlBatchProcessor.ActionType getActionType() {
		return XmlBatchProcessor.ActionType.DELETE;
	}
	
	@Override
	protected ActionResult getSystemUserResult() {
		return ActionResult.SKIPPED;
	}
	
	@Override
	protected ActionResult getSuccessResult() {
		return ActionResult.DELETED;
	}
	
	@Override 
	protected void changeCompanyAccess(DatabaseInfo di, UserInfo ui, UserAccessListInfo.AccessEntry accessEntry) {
		// The access record is removed first; the user's context for that company is then disposed
		// for this server's instance id.
		getCentralServerDatabase().deleteAccessInternal(ui, di.getDbNazev());
		String instanceId = getCentralServerDatabase().getInstanceId();
		getCompanyManager().disposeUserContext(instanceId, di.getDbNazev(), ui.getUsername());
	}
	
}
