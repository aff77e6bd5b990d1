/*
 * Management operations for inspecting loaded licenses, companies and users, and for looking up or
 * evicting per-instance data. Methods that take an instance first set it, or the instance and
 * company, as the current keys in CurrentInstanceCompanyKeys. The database and connection-config
 * code they call then resolves against that instance. A finally block clears the keys, so they do
 * not stay set after the call, even when it fails.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class UsersCompaniesMonitor implements UsersCompaniesMonitorMBean {

	@Override
	public Set<String> getLoadedLicenseIds() {
		return CsLicenseHelper.getLoadedLicenseIds();
	}

	@Override
	public Set<String> getLoadedCompanies() {
		return CompanyManager.instance().getLoadedCompanyContexts();
	}

	@Override
	public Map<String, Set<String>> getLoadedUsers() {
		return CompanyManager.instance().getLoadedUserContextsByCompany();
	}

	@Override
	public Set<String> findAllInstancesBySubstring(String substring) {
		List<String> instances = Cloud.instanceRegistry().getAllIds();
		Set<String> result = new HashSet<>();
		for (String instance : instances) {
			// An empty substring matches every instance id; a null one makes contains throw
			// NullPointerException.
			if (instance.contains(substring)) {
				result.add(instance);
			}
		}
		return result;
	}

	@Override
	public Map<String, String> findAllCompaniesForInstance(String instance) {
		CurrentInstanceCompanyKeys.setInstanceId(instance);
		try {
			List<DatabaseInfo> dbs = DatabaseManagerFactory.instance()
					.getCentralServerDatabase()
					.findDatabaseInfos(false, null, null, null);
			Map<String, String> result = new HashMap<>();
			for (DatabaseInfo db : dbs) {
				// Each entry maps a database name to "<name> (<state>, shown)" or "... not
				// shown)"; when names repeat, the later record wins.
				result.put(db.getDbNazev(),
						db.getNazev() + " (" + db.getStav() + ", "
						+ (db.getShow() ? "shown" : "not shown") + ")");
			}
			return result;
		} finally {
			CurrentInstanceCompanyKeys.removeInstanceId();
		}
	}

	@Override
	public Map<String, String> findAllUsersForInstance(String instance) {
		CurrentInstanceCompanyKeys.setInstanceId(instance);
		try {
			List<UserInfo> users = DatabaseManagerFactory.instance()
					.getCentralServerDatabase()
					.findUserInfosInternal();
			Map<String, String> result = new HashMap<>();
			for (UserInfo user : users) {
				// Each username maps to itself, so the map works as a set of usernames.
				result.put(user.getUsername(), user.getUsername());
			}
			return result;
		} finally {
			CurrentInstanceCompanyKeys.removeInstanceId();
		}
	}

	@Override
	public String findDbServerForInstanceAndCompany(String instance, String company) {
		CurrentInstanceCompanyKeys.setAll(instance, company);
		try {
			// The cast requires the multiplexing config to be installed and otherwise throws
			// ClassCastException. host and port each resolve the server, and the second call is
			// normally served from the cache the first one filled.
			MultiplexingDbConnConfig dbConnConfig = (MultiplexingDbConnConfig) DatabaseManagerFactory.instance().getDbConnConfig();
			return dbConnConfig.host() + ":" + dbConnConfig.port();
		} finally {
			CurrentInstanceCompanyKeys.removeAll();
		}
	}

	@Override
	public void disposeCompanyContextForInstanceAndCompany(String instance, String company) {
		CurrentInstanceCompanyKeys.setAll(instance, company);
		try {
			CompanyManager companyManager = CompanyManager.instance();
			companyManager.disposeCompanyContext(instance, company);
		} finally {
			CurrentInstanceCompanyKeys.removeAll();
		}
	}

	@Override
	public void disposeUserContextForInstanceAndCompanyAndUser(String instance, String company, String user) {
		CurrentInstanceCompanyKeys.setAll(instance, company);
		try {
			CompanyManager companyManager = CompanyManager.instance();
			companyManager.disposeUserContext(instance, company, user);
		} finally {
			CurrentInstanceCompanyKeys.removeAll();
		}
	}

}
