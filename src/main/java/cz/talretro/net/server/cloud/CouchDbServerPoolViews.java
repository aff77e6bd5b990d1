/*
 * Binds CouchPoolViews to CouchDbServerPool and declares the "all" and "by_instance" views that
 * its inherited findAll and findByInstance query.
 */
package cz.talretro.net.server.cloud;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.View;
import org.ektorp.support.Views;

@Views({
		@View(name = "all", file = "db_server_pools_all.json"),
		@View(name = "by_instance", file = "db_server_pools_by_instance.json") })
public class CouchDbServerPoolViews
		extends CouchPoolViews<CouchDbServerPool> {

	public CouchDbServerPoolViews (CouchDbConnector db) {
		super(CouchDbServerPool.class, db);
	}
}
