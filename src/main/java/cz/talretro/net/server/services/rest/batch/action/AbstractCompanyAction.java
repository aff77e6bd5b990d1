/*
 * Base for batch actions on companies, whose entity type is fixed as COMPANY. It adds the
 * connection manager and company database used by deleteCompany. Deleting requires a current
 * company id to be set, then removes all data about the company inside a one-time transaction on
 * the "postgres" connection source. The one-argument delete passes includingMaintenance as false.
 */
package cz.talretro.net.server.services.rest.batch.action;

import cz.talretro.api.AdminHelper;
import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.rest.batch.XmlBatchProcessor;
import cz.talretro.util.jdbc.TxManager;
import cz.talretro.vo.DatabaseInfo;

import java.util.Locale;

import javax.ws.rs.core.SecurityContext;

public abstract class AbstractCompanyAction extends AbstractBatchEntityAction {

	private ServerDbConnManager dbConnManager;
	CompanyDatabase companyDatabase;

	/** Prazdny konstruktor. */
	AbstractCompanyAction() {
	}

	public AbstractCompanyAction(String id, ServerDbConnManager dbConnManager, CentralServerDatabase csDatabase, CompanyDatabase companyDatabase, CompanyManager companyManager, AdminHelper adminHelper, Locale locale, SecurityContext securityContext) {
		super(id, csDatabase, companyManager, adminHelper, locale, securityContext);
		this.dbConnManager = dbConnManager;
		this.companyDatabase = companyDatabase;
	}

	/**
	 * Final, so subclasses cannot report another entity type.
	 */
	@Override
	final protected XmlBatchProcessor.EntityType getEntityType() {
		return XmlBatchProcessor.EntityType.COMPANY;
	}
	
	protected void deleteCompany(DatabaseInfo company) {
		deleteCompany(company, false);
	}

	protected void deleteCompany(DatabaseInfo company, boolean includingMaintenance) {
		// Fails before any connection is opened when no company id has been set.
		if (CurrentInstanceCompanyKeys.getCompanyId() == null)
			throw new IllegalStateException("Current company ID not set");
		
		// nastavíme se "postgres" kontextem
		TxManager.onetime(dbConnManager.getConnectionSource("postgres")).doInTransaction(jdbc -> { //$NON-NLS-1$
			// The delete runs on the connection of that transaction.
			companyDatabase.deleteAllAboutCompany(jdbc.connection, company, includingMaintenance);
		});
	}

	protected ServerDbConnManager getDbConnManager() {
		return dbConnManager;
	}

	protected CompanyDatabase getCompanyDatabase() {
		return companyDatabase;
	}

}
