/*
 * Exercises the CouchDB view classes for instances, server pools, companies and users against a
 * pouchdb-server started through CouchdbProcess. All access goes through one Ektorp connector to
 * the database views, which connect creates. The helpers build documents with ids of the forms
 * name@instance, instance@user#name and instance@company#name, then store them; instance and user
 * also return what they built. Each test first installs the standard design documents of the views
 * it queries, then creates its documents and checks what the views return.
 */
package cz.talretro.net.server.cloud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import cz.talretro.api.HostAndPort;
import cz.talretro.api.NamedUserType;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.ektorp.CouchDbConnector;
import org.ektorp.http.StdHttpClient;
import org.ektorp.impl.StdCouchDbInstance;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The design documents under cz/talretro/net/server/cloud/ as the repositories query them, on
 * pouchdb-server.
 */
class CouchViewsTest {

	/**
	 * Set once in connect, before any test runs; both tests and all the helpers write through it.
	 */
	private static CouchDbConnector db;

	@BeforeAll
	static void connect() throws Exception {
		CouchdbProcess couchdb = CouchdbProcess.get();
		// The true argument makes createConnector create the database if it is missing; the given
		// mapper factory supplies the Jackson mapper used for the documents.
		db = new StdCouchDbInstance(new StdHttpClient.Builder().host("127.0.0.1").port(couchdb.port).build(),
				new MyJacksonObjectMapperFactory()).createConnector("views", true);
	}

	private static CouchInstance instance(String id, String host, String port, String dbServerPool, String parent) {
		CouchInstance instance = new CouchInstance();
		// The stored id adds @instance to the short name, while the views below report the short
		// name, such as exact.
		instance.setId(id + "@instance");
		instance.setHosts(new String[] { host });
		instance.setPorts(new String[] { port });
		instance.setDbServerPool(dbServerPool);
		instance.setParentInstance(parent);
		db.create(instance);
		return instance;
	}

	private static CouchUser user(String instance, String name, String group, boolean manageAll, boolean deleted, String userType) {
		CouchUser user = new CouchUser();
		// The id joins the instance and the user name, so jan in i1 and jan in i2 are separate
		// documents.
		user.setId(instance + "@user#" + name);
		user.setSkupina(group);
		user.setManage_all(manageAll);
		// license_mgmt always equals manageAll, so in these data the two flags never differ.
		user.setLicense_mgmt(manageAll);
		user.setDeleted(deleted);
		user.setUserType(userType);
		db.create(user);
		return user;
	}

	private static void company(String instance, String name, String group, String admin, String other) {
		CouchCompany company = new CouchCompany();
		company.setId(instance + "@company#" + name);
		company.setSkupina(group);
		// The admin gets an access entry with the admin flag set; the other user gets an entry
		// without it.
		company.getHasAccess().put(admin, new CouchCompanyAccess());
		company.getHasAccess().get(admin).setAdmin(true);
		company.getHasAccess().put(other, new CouchCompanyAccess());
		db.create(company);
	}

