/*
 * Supplies the concrete startup hooks that AbstractInitializer runs: clustering, module setup,
 * persistence kernel, data-change watching and schema auto upgrade. Clustering, the kernel and
 * auto upgrade each re-read the warranty state from the central database and treat a verification
 * error as an expired warranty. Per-company work is bracketed by setting and then removing the
 * current company id, so the id is cleared even when the work fails.
 */
package cz.talretro.net.server;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryHolder;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.events.DbDataChangesWatcher;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.DatabaseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class BasicInitializer extends AbstractInitializer {

	private static final Logger LOG = LoggerFactory.getLogger(BasicInitializer.class);
	
	final DatabaseManager databaseManager;
	private final DbDataChangesWatcher dbChangesWatcher;

	public BasicInitializer(ServerConfiguration serverConfig, DatabaseManager dbManager,
			CentralServerDatabase csDatabase, DbDataChangesWatcher dbChangesWatcher) {
		super(serverConfig, csDatabase);
		this.databaseManager = dbManager;
		this.dbChangesWatcher = dbChangesWatcher;
	}

	@Override
	public void startAutoUpgrade() {
		boolean warrantyValid = false;
		try {
			warrantyValid = !getCentralServerDatabase().isWarrantyExpired(false);
		} catch (VerificatorException e) {/* leave warrantyValid = false */ }
		
		boolean autoUpgradeIsPossible = getServerConfiguration().getAutoUpgrade() && warrantyValid
			&& !getServerConfiguration().isMultiInstance() && !TalreTroServer.isSnapshotOrAlphaVersion();
		if (autoUpgradeIsPossible) {
			Runnable upgradeTask = new Runnable() {
				@Override
				public void run() {
					LOG.info("Starting companies upgrade");
					List<DatabaseInfo> dbs = getCentralServerDatabase().findDatabaseInfos(false, null, null, null);
					for (DatabaseInfo db : dbs) {
						try {
							CurrentInstanceCompanyKeys.setCompanyId(db.getDbNazev());
							LOG.info("Checking company upgrade " + db.getDbNazev());
							TalreTroConnectorImpl.getInstance().updateDatabaseInternal(db, null);
						} catch (Throwable e) {							
							LOG.error("Upgrade failed.", e);
						} finally {
							CurrentInstanceCompanyKeys.removeCompanyId();										
						}
					}
					LOG.info("All companies upgraded");
				}
			};
			// The task runs directly on the calling thread, so startup waits until every company
			// has been checked.
			upgradeTask.run();
		} else {
			if (getServerConfiguration().getAutoUpgrade()) {	
				List<String> reasons = new ArrayList<>();
				if (!warrantyValid) {
					reasons.add("warranty expired");
				}
				if (getServerConfiguration().isMultiInstance()) {
					reasons.add("in cloud");
				}
				if (TalreTroServer.isSnapshotOrAlphaVersion()) {
					reasons.add("snapshot or alpha version");
				}
				LOG.warn("Schema auto upgrade NOT possible: "+StringUtils.join(reasons," / "));
			}
		}
	}

	@Override
	public void startModules() {
		CompanyManager.instance().ensureModulesInitialized();
	}

	@Override
	public void startPersistenceKernel() {
		boolean warrantyValid = false;
		try {
			warrantyValid = !getCentralServerDatabase().isWarrantyExpired(false);
		} catch (VerificatorException e) {/* leave warrantyValid = false */ }
		
		if (getServerConfiguration().getStartKernel() && warrantyValid) {
			CentralServerDatabase centralServerDatabase = getCentralServerDatabase();
			List<DatabaseInfo> dbs = centralServerDatabase.findDatabaseInfos(false, null, null, null);
			if (!dbs.isEmpty()) {
				try {
					CurrentInstanceCompanyKeys.setCompanyId(dbs.get(0).getDbNazev());
					CompanyManager.instance().ensurePersistenceKernelInitialized();
				} finally {
					CurrentInstanceCompanyKeys.removeCompanyId();				
				}
			}
		} else {
			if (getServerConfiguration().getStartKernel()) {	
				LOG.warn("Start persistence kernel NOT possible:"+(warrantyValid?"":" warranty expired"));
			}
		}
	}

	@Override
	public void startChangesWatcher() {
		if (!getServerConfiguration().getEnableHooks()) {
			LOG.info(String.format("Changes watcher start aborted, hooks are not enabled."));
			return;
		}
		
		for (String companyId: getCentralServerDatabase().listCompanyIdsWithWatchingChangesEnabled()) {
			dbChangesWatcher.enableDataChangesWatching(companyId);
		}
		
		dbChangesWatcher.go();
	}

	@Override
	public void startClustering() {
		boolean warrantyValid = false;
		try {
			warrantyValid = !getCentralServerDatabase().isWarrantyExpired(false);
		} catch (VerificatorException e) {/* leave warrantyValid = false */ }	
		boolean clusterEnabled = CsLicenseHelper.instance(DatabaseManagerFactory.instance().getDefaultIdCsSkupina()).getClusterEnabled();

		if (warrantyValid && !getServerConfiguration().isMultiInstance() && clusterEnabled) {
			if (getServerConfiguration().getClusterHosts() != null && !getServerConfiguration().getClusterHosts().isEmpty()) {
				LOG.info("Starting clustering with "+Arrays.toString(getServerConfiguration().getClusterHosts().toArray()));
				BrotherDiscoveryHolder.getInstance().setClusterHosts(getServerConfiguration().getClusterHosts());												
			}
		} else {
			// The message is built from pieces. An expired warranty on a multi-instance server
			// with clustering licensed gives "Start clustering NOT possible: warranty expired, in
			// cloud".
			LOG.warn("Start clustering NOT possible:"+(warrantyValid?"":" warranty expired") + (getServerConfiguration().isMultiInstance()?", in cloud":"")+(clusterEnabled?"":", cluster not enabled"));
		}
	}

}
