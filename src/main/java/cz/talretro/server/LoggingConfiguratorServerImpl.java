package cz.talretro.server;

import cz.talretro.logging.LoggingConfigurator;
import cz.talretro.logging.LoggingConfiguratorSingleton;

/**
 * Installs the server's log4j2 configurator; the server loads this class by name only for its
 * class initialization.
 */
public final class LoggingConfiguratorServerImpl {

	static {
		LoggingConfiguratorSingleton.getInstance().setDelegate(new LoggingConfigurator());
	}

	private LoggingConfiguratorServerImpl() {
	}
}
