/*
 * Standard MBean implementation that exposes server status and administration hooks. Every method
 * delegates to server-wide statics or singletons (server, database manager, company manager,
 * license helper, connection registry) and keeps no state of its own. The list methods pass a
 * synthetic manage-all principal. The find methods read directly from the central server database,
 * and the dispose methods release loaded company or user contexts.
 */
package cz.talretro.net.server;

import cz.talretro.api.ConnectionType;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.tcp.ConnectionRegistryHolder;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.util.WSServerUtil;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.UserInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FlexiBeeMonitor implements FlexiBeeMonitorMBean {

	/**
	 * Protected, so instances are created in this package or by subclasses.
	 */
	protected FlexiBeeMonitor() {
	}
	
    @Override
	public boolean getIsKernelStarted() {
		return WSServerUtil.isServerInitialized();
	}

	@Override
	public Date getStartupTime() {
		return TalreTroServer.getStartupTime();
	}

	@Override
	public long getBytesIn() {
		return TalreTroServer.BYTES_IN.get();
	}

	@Override
	public long getBytesOut() {
		return TalreTroServer.BYTES_OUT.get();
	}

	@Override
	public byte[] getCertificate() {
		return DatabaseManagerFactory.instance().getCertificate(false);
	}

	@Override
	public Collection<String> getCompanies() {
		// A synthetic user with manage-all set is built as the principal for listServers; only
		// each entry's code is kept.
		UserInfo ui = new UserInfo();
		ui.setManageAll(true);; 
		TalreTroPrincipal user = new TalreTroPrincipal(ui, null, null, true);
		List<String> companies = new ArrayList<>();
		for (DatabaseInfo di : DatabaseManagerFactory.instance().listServers(user)) {
			companies.add(di.getKod());
		}
		return companies;
	}

	@Override
	public Collection<String> getUsers() {
		// The same manage-all principal as in getCompanies is used for listUsers; only usernames
		// are returned.
		UserInfo ui = new UserInfo();
		ui.setManageAll(true);; 
		TalreTroPrincipal user = new TalreTroPrincipal(ui, null, null, true);
		List<String> users = new ArrayList<>();
		for (UserInfo di : DatabaseManagerFactory.instance().listUsers(user)) {
			users.add(di.getUsername());
		}
		return users;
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
	public Set<String> getLoadedLicenseIds() {
		return CsLicenseHelper.getLoadedLicenseIds();
	}

	@Override
	public long getTakenLicenses() {
		return ConnectionRegistryHolder.getInstance().getConnectedApplicationCount(ConnectionType.ALL);
	}

	@Override
	public boolean getIsWarrantyExpired() {
		return TalreTroConnectorImpl.getInstance().isWarrantyExpired();
	}

	@Override
	public String getVersion() {
		return TalreTroServer.getVersion();
	}
	
	/**
	 * Maps each database name to getNazev() + " (" + getStav() + ", shown)" or "not shown";
	 * duplicate database names keep the last entry.
	 */
	@Override
	public Map<String, String> findAllCompanies() {

		final List<DatabaseInfo> dbs = DatabaseManagerFactory.instance().getCentralServerDatabase().findDatabaseInfos(false, null, null, null);
		final Map<String, String> result = new HashMap<String, String>();

		for(final DatabaseInfo db: dbs)  {
			result.put(db.getDbNazev(), db.getNazev() + " (" + db.getStav() + ", " + ((db.getShow()) ? "shown" : "not shown") +")");
		}
		
		return result;
	}

	/**
	 * Key and value are both the username, so the map works as a set of names; duplicate usernames
	 * collapse to one entry.
	 */
	@Override
	public Map<String, String> findAllUsers() {
		final List<UserInfo> users = DatabaseManagerFactory.instance().getCentralServerDatabase().findUserInfosInternal();
		final Map<String, String> result = new HashMap<String, String>();

		for(final UserInfo user: users)  {
			result.put(user.getUsername(), user.getUsername());
		}
		
		return result;
	}

	/**
	 * Delegates disposal of the context for this instance and company, which can then drop out of
	 * getLoadedCompanies.
	 */
	@Override
	public void disposeCompanyContextForCompany(final String instanceId, final String companyId) {
		CompanyManager.instance().disposeCompanyContext(instanceId, companyId);
	}

	@Override
	public void disposeUserContextForCompanyAndUser(final String instanceId, final String companyId, final String username) {
		CompanyManager.instance().disposeUserContext(instanceId, companyId, username);	
	}
}
