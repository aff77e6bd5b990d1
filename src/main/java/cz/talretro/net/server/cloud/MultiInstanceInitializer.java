/*
 * Server startup initializer for the multi-instance setup, in which module initialization through
 * the company manager is the only step that does work. The auto-upgrade, persistence kernel,
 * changes watcher and clustering steps are overridden to do nothing.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.AbstractInitializer;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.services.CompanyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MultiInstanceInitializer extends AbstractInitializer {

	private static final Logger LOG = LoggerFactory.getLogger(MultiInstanceInitializer.class);

	private final DatabaseManager databaseManager;

	/**
	 * Hands the configuration and the multiplexing central server database to the base
	 * initializer.
	 */
	public MultiInstanceInitializer(DatabaseManager dbManager, MultiplexingCentralServerDatabase csDatabase, ServerConfiguration serverConfig) {
		super(serverConfig, csDatabase);
		databaseManager = dbManager;
	}

	@Override
	public void startAutoUpgrade() {
	}

	@Override
	public void startModules() {
		CompanyManager.instance().ensureModulesInitialized();
	}

	@Override
	public void startPersistenceKernel() {
	}

	@Override
	public void startChangesWatcher() {
	}

	@Override
	public void startClustering() {
	}

}
