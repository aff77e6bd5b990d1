/*
 * Queries company pool documents through the by_instance view.
 */
package cz.talretro.net.server.cloud;

import java.util.List;

import org.ektorp.ComplexKey;
import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

public class CouchCompanyPoolsViews extends CouchDbRepositorySupport<CouchCompanyPools> {
	
	protected static final String BY_INSTANCE = "by_instance";

	public CouchCompanyPoolsViews(CouchDbConnector db) {
		super(CouchCompanyPools.class, db);
	}
	
	@View(name = BY_INSTANCE, file = "company_pools_by_instance.json")
	public List<CouchCompanyPools> findByInstance(String instance) {
		// The key range runs from [instance] to [instance, {}]. An empty object sorts after other
		// values in CouchDB collation, so the range covers every complex key starting with the
		// instance. includeDocs returns whole documents.
		ViewQuery query = createQuery(BY_INSTANCE)
				.startKey(ComplexKey.of(instance))
				.endKey(ComplexKey.of(instance, ComplexKey.emptyObject()))
				.includeDocs(true);
		return db.queryView(query, CouchCompanyPools.class);
	}
	
}
