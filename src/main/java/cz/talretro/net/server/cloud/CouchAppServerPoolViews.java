/*
 * Declares the all and by_instance views for app server pool documents, loaded from JSON files,
 * and binds the generic CouchPoolViews queries to CouchAppServerPool.
 */
package cz.talretro.net.server.cloud;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.View;
import org.ektorp.support.Views;

@Views({
	@View(name = "all", file = "app_server_pools_all.json"),
	@View(name = "by_instance", file = "app_server_pools_by_instance.json")
})
public class CouchAppServerPoolViews extends CouchPoolViews<CouchAppServerPool> {
	
	public CouchAppServerPoolViews(CouchDbConnector db) {
		super(CouchAppServerPool.class, db);
	}

}