	@Test
	void instancesAreFoundByAddressWithWildcardsAndByPoolAndParent() {
		CouchInstanceViews views = new CouchInstanceViews(db);
		views.initStandardDesignDocument();
		// An asterisk in the host or the port acts as a wildcard.
		instance("anyport", "h1", "*", null, null);
		instance("anyhost", "*", "5434", "p1", null);
		instance("exact", "h1", "5434", "p1", "anyport");
		// For h1:5434 the exact instance wins over both wildcards; h2:5434 falls to anyhost, h1:1
		// falls to anyport, and h2:1 matches none, which gives null.
		assertEquals("exact", views.findInstanceByHostAndPort("h1", 5434));
		assertEquals("anyhost", views.findInstanceByHostAndPort("h2", 5434));
		assertEquals("anyport", views.findInstanceByHostAndPort("h1", 1));
		assertNull(views.findInstanceByHostAndPort("h2", 1));
		assertEquals(List.of("anyhost", "anyport", "exact"), views.findAllIds());
		// Only anyhost and exact name pool p1; anyport has none.
		assertEquals(Set.of("anyhost", "exact"), views.findInstancesByDbServerPool("p1").stream().map(CouchInstance::getInstance).collect(Collectors.toSet()));
		// Only exact names anyport as its parent.
		assertEquals(Set.of("exact"), views.findByParents(Set.of("anyport")));

		// the pool of an instance is the document its instance document names
		CouchDbServerPool pool = new CouchDbServerPool();
		pool.setId("@dbServerPool#p1");
		pool.setMaster(new HostAndPort("db1", 5432));
		db.create(pool);
		CouchDbServerPoolViews pools = new CouchDbServerPoolViews(db);
		pools.initStandardDesignDocument();
		// The lookup follows exact's pool name p1 to this document; anyport names no pool, so it
		// gets null.
		assertEquals("p1", pools.findByInstance("exact").getAppId());
		assertNull(pools.findByInstance("anyport"));
		assertEquals(1, pools.findAll().size());
	}

	@Test
	void companiesAndUsersAreCountedPerInstanceWithoutDeletedUsers() {
		CouchCompanyViews companies = new CouchCompanyViews(db);
		companies.initStandardDesignDocument();
		CouchUserViews users = new CouchUserViews(db);
		users.initStandardDesignDocument();
		company("i1", "firma1", "g1", "jan", "eva");
		company("i1", "firma2", "g2", "eva", "petr");
		company("i2", "firma3", "g1", "jan", "eva");
		// i1 holds firma1 and firma2; firma3 belongs to i2 and is not counted.
		assertEquals(2, companies.countByInstance("i1"));
		assertEquals(1, companies.countByInstanceAndGroup("i1", "g2"));
		assertEquals(0, companies.countByInstance("i3"));
		// In i1, jan is admin only of firma1; firma3, where he is also admin, is in i2.
		assertEquals(List.of("firma1"), companies.findByAccessByInstanceAndUserAndAdmin("i1", "jan", true).stream().map(CouchCompany::getDbNazev).toList());
		// eva reaches firma1 as the other user and firma2 as its admin.
		assertEquals(2, companies.findByAccessByInstanceAndUser("i1", "eva").size());
		assertEquals(2, companies.countAccessesByInstanceAndUser("i1", "eva"));

		user("i1", "jan", "g1", true, false, null);
		user("i1", "eva", "g1", false, false, NamedUserType.NORMAL.name());
		user("i1", "petr", "g2", true, true, null);
		user("i2", "jan", "g1", true, false, null);
		// With false the count takes both remaining users, jan and eva; with true it takes only
		// jan. petr is deleted and is left out of both counts.
		assertEquals(2, users.countByInstanceAndManageAll("i1", false));
		assertEquals(1, users.countByInstanceAndManageAll("i1", true));
		// petr is the only user in g2, and he is deleted.
		assertEquals(0, users.countByInstanceAndGroupAndManageAll("i1", "g2", false));
		// Only jan has both flags set and is not deleted, which gives 1.
		assertEquals(1, users.countByInstanceAndManageAllAndLicenseMgmt("i1", NamedUserType.AUTOMATIC));
		// A null type matches jan; petr has no type either, but he is deleted.
		assertEquals(List.of("jan"), users.findByInstanceAndUserType("i1", null).stream().map(CouchUser::getJmeno).toList());
		// jan is the only admin entry of firma1.
		assertEquals(List.of("jan"), users.findWithAdminAccessByInstanceAndCompany("i1", "firma1").stream().map(CouchUser::getJmeno).toList());
		// jan and eva share firma1 in i1, and jan himself is part of the result.
		assertEquals(Set.of("jan", "eva"), users.findByInstanceAndUserInSameCompany("i1", "jan", false, null).stream()
				.map(CouchUser::getJmeno).collect(Collectors.toSet()));
	}
}
