/*
 * Deletes the company named by a batch record when its central-server entry exists and reports
 * DELETED, or reports SKIPPED when no entry exists. Before deleting it checks license group
 * access, sets the company id in CurrentInstanceCompanyKeys and initializes the persistence
 * kernel. The company id is cleared in a finally block, and the record's force flag is passed to
 * deleteCompany.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.rest.batch.BatchActionException;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.vo.CompanyInfo;
import cz.talretro.vo.DatabaseInfo;

import java.util.Locale;

import javax.ws.rs.core.SecurityContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeleteCompanyAction extends AbstractCompanyAction {

	private static final Logger LOG = LoggerFactory.getLogger(DeleteCompanyAction.class);
	
	private CompanyInfo companyInfo;

	DeleteCompanyAction() {
	}
	
	public DeleteCompanyAction(ServerDbConnManager dbConnManager, CentralServerDatabase csDatabase, CompanyDatabase companyDatabase, CompanyManager companyManager, AdminHelper adminHelper, Locale locale, SecurityContext securityContext, CompanyInfo companyInfo) {
		super(companyInfo.getId(), dbConnManager, csDatabase, companyDatabase, companyManager, adminHelper, locale, securityContext);
		this.companyInfo = companyInfo;
	}

	@Override
	protected XmlBatchProcessor.ActionType getActionType() {
		return XmlBatchProcessor.ActionType.DELETE;
	}

	@Override
	public void perform() throws BatchActionException {
		if (LOG.isDebugEnabled()) LOG.debug(String.format("Deleting company '%s'...", companyInfo));
		
		DatabaseInfo databaseInfo = getCentralServerDatabase().findDatabaseInfo(companyInfo.getId());
		// A missing company is not an error, so batches can repeat deletes.
		if (databaseInfo != null) {
			checkLicenseGroupAccess(databaseInfo.getLicenseGroup());

			CurrentInstanceCompanyKeys.setCompanyId(companyInfo.getId());
			ensurePersistenceKernelInitialized();			
			try {
				deleteCompany(databaseInfo, companyInfo.isForce());
				setResult(ActionResult.DELETED);			
			} finally {
				// Cleared in finally so a failed delete does not leave the company id set.
				CurrentInstanceCompanyKeys.removeCompanyId();
			}
		} else {
			setResult(ActionResult.SKIPPED, "Company doesn't exist");
		}
	}
	
}
