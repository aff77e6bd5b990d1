/*
 * Runs the server's startup steps once the container has finished building the object, and times
 * each step through a private wrapper that logs around the subclass's own hooks. start calls the
 * five Initializer hooks in a fixed order: clustering, modules, persistence kernel, changes
 * watcher, then auto upgrade. Each call goes through LoggingAdapter, which delegates back to this
 * same instance. Subclasses supply the hooks and reach the shared configuration and central
 * database only through the protected getters.
 */
package cz.talretro.net.server;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.database.CentralServerDatabase;

import javax.annotation.PostConstruct;

import org.apache.commons.lang3.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractInitializer implements Initializer {

	private static final Logger LOG = LoggerFactory.getLogger(AbstractInitializer.class);

	private final ServerConfiguration serverConfiguration;

	private final CentralServerDatabase centralServerDatabase;

	public AbstractInitializer(ServerConfiguration serverConfig, CentralServerDatabase centralServerDatabase) {
		this.serverConfiguration = serverConfig;
		this.centralServerDatabase = centralServerDatabase;
	}
	
	/**
	 * An exception from any hook propagates out of start, so the later hooks do not run and the
	 * total time is not logged.
	 */
	@PostConstruct
	public void start() {
		long startTime = System.currentTimeMillis();
		LoggingAdapter actionLogger = new LoggingAdapter(this);
		actionLogger.startClustering();
		actionLogger.startModules();
		actionLogger.startPersistenceKernel();
		actionLogger.startChangesWatcher();
		actionLogger.startAutoUpgrade();
		LOG.info("Server initialization completed in " + (System.currentTimeMillis() - startTime) + "ms.");
	}
	
	public void stop() {
	}

	protected ServerConfiguration getServerConfiguration() {
		return serverConfiguration;
	}

	protected CentralServerDatabase getCentralServerDatabase() {
		return centralServerDatabase;
	}
	
	/**
	 * Decorator over another Initializer that wraps each hook in logAction. It adds only logging
	 * and timing and passes every call through unchanged.
	 */
	private final class LoggingAdapter implements Initializer {

		final Initializer adapted;

		public LoggingAdapter(Initializer adapted) {
			this.adapted = adapted;
		}

		@Override
		public void startModules() {
			logAction("Modules", new Runnable() {
				@Override
				public void run() {
					adapted.startModules();
				}
			});
		}

		@Override
		public void startPersistenceKernel() {
			logAction("Persistence kernel", new Runnable() {
				@Override
				public void run() {
					adapted.startPersistenceKernel();
				}
			});
		}

		@Override
		public void startChangesWatcher() {
			logAction("Changes watcher", new Runnable() {
				@Override
				public void run() {
					adapted.startChangesWatcher();
				}
			});
		}

		@Override
		public void startClustering() {
			logAction("Cluster", new Runnable() {
				@Override
				public void run() {
					adapted.startClustering();
				}
			});
		}

		@Override
		public void startAutoUpgrade() {
			logAction("Auto upgrade", new Runnable() {
				@Override
				public void run() {
					adapted.startAutoUpgrade();
				}
			});
		}

		/**
		 * With debug logging on, this logs a start line, times the action with a StopWatch and
		 * then logs the elapsed milliseconds. Otherwise it logs one info line after the action
		 * returns. The format pads the title on the right to 28 characters so log columns line up;
		 * "Cluster" (7 characters) is followed by 21 spaces. If the action throws, no completion
		 * line is logged.
		 */
		private void logAction(String title, Runnable action) {
			StopWatch sw = null;
			
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("[ %-28s ] starting...", title));
				sw = new StopWatch();
				sw.start();
			}
			
			action.run();
			
			// sw is non-null only if debug was on before the action ran. If debug was switched on
			// during the action, this falls to the info branch instead of reading a watch that was
			// never started.
			if (LOG.isDebugEnabled() && sw != null) {
				LOG.debug(String.format("[ %-28s ] started in %d ms.", title, sw.getTime()));
			} else {
				LOG.info(String.format("[ %-28s ] started.", title));
			}
		}
	}

}
