/*
 * Reads company documents through CouchDB views, with Ektorp queries run on the connector db. The
 * by_instance_group view, keyed by [instance, group], serves two counts from a single reduced row
 * and one document list with reduction off. Access lookups narrow by instance, then user, then
 * admin flag, and switch to key ranges when the trailing parts are null.
 */
package cz.talretro.net.server.cloud;

import java.util.List;

import org.ektorp.ComplexKey;
import org.ektorp.CouchDbConnector;
import org.ektorp.ViewQuery;
import org.ektorp.ViewResult;
import org.ektorp.support.CouchDbRepositorySupport;
import org.ektorp.support.View;

public class CouchCompanyViews extends CouchDbRepositorySupport<CouchCompany>{

	private static final String BY_INSTANCE_GROUP = "by_instance_group";

	public CouchCompanyViews(CouchDbConnector db) {
		super(CouchCompany.class, db);
	}

	@View(name = BY_INSTANCE_GROUP, file = "companies_by_instance_group.json")
	public long countByInstanceAndGroup(String instance, String group) {
		ViewQuery query = createQuery(BY_INSTANCE_GROUP)
				.key(ComplexKey.of(instance, group));
		List<ViewResult.Row> rows = db.queryView(query).getRows();
		// An empty result counts as 0, and asLong(0) also gives 0 when the value is not numeric.
		return rows.isEmpty() ? 0 : rows.get(0).getValueAsNode().asLong(0);
	}

	public long countByInstance(String instance) {
		// The range runs from [instance] to [instance, {}]; an empty object collates after every
		// string, so all groups of the instance are covered and reduce to one row.
		ViewQuery query = createQuery(BY_INSTANCE_GROUP)
				.startKey(ComplexKey.of(instance))
				.endKey(ComplexKey.of(instance, ComplexKey.emptyObject()));
		List<ViewResult.Row> rows = db.queryView(query).getRows();
		return rows.isEmpty() ? 0 : rows.get(0).getValueAsNode().asLong(0);
	}

	public List<CouchCompany> findByInstance(String instance) {
		// reduce(false) returns the mapped rows instead of the count, and includeDocs(true)
		// attaches each company document to its row.
		ViewQuery query = createQuery(BY_INSTANCE_GROUP)
				.startKey(ComplexKey.of(instance))
				.endKey(ComplexKey.of(instance, ComplexKey.emptyObject())).reduce(false).includeDocs(true);
		return db.queryView(query, CouchCompany.class);
	}

	private static final String BY_ACCESS_BY_INSTANCE_USER_ADMIN = "by_access_by_instance_user_admin";

	@View(name = BY_ACCESS_BY_INSTANCE_USER_ADMIN, file = "companies_by_access_by_instance_user_admin.json")
	public List<CouchCompany> findByAccessByInstanceAndUserAndAdmin(
			String instance, String user, Boolean isAdmin) {
		if (isAdmin != null) {
			// The three-part key needs a user, so a null user given together with a flag throws
			// NullPointerException.
			if (user == null) {
				throw new NullPointerException();
			} else {
				return queryView(BY_ACCESS_BY_INSTANCE_USER_ADMIN, ComplexKey.of(instance,
						user, isAdmin));
			}
		} else {
			// Without a flag a prefix range is used; for example instance "i" and user "u" span
			// ["i","u"] to ["i","u",{}], which covers both flag values.
			ComplexKey startKey, endKey;
			if (user != null) {
				startKey = ComplexKey.of(instance, user);
				endKey = ComplexKey.of(instance, user, ComplexKey.emptyObject());
			} else {
				startKey = ComplexKey.of(instance);
				endKey = ComplexKey.of(instance, ComplexKey.emptyObject());
			}

			ViewQuery query = createQuery(BY_ACCESS_BY_INSTANCE_USER_ADMIN)
					.includeDocs(true).startKey(startKey).endKey(endKey);
			return db.queryView(query, CouchCompany.class);
		}
	}

	public List<CouchCompany> findByAccessByInstanceAndUser(String instance,
			String user) {
		return findByAccessByInstanceAndUserAndAdmin(instance, user, null);
	}

	private static final String ACCESSES_BY_INSTANCE_USER = "accesses_by_instance_user";

	@View(name = ACCESSES_BY_INSTANCE_USER, file = "company_accesses_by_instance_user.json")
	public long countAccessesByInstanceAndUser(String instance, String user) {
		ViewQuery query = createQuery(ACCESSES_BY_INSTANCE_USER)
				.key(ComplexKey.of(instance, user));
		List<ViewResult.Row> rows = db.queryView(query).getRows();
		// Returns the view's value for [instance, user] from its first row, or 0 when nothing
		// matches.
		return rows.isEmpty() ? 0 : rows.get(0).getValueAsNode().asLong(0);
	}

	private static final String WATCHING_CHANGES_ENABLED_BY_INSTANCE = "watching_changes_enabled_by_instance_v2";

	@View(name = WATCHING_CHANGES_ENABLED_BY_INSTANCE, file = "companies_with_watching_changes_enabled_by_instance.json")
	public List<CouchCompany> findWithWatchingChangesEnabledByInstance(
			String instance) {
		return queryView(WATCHING_CHANGES_ENABLED_BY_INSTANCE, instance);
	}

}
