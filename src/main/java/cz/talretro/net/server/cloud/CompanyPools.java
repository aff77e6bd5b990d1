/*
 * Reads and writes per-company pool assignments, stored in the central server CouchDB database as
 * CouchCompanyPools documents with ids of the form instance@companyPools#company. Single lookups
 * go straight to db.get by that id, while listing an instance uses the by_instance view installed
 * in the constructor. The public create, update and delete calls do nothing for callers without
 * server auth. create and update also refuse companies whose company document is marked as
 * deleting. pinDatabasePool is a package-level upsert without those checks.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.cloud.CompanyPoolsInfo;
import cz.talretro.net.server.services.cloud.CompanyPoolsUpdate;
import cz.talretro.service.WSBusinessException;

import java.util.ArrayList;
import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.DocumentNotFoundException;

public final class CompanyPools {
	
	private final CouchDbConnector db;
	private final CouchCompanyPoolsViews companyPoolsViews;
	
	public CompanyPools(CouchdbHolder couchdbHolder) {
		this.db = couchdbHolder.centralServerDb();
		this.companyPoolsViews = new CouchCompanyPoolsViews(db);
		// Installs the view design document at construction, so getAllForInstance can query
		// by_instance from its first call.
		companyPoolsViews.initStandardDesignDocument();
	}
	
	private CompanyPoolsInfo convertCompanyPools(CouchCompanyPools couchCompanyPools) {
		CompanyPoolsInfo result = new CompanyPoolsInfo();
		// The company id is the part of the document id after '#': "inst@companyPools#c1" gives
		// "c1".
		result.setCompanyId(couchCompanyPools.getAppId());
		result.setDbServerPool(couchCompanyPools.getDbServerPool());
		result.setAppServerPool(couchCompanyPools.getAppServerPool());
		return result;
	}
	
	public CompanyPoolsInfo getByInstanceAndCompany(String instance, String company) {
		try {
			CouchCompanyPools companyPools = db.get(CouchCompanyPools.class, instance + '@' + CouchCompanyPools.ID_PART + company);
			return convertCompanyPools(companyPools);
		} catch (DocumentNotFoundException e) {
			// A missing document yields null rather than an exception.
			return null;
		}
	}
	
	public List<CompanyPoolsInfo> getAllForInstance(String instance) {
		List<CouchCompanyPools> companiesPools = companyPoolsViews.findByInstance(instance);
		List<CompanyPoolsInfo> result = new ArrayList<>();
		for (CouchCompanyPools companyPools : companiesPools) {
			result.add(convertCompanyPools(companyPools));
		}
		return result;
	}

	public void create(String instance, CompanyPoolsInfo pools, TalreTroPrincipal currentUser) throws WSBusinessException {
		if (!currentUser.isServerAuth()) {
			return; // only server rights are permitted
		}
		if (pools.getCompanyId() == null || pools.getCompanyId().isEmpty()) {
			throw new WSBusinessException("Company ID must be set");
		} else {
			checkCompanyNotDeleting(instance, pools.getCompanyId());
			try {
				// A successful get means the id is taken. The exception thrown here is not caught
				// below, because that catch handles only DocumentNotFoundException, so a document
				// is created only on the not-found path.
				db.get(CouchCompanyPools.class, instance + '@' + CouchCompanyPools.ID_PART + pools.getCompanyId());
				throw new WSBusinessException("Company pools definition for '" + pools.getCompanyId() + "' already exists");
			} catch (DocumentNotFoundException e) {
				CouchCompanyPools couchPools = new CouchCompanyPools();
				couchPools.setId(instance + '@' + CouchCompanyPools.ID_PART + pools.getCompanyId());
				couchPools.setDbServerPool(pools.getDbServerPool());
				couchPools.setAppServerPool(pools.getAppServerPool());
				db.create(couchPools);
			}
		}
	}
	
	public void update(String instance, CompanyPoolsUpdate poolsUpdate, TalreTroPrincipal currentUser) throws WSBusinessException {
		if (!currentUser.isServerAuth()) {
			return; // only server rights are permitted
		}
		if (poolsUpdate.companyId == null || poolsUpdate.companyId.isEmpty()) {
			throw new WSBusinessException("Company ID must be set");
		} else {
			checkCompanyNotDeleting(instance, poolsUpdate.companyId);
			CouchCompanyPools couchPools;
			try {
				couchPools = db.get(CouchCompanyPools.class, instance + '@' + CouchCompanyPools.ID_PART + poolsUpdate.companyId);
			} catch (DocumentNotFoundException e) {
				throw new WSBusinessException("Company pools definition for '" + poolsUpdate.companyId + "' doesn't exist");
			}
			// Null or empty fields in the update leave the stored pool unchanged, so an update can
			// never clear a pool.
			if (poolsUpdate.setDbServerPool != null && !poolsUpdate.setDbServerPool.isEmpty()) {
				couchPools.setDbServerPool(poolsUpdate.setDbServerPool);
			}
			if (poolsUpdate.setAppServerPool != null && !poolsUpdate.setAppServerPool.isEmpty()) {
				couchPools.setAppServerPool(poolsUpdate.setAppServerPool);
			}
			db.update(couchPools);
		}
	}
	
	/**
	 * Works as an upsert. An existing document gets only its database pool replaced and keeps its
	 * app server pool, ignoring the appServerPool argument. A new document gets both pools.
	 */
	void pinDatabasePool(String instance, String company, String dbServerPool, String appServerPool) {
		String id = instance + '@' + CouchCompanyPools.ID_PART + company;
		try {
			CouchCompanyPools pools = db.get(CouchCompanyPools.class, id);
			pools.setDbServerPool(dbServerPool);
			db.update(pools);
		} catch (DocumentNotFoundException e) {
			CouchCompanyPools pools = new CouchCompanyPools();
			pools.setId(id);
			pools.setDbServerPool(dbServerPool);
			pools.setAppServerPool(appServerPool);
			db.create(pools);
		}
	}
	
	public void delete(String instance, String company, TalreTroPrincipal currentUser) {
		if (!currentUser.isServerAuth()) {
			return; // only server rights are permitted
		}
		// The lambda reports true when a document was deleted and false when there was none, so a
		// missing document is not treated as an error.
		CouchdbCentralServerDatabase.retryUpdateConflict(() -> {
			try {
				db.delete(db.get(CouchCompanyPools.class, instance + '@' + CouchCompanyPools.ID_PART + company));
				return true;
			} catch (DocumentNotFoundException e) {
				return false;
			}
		});
	}
	
	private void checkCompanyNotDeleting(String instance, String companyId) throws WSBusinessException {
		try {
			// Company documents use the id instance@company#companyId. When none exists, no
			// deletion can be in progress and the check passes.
			CouchCompany company = db.get(CouchCompany.class, instance + "@company#" + companyId);
			if (company.isDeleting()) {
				throw new CompanyDeletionInProgressException();
			}
		} catch (DocumentNotFoundException e) {
			// no company document, nothing to check
		}
	}
}
