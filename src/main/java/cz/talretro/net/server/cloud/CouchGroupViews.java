/*
 * Lists the group documents of one instance by querying the by_instance view, defined in
 * groups_by_instance.json, with the instance as key.
 */
package cz.talretro.net.server.cloud;

import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

public class CouchGroupViews extends CouchDbRepositorySupport<CouchGroup>{

	public CouchGroupViews(CouchDbConnector db) {
		super(CouchGroup.class, db);
	}

	private static final String BY_INSTANCE = "by_instance";

	@View(name = BY_INSTANCE, file = "groups_by_instance.json")
	public List<CouchGroup> findByInstance(String instance) {
		return queryView(BY_INSTANCE, instance);
	}
}
