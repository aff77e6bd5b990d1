/*
 * Queries the instance design views and returns whole documents, row keys or row values, depending
 * on the method. Lookups cover all instances, a host and port with "*" fallbacks, a db or app
 * server pool, and the children of a set of parents.
 */
package cz.talretro.net.server.cloud;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.ektorp.ComplexKey;
import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

public class CouchInstanceViews extends CouchDbRepositorySupport<CouchInstance> {
	private static final String ALL = "all";
	private static final String BY_HOST_PORT = "by_host_port";
	private static final String BY_DB_SERVER_POOL = "by_dbserverpool";
	private static final String BY_APP_SERVER_POOL = "by_app_server_pool_v2";
	private static final String BY_PARENT_INSTANCE = "by_parent_instance";

	public CouchInstanceViews(CouchDbConnector db) {
		super(CouchInstance.class, db);
	}

	@View(name = ALL, file = "instances_all.json")
	public List<CouchInstance> findAll() {
		return queryView(ALL);
	}

	/**
	 * No includeDocs is set, so only each row's key is collected, in view order.
	 */
	public List<String> findAllIds() {
		final ViewQuery query = createQuery(ALL);
		final List<ViewResult.Row> rows = db.queryView(query).getRows();
		final List<String> result = new ArrayList<>();

		for (final ViewResult.Row row : rows) {
			result.add(row.getKey());
		}
		return result;
	}

	@View(name = BY_HOST_PORT, file = "instances_by_host_port.json")
	public String findInstanceByHostAndPort(String host, int port) {
		final String portStr = Integer.toString(port);
		// CouchDB returns multi-key results in key order, so an exact host and port wins over a
		// "*" host, which wins over a "*" port; for example host h and port 8080 try ["h","8080"],
		// then ["*","8080"], then ["h","*"].
		final ViewQuery query = createQuery(BY_HOST_PORT).keys(
				Arrays.asList(ComplexKey.of(host, portStr),
						ComplexKey.of("*", portStr), ComplexKey.of(host, "*")));
		final List<ViewResult.Row> rows = db.queryView(query).getRows();
		// The first row's value is returned as the instance string, and null means that no key
		// matched.
		return rows.isEmpty() ? null : rows.get(0).getValue();
	}

	@View(name = BY_DB_SERVER_POOL, file = "instances_by_dbserverpool.json")
	public List<CouchInstance> findInstancesByDbServerPool(
			String dbServerPoolId) {
		return queryView(BY_DB_SERVER_POOL, dbServerPoolId);
	}

	@View(name = BY_APP_SERVER_POOL, file = "instances_by_app_server_pool.json")
	public List<CouchInstance> findInstancesByAppServerPool(
			String appServerPool) {
		return queryView(BY_APP_SERVER_POOL, appServerPool);
	}

	@View(name = BY_PARENT_INSTANCE, file = "instances_by_parent_instance.json")
	public Set<String>  findByParents(Set<String> parents) {
		ViewQuery query = createQuery(BY_PARENT_INSTANCE).keys(parents).includeDocs(false);
		ViewResult viewResult = db.queryView(query);

		// Capacity comes from total_rows when it is reported and is 10 otherwise; it only sizes
		// the set.
		Set<String> childs = new HashSet<>(viewResult.getTotalRows() != -1 ? viewResult.getTotalRows() : 10);

		Iterator<ViewResult.Row> iter = viewResult.iterator();
		while (iter.hasNext()) {
			ViewResult.Row row = iter.next();
			// Row values collect into a set, so a child emitted under several parents appears
			// once.
			childs.add(row.getValue());
		}

		return childs;
	}
}
