/*
 * Boots and runs the server process until a TERM or INT signal arrives. main installs signal
 * handlers, parses the command line and calls init to register services in the shared main
 * component container. It then builds an embedded Jetty server that serves a gzip-wrapped web
 * application and a request log, optionally drops privileges, registers JMX beans and calls init2.
 * The main thread then waits on the class monitor until the shutdown flag is set, and tears down
 * in a fixed order: HTTP server, session broadcast, event loops, container, then connection pools.
 * Static fields hold process-wide state such as the version, the startup time, the byte counters
 * and the hooks watcher priority.
 */
package cz.talretro.net.server;

import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;

import cz.softeu.svninfo.SVNInfo;
import cz.softeu.svninfo.VersionInfo;
import cz.talretro.AppConstants;
import cz.talretro.api.AdminHelper;
import cz.talretro.api.DeveloperDirectory;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.api.ServerDbConnFactory;
import cz.talretro.api.einvoicing.EInvoicingGateway;
import cz.talretro.api.objectstore.ObjectStoreConfig;
import cz.talretro.auth.Auth;
import cz.talretro.logging.LoggingConfiguratorSingleton;
import cz.talretro.net.connector.PreferredTalreTroConnector;
import cz.talretro.net.server.brotherdiscovery.ConnectorImpl;
import cz.talretro.net.server.cloud.AuthSessionCloudSynchronizer;
import cz.talretro.net.server.cloud.AuthSessionSynchronizer;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.CurrentNodeIdentifier;
import cz.talretro.net.server.cloud.CurrentNodeIdentifierImpl;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.cloud.IsCloudInfoImpl;
import cz.talretro.net.server.cloud.MultiInstanceInitializer;
import cz.talretro.net.server.cloud.WatcherNodeElection;
import cz.talretro.net.server.database.BasicDbConnConfig;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.PgsqlCentralServerDatabase;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.events.DbDataChangesWatcher;
import cz.talretro.net.server.events.HookProcessor;
import cz.talretro.net.server.events.MailEventLoop;
import cz.talretro.net.server.events.MainEventLoop;
import cz.talretro.net.server.events.handlers.HooksBridge;
import cz.talretro.net.server.freemarker.DurationMethod;
import cz.talretro.net.server.http.CDNClient;
import cz.talretro.net.server.http.pool.QueuedThreadPoolWithPublicSize;
import cz.talretro.net.server.jetty.JettyConnector;
import cz.talretro.net.server.login.UserLoginManager;
import cz.talretro.net.server.login.UserLoginManagerImpl;
import cz.talretro.net.server.monitor.DummyServerThreadPoolMonitor;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitorImpl;
import cz.talretro.net.server.monitor.ThreadPoolMonitorProxy;
import cz.talretro.net.server.objectstore.ObjectStore;
import cz.talretro.net.server.rmi.TalreTroConnectorImpl;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.StatusCheck;
import cz.talretro.net.server.services.authn.ApiTokenAuthFacade;
import cz.talretro.net.server.services.authn.registry.AuthnRequestRegistry;
import cz.talretro.net.server.services.authn.registry.AuthnRequestRegistryImpl;
import cz.talretro.net.server.services.stats.StatisticsController;
import cz.talretro.net.server.tcp.AuthSessionRegistry;
import cz.talretro.net.server.tcp.AuthSessionRegistryImpl;
import cz.talretro.net.server.tcp.BasicConnectionRegistry;
import cz.talretro.net.server.tcp.ConnectionRegistry;
import cz.talretro.net.server.tcp.JDBCServer;
import cz.talretro.net.server.tcp.SslHolder;
import cz.talretro.service.AuthAbilities;
import cz.talretro.service.AuthFactory;
import cz.talretro.service.AuthHolder;
import cz.talretro.service.AuthnType;
import cz.talretro.service.EnabledAuthAbilities;
import cz.talretro.service.LicenseCheckerService;
import cz.talretro.service.PrecreateHelper;
import cz.talretro.service.mail.ServerMailer;
import cz.talretro.util.BounceCastleInitializer;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSOSUtil;
import cz.talretro.util.WSUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import jnr.constants.platform.Errno;
import jnr.posix.POSIX;
import jnr.posix.POSIXFactory;
import jnr.posix.POSIXHandler;
import jnr.posix.Passwd;

import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.lang3.RandomUtils;
import org.codehaus.classworlds.ClassWorld;
import org.codehaus.classworlds.DuplicateRealmException;
import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.LowResourceMonitor;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.HandlerCollection;
import org.eclipse.jetty.server.handler.RequestLogHandler;
import org.eclipse.jetty.server.handler.gzip.GzipHandler;
import org.eclipse.jetty.servlet.ErrorPageErrorHandler;
import org.eclipse.jetty.util.log.Log;
import org.eclipse.jetty.util.resource.Resource;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebXmlConfiguration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Signal;
import sun.misc.SignalHandler;

/**
 * Static-only holder: the private constructor prevents instances, and all state and entry points
 * are static.
 */
public final class TalreTroServer {
	private static final Logger LOG = LoggerFactory.getLogger(TalreTroServer.class);

	/**
	 * Assigned once in the static block below, falling back to "SNAPSHOT" when no version info is
	 * found.
	 */
	private static String VERSION;

	private static final Date STARTUP_TIME = new Date();
	/**
	 * Public process-wide counters; AtomicLong lets concurrent threads add to them without a lock.
	 */
	public static final AtomicLong BYTES_IN = new AtomicLong();
	public static final AtomicLong BYTES_OUT = new AtomicLong();
	// generuje se pri kazdem spusteni flexibee, pouziva se pro detekci, ze se menil SERVER_ID
	public static final UUID SERVER_ID = UUID.randomUUID();

	public static final String FLEXIBEE_STATIC_PREFIX = "flexibee-static";
	public static final String FLEXIBEE_STATIC_SERVLET_PATH = "/" + FLEXIBEE_STATIC_PREFIX;
	public static final String FULL_FLEXIBEE_STATIC_PREFIX = FLEXIBEE_STATIC_SERVLET_PATH + "/";
	/**
	 * Set in the static block after VERSION, so it ends with the version, e.g. the prefix plus
	 * "/SNAPSHOT" when version info is missing.
	 */
	public static final String FLEXIBEE_STATIC;

	public static final String ACTIVITI_PREFIX = "activiti";

	private static String programNamePrefix = "";

	/**
	 * Address of the C library's program name string; stays null when the lookup fails or has not
	 * run, and then setProgramName does nothing.
	 */
	private static Pointer programName = null;
	/**
	 * Only its length matters: it is how many bytes the next setProgramName call zeroes before
	 * writing. After each write it holds the last name written.
	 */
	private static String prevMsg = "123456890123456890123456890123456890123456890123456890";
	private static boolean programNameTested = false; // test of availability only once

	/**
	 * 8 * 3600 = 28800 seconds (8 hours); the HTTP variant below is 4 * 3600 = 14400 seconds (4
	 * hours).
	 */
	public static final int PROXY_READ_TIMEOUT_JDBC = 8 * 3600; // socket timeout for reading from proxy (JDBC protocol) in seconds
	public static final int PROXY_READ_TIMEOUT_HTTP = 4 * 3600; // socket timeout for reading from proxy (HTTP protocol) in seconds

	/**
	 * If TEMP is not set, File(null, name) resolves the name against the working directory.
	 */
	private static final File ALREADY_RUNNING_FILE = new File(System.getenv("TEMP"), "TalreTroServerRunning.txt");

	/**
	 * RandomUtils.nextLong() is in [0, Long.MAX_VALUE), so after the shift the start value lies in
	 * [0, 2^62 - 1]; init may raise it or force it to -1.
	 */
	private static long watcherPriority = (long) (RandomUtils.nextLong() >> 1);

	/**
	 * Guarded by the TalreTroServer.class monitor: ShutdownHandler sets it and main's wait loop
	 * reads it.
	 */
	public static boolean shutdown = false;

	public static boolean docker = false;

	static {
		// Runs at class load, before main or any static method, so VERSION and FLEXIBEE_STATIC are
		// ready before first use.
		final VersionInfo versionInfo = SVNInfo.fetchVersion("talretro-server");
		if (versionInfo != null) {
			VERSION = versionInfo.getVersion();
		} else {
			VERSION = "SNAPSHOT";
		}

		FLEXIBEE_STATIC = FLEXIBEE_STATIC_PREFIX + "/" + VERSION;

		BounceCastleInitializer.init();
	}

	private TalreTroServer() {
	}

	public static String getVersion() {
		return VERSION;
	}

	public static boolean isSnapshotOrAlphaVersion() {
		return WSUtils.isSnapshotOrAlfaVersion(VERSION);
	}

	public static String getApplicationName() {
		return AppConstants.getServerApplicationTitle();
	}

	public static String getApplicationNameAndVersion() {
		return getApplicationName() + " " + getVersion();
	}

	public static Date getStartupTime() {
		return STARTUP_TIME;
	}

	public static long getWatcherPriority() {
		return watcherPriority;
	}

	/**
	 * Sets the flag and notifies under the same monitor main waits on, so the wakeup cannot slip
	 * in between main's check and its wait.
	 */
	public static class ShutdownHandler implements SignalHandler {

		@Override
		public void handle(Signal sig) {
			synchronized (TalreTroServer.class) {
				shutdown = true;
				TalreTroServer.class.notify();
			}
		}
	}

	/**
	 * Exits the JVM with status 1 when the marker file already exists or cannot be created. The
	 * assert is checked only when assertions are enabled.
	 */
	private static void createFileAboutRunning() {
		assert (WSOSUtil.isWindows()) : "createFileAboutRunning() je určena pouze pro Windows";
		try {
			if (!ALREADY_RUNNING_FILE.createNewFile()) {
				LOG.error("Cannot create TalreTroServerRunning.txt");
				System.exit(1);
			}
		} catch (IOException ex) {
			LOG.error("Cannot create TalreTroServerRunning.txt", ex);
			System.exit(1);
		}
	}

	/**
	 * The result of delete() is not checked; a file that cannot be deleted is left in place
	 * silently.
	 */
	private static void deleteFileAboutRunning() {
		assert (WSOSUtil.isWindows()) : "deleteFileAboutRunning() je určena pouze pro Windows";
		if (ALREADY_RUNNING_FILE.exists()) {
			ALREADY_RUNNING_FILE.delete();
		}
	}

	/**
	 * Creates a fresh ClassWorld with a realm named "server" backed by this class's loader; on a
	 * new ClassWorld that name cannot already exist.
	 */
	public static void main(String[] args) throws DuplicateRealmException {
		final ClassWorld cw = new ClassWorld();
		cw.newRealm("server", TalreTroServer.class.getClassLoader());
		TalreTroServer.main(args, cw);
	}

	/**
	 * A static synchronized method locks TalreTroServer.class, the same monitor that guards the
	 * shutdown flag, so this must stay short.
	 */
	public static synchronized void setProgramName(String name) {
		// The first call builds the prefix, e.g. system property virtual=shop1 gives the
		// application name plus " [shop1]: ", while an absent property or "default" (any case)
		// gives no bracket. It then looks up the C library's program_invocation_name once. Later
		// calls only overwrite the string it points to.
		try {
			if (!programNameTested) {
				String virtual = System.getProperty("virtual");
				if ((virtual != null) && !"default".equalsIgnoreCase(virtual)) {
					virtual = " ["+virtual+"]";
				} else {
					virtual = "";
				}
				programNamePrefix = getApplicationName() + virtual + ": ";

				// Set before the native lookup, so a lookup that throws below is not retried on
				// later calls.
				programNameTested = true;
				NativeLibrary nl = NativeLibrary.getInstance("c");
				if (nl != null) {
					Pointer nameVariable = nl.getGlobalVariableAddress("program_invocation_name");
					if (nameVariable != null) {
						// getPointer(0) reads the variable's value, i.e. the address of the name
						// string itself, not the variable's own address.
						programName = nameVariable.getPointer(0);
					}
				}
			}

			if (programName != null) {
				char zero = 0;
				// Clears as many bytes as the previous name had, so no tail of a longer earlier
				// name stays visible after a shorter one.
				programName.setMemory(0, prevMsg.length(), (byte)zero);
				// The name is trimmed, and two NUL bytes end the string. prevMsg then records this
				// length for the next clear.
				String newName = programNamePrefix + name.trim() + "\0\0";
				programName.setString(0, newName);
				prevMsg = newName;
			}
		} catch (Throwable e) {
			// do nothing
		}
	}

	/**
	 * Order matters here. The serialization filter comes first, before any deserialization during
	 * startup. Base components are registered and the container is started before the database
	 * test. CompanyManager is registered before the company class loader lookups that depend on
	 * it. A CUSTOM auth class name that cannot be found throws ClassNotFoundException, which main
	 * reports as a missing component.
	 */
	public static void init(final ServerConfiguration cfg) throws Exception {
		setupSerializationFilter(cfg.getSerialFilterPattern());
		if (cfg.getInstanceCountry() != null) {
			AppConstants.init(cfg.getInstanceCountry());
		}
		if (cfg.isHooksProcessor()) {
			// Adds 2^62, moving the range [0, 2^62 - 1] to [2^62, 2^63 - 1]. Every hooks-processor
			// node therefore outranks every other node, and the sum cannot overflow.
			watcherPriority += (Long.MAX_VALUE/2) + 1;
		}
		if (!cfg.getEnableHooks()) {
			// Runs after the boost, so disabled hooks always wins. -1 is below every value the
			// random range can produce.
			watcherPriority = -1;
		}
		DeveloperDirectory.path = cfg.getDeveloperDirectory();
		FlexiContainer.addMainComponent(cfg);
		FlexiContainer.addMainComponent(ServerDbConnManager.class);

		// Cloud mode lets Cloud.init register its own components; standalone mode registers the
		// plain defaults listed below.
		if (cfg.isCloudConfig()) {
			Cloud.init(FlexiContainer.getMainContainer(), cfg.getCloudConfig());
		} else {
			FlexiContainer.addMainComponent(InstanceNameProvider.class, InstanceNameProvider.DEFAULT);
			FlexiContainer.addMainComponent(DbConnConfig.class, BasicDbConnConfig.class);
			FlexiContainer.addMainComponent(CentralServerDatabase.class, PgsqlCentralServerDatabase.class);
			FlexiContainer.addMainComponent(ConnectionRegistry.class, BasicConnectionRegistry.class);
			FlexiContainer.addMainComponent(WatcherNodeElection.class, WatcherNodeElection.VOID);
		}

		FlexiContainer.addMainComponent(CurrentNodeIdentifier.class, CurrentNodeIdentifierImpl.class);
		// The error-reporting helper receives the send-errors flag before the container starts.
		FixopiaUtil.init(cfg.isSendErrors());
		// Started before testDbConnection, which fetches the CentralServerDatabase registered in
		// either branch above.
		FlexiContainer.getMainContainer().start();

		testDbConnection((CentralServerDatabase) FlexiContainer.getMainComponent(CentralServerDatabase.class));

		// Auth is created here only when nothing registered it earlier, e.g. during cloud
		// initialisation.
		if (FlexiContainer.getMainComponentIfExists(Auth.class) == null) {
			final AuthnType authnType = AuthnType.safeValueOf(cfg.getAuthnType());
			@SuppressWarnings("unchecked")
			final Class<? extends Auth> authClass = (authnType == AuthnType.CUSTOM) ? (Class<? extends Auth>) Class.forName(cfg.getAuthClass()) : authnType.getAuthClass();
			AuthHolder authHolder = AuthFactory.createAuth(authClass);
			FlexiContainer.addMainComponent(Auth.class, authHolder.auth);
			FlexiContainer.addMainComponent(AuthAbilities.class, authHolder.authAbilities);
		}
		// Runs whether AuthAbilities came from the branch above or from earlier registration.
		EnabledAuthAbilities.setDelegate(FlexiContainer.getMainComponent(AuthAbilities.class));

		FlexiContainer.addMainComponent(CompanyDatabase.class);

		FlexiContainer.addMainComponent(Authentication.class);
		FlexiContainer.addMainComponent(UserLoginManager.class, UserLoginManagerImpl.class);
		FlexiContainer.addMainComponent(DatabaseManager.class, DatabaseManagerImpl.class);
		FlexiContainer.addMainComponent(ServerDbConnFactory.class, ServerDbConnFactoryImpl.class);
		FlexiContainer.addMainComponent(CompanyManager.class);
		FlexiContainer.addMainComponent(StatusCheck.class);
		// These implementations are loaded by name through CompanyManager, so this must follow the
		// CompanyManager registration above.
		FlexiContainer.addMainComponent(AdminHelper.class, findClassViaCompanyClassLoader("cz.talretro.server.AdminHelperImpl"));
		FlexiContainer.addMainComponent(CDNClient.class);
		FlexiContainer.addMainComponent(HookProcessor.class);
		FlexiContainer.addMainComponent(HooksBridge.class);
		FlexiContainer.addMainComponent(DbDataChangesWatcher.class);
		FlexiContainer.addMainComponent(ApiTokenAuthFacade.class, findClassViaCompanyClassLoader("cz.talretro.server.apitoken.ApiTokenAuthFacadeImpl"));
		FlexiContainer.addMainComponent(EInvoicingGateway.class, findClassViaCompanyClassLoader("cz.talretro.server.einvoicing.EInvoicingGatewayImpl"));
		FlexiContainer.addMainComponent(ServerMailer.class, findClassViaCompanyClassLoader(ServerMailer.IMPLEMENTATION_CLASS_NAME));

		FlexiContainer.addMainComponent(LicenseCheckerService.class, findClassViaCompanyClassLoader("cz.talretro.service.LicenseCheckerServiceImpl"));
		FlexiContainer.addMainComponent(AuthSessionSynchronizer.class, cfg.isCloudConfig() ? AuthSessionCloudSynchronizer.class : AuthSessionSynchronizer.NULL);
		FlexiContainer.addMainComponent(AuthSessionRegistry.class, AuthSessionRegistryImpl.class);
		FlexiContainer.addMainComponent(AuthnRequestRegistry.class, AuthnRequestRegistryImpl.class);

		FlexiContainer.addMainComponent(StatisticsController.class);
		// PrecreateHelper is registered only in single-instance mode.
		if (!cfg.isMultiInstance()) {
			FlexiContainer.addMainComponent(PrecreateHelper.class);
		}
		if (cfg.isDocker()) {
			docker = true;
		}
		FlexiContainer.addMainComponent(new IsCloudInfoImpl());
		// The event loops are created eagerly here; shutdown in main closes both.
		PreferredTalreTroConnector.set(TalreTroConnectorImpl.getInstance());
		MainEventLoop.get();   // initialize for main server event loop
		MailEventLoop.get();   // initialize for mail server event loop
	}

	/**
	 * Adds a dummy thread pool monitor only when none is registered. In main the real one is
	 * registered before this runs, so the dummy is used only when init2 runs without that setup.
	 * The initializer implementation depends on multi-instance mode.
	 */
	public static void init2(ServerConfiguration cfg) {
		if(!FlexiContainer.existsMainComponent(ServerThreadPoolMonitor.class)) {
			FlexiContainer.addMainComponent(ServerThreadPoolMonitor.class, DummyServerThreadPoolMonitor.class);
		}

		FlexiContainer.addMainComponent(DurationMethod.class);
		FlexiContainer.addMainComponent(Initializer.class, cfg.isMultiInstance() ? MultiInstanceInitializer.class : BasicInitializer.class);
	}

	public static void main(String[] args, ClassWorld classWorld) {
		// Registered first, so a TERM or INT during startup still sets the flag that the wait loop
		// below checks.
		Signal.handle(new Signal("TERM"), new ShutdownHandler());
		Signal.handle(new Signal("INT"), new ShutdownHandler());

		// load the server implementation of the logging configurator
		try {
			// Loads and initialises the class by name; if it is missing, startup aborts with a
			// RuntimeException before the command line is parsed.
			Class.forName("cz.talretro.server.LoggingConfiguratorServerImpl");
		} catch (ClassNotFoundException e) {
			throw new RuntimeException("Failed to load LoggingConfiguratorServerImpl", e);
		}

		// A null configuration means the arguments were not accepted: help is printed and the
		// process exits with status 1.
		ServerConfiguration cfg = CommandLineParser.createParser(args);
		if (cfg == null) {
			CommandLineParser.printHelp(TalreTroServer.class.getCanonicalName());
			System.exit(1);
			return;
		}

		// On an unsupported Java, local mode returns from main without starting anything, while
		// cloud mode logs the error and continues.
		if (!WSUtils.isCurrentJavaVersionSupported()) {
			String error = String.format("Can't find Java version %s (running with %s)", 11, System.getProperty("java.version"));
			LOG.error(error);
			System.out.println(error);
			if (!cfg.isCloudConfig()) { // do not allow this in local mode; only cloud mode continues
			  return;
			}
		}

		LoggingConfiguratorSingleton.getInstance().reconfigure(null);
		LOG.info("Log4j configuration: {}", LoggingConfiguratorSingleton.getInstance().getConfigurationFile());
		LOG.info("Java: {} ({}; {})", System.getProperty("java.version"), System.getProperty("java.vendor"), System.getProperty("java.home"));

		if (!WSOSUtil.isWindows())
		{
			// SIGHUP is not available on Windows
			try {
				Signal.handle(new Signal("HUP"), new SighupHandler());
			} catch (IllegalArgumentException e) {
				LOG.warn("Failed to register SIGHUP handler: {}", e.getMessage());
			}
		}

		// Made available as a container component for code that needs the class realm.
		FlexiContainer.addMainComponent(classWorld);

		// Declared outside the try so the shutdown code can reach them; they stay null or 0 when
		// startup fails early.
		Server server = null;
		int serverPort = 0;
		String serverHost = null;
		BroadcastThread bt = null;
		try {
			// just in case we crashed and did not delete our file about running instance
			if (WSOSUtil.isWindows()) {
				// Removes a marker left by a previous run that did not shut down cleanly, because
				// createFileAboutRunning exits if the file already exists.
				deleteFileAboutRunning();
			}
			init(cfg);
			final DatabaseManager man = FlexiContainer.getMainComponent(DatabaseManager.class);

			// Multi-instance mode uses the configured port with a null host, i.e. all interfaces.
			// Otherwise the port comes from DatabaseManager, and the server binds to loopback when
			// public listening is off or the server runs internal.
			if (cfg.isMultiInstance()) {
				serverPort = cfg.getDefaultPort();
			} else {
				serverPort = man.getPort();
				if (!man.getListenPublic() || cfg.getInternal()) {
					serverHost = "127.0.0.1";
				}
			}
			
			// SSL is initialised before JDBCServer is registered, as the next step.
			SslHolder.initSSL(man);
			
			FlexiContainer.addMainComponent(JDBCServer.class);

			final QueuedThreadPoolWithPublicSize jettyWorkerThreadPool = new QueuedThreadPoolWithPublicSize();
			jettyWorkerThreadPool.setMinThreads(cfg.getJettyWorkerMinThreads());
			jettyWorkerThreadPool.setMaxThreads(cfg.getJettyWorkerMaxThreads());
			// Daemon worker threads do not keep the JVM alive on their own.
			jettyWorkerThreadPool.setDaemon(true);
			jettyWorkerThreadPool.setIdleTimeout(cfg.getJettyWorkerMaxIdleTime());
			jettyWorkerThreadPool.setName("JettyServer");
			FlexiContainer.addMainComponent(QueuedThreadPoolWithPublicSize.class, jettyWorkerThreadPool);
			FlexiContainer.addMainComponent(ServerThreadPoolMonitor.class, ServerThreadPoolMonitorImpl.class);
			FlexiContainer.addMainComponent(JettyConnector.class);
			FlexiContainer.addMainComponent(ThreadPoolMonitorProxy.class);
			FlexiContainer.addMainComponent(RequestLogger.class);


			// Always loads web.xml from the classpath resource /WEB-INF/web.xml instead of
			// searching the web app directory. As the only configuration set below, it replaces
			// Jetty's default configuration list.
			final WebXmlConfiguration webXml = new WebXmlConfiguration() {
				private final Logger log = LoggerFactory.getLogger(WebXmlConfiguration.class);

				@Override
				public Resource findWebXml(WebAppContext context) {               
					log.debug("findWebXml(context={})", context);

					Resource resource = Resource.newResource(TalreTroServer.class.getResource("/WEB-INF/web.xml"));              
					log.info("Found web.xml: {}", resource);
					return resource;
				};
			};

			final WebAppContext webAppCtx = new WebAppContext();
			webAppCtx.setConfigurations(new Configuration[] { webXml });
			webAppCtx.setContextPath("/");
			webAppCtx.setResourceBase("/");
			// Maps each status in 400–499 to /error/400 and each status in 500–599 to /error/500.
			final ErrorPageErrorHandler error = new FixopiaAwareJettyErrorHandler();
			error.addErrorPage(400, 499, "/error/400");
			error.addErrorPage(500, 599, "/error/500");
			webAppCtx.setErrorHandler(error);

			// The proxy is the server's thread pool, so the monitor sits between Jetty and the
			// worker pool.
			server = new Server(FlexiContainer.getMainComponent(ThreadPoolMonitorProxy.class));
			FlexiContainer.addMainComponent(Server.class, server);
			final ServerConnector connector = FlexiContainer.getMainComponent(JettyConnector.class);
			connector.setPort(serverPort);
			connector.setHost(serverHost);
			server.addConnector(connector);

			// Low-resource idle timeout handling is added only when that timeout is configured.
			if (cfg.getJettyLowResourceSoTimeout() != null) {
				LowResourceMonitor resourceMonitor = new LowResourceMonitor(server);
				resourceMonitor.setLowResourcesIdleTimeout(cfg.getJettyLowResourceSoTimeout());
				server.addBean(resourceMonitor);
			}
			final RequestLogHandler logger = new RequestLogHandler();
			logger.setRequestLog(FlexiContainer.getMainComponent(RequestLogger.class));
			// HandlerCollection calls every handler in turn, so the request log sees each request
			// after the gzip-wrapped web app has handled it.
			HandlerCollection serverHandlers = new HandlerCollection();
			serverHandlers.addHandler(createGzipHandler(webAppCtx));
			serverHandlers.addHandler(logger);
			server.setHandler(serverHandlers);

			LOG.info("Starting server ...");
			// Binds the port; if the port is taken, the BindException is handled by the first
			// catch below.
			server.start();
			LOG.info("Server started.");
			final ObjectStoreConfig objectStoreConfig = cfg.getObjectStoreConfig();
			FlexiContainer.addMainComponent(ObjectStoreConfig.class, objectStoreConfig);
			// Loaded through the company class loader and invoked reflectively as a static
			// create(ObjectStoreConfig) method, hence the null target.
			final Class<?> factoryClass = findClassViaCompanyClassLoader("cz.talretro.server.objectstore.ObjectStoreFactory");
			ObjectStore objectStore = (ObjectStore) factoryClass.getMethod("create",ObjectStoreConfig.class)
					.invoke(null, objectStoreConfig);
			FlexiContainer.addMainComponent(ObjectStore.class, objectStore);
			
			// The user comes from an environment variable and falls back to a fixed account name.
			// setgid runs before setuid, because after giving up the user the process may no
			// longer be allowed to change its group. Failures are only logged, and setsid then
			// starts a new session without a controlling terminal.
			if (cfg.getDaemonize()) {
				// switch to the service user and start a new session
				String forkUser = System.getenv("FLEXIBEE_USER");
				if (forkUser == null || forkUser.trim().isEmpty()) {
					forkUser = "talretro";
				}
				forkUser = forkUser.trim();
				// Every error and warning callback is empty, so POSIX problems surface only
				// through the return codes checked below.
				POSIX posix = POSIXFactory.getPOSIX(new POSIXHandler(){
					@Override
					public InputStream getInputStream() {
						return System.in;
					}
					@Override
					public PrintStream getOutputStream() {
						return System.out;
					}
					@Override
					public PrintStream getErrorStream() {
						return System.err;
					}
					@Override
					public void unimplementedError(String arg0) {
					}
					@Override
					public void error(Errno arg0, String arg1) {
					}
					@Override
					public void error(Errno arg0, String arg1, String arg2) {
					}
					@Override
					public void warn(WARNING_ID arg0, String arg1, Object... arg2) {
					}
					@Override
					public boolean isVerbose() {
						return false;
					}
					@Override
					public File getCurrentWorkingDirectory() {
						return null;
					}
					@Override
					public String[] getEnv() {
						return null;
					}
					@Override
					public int getPID() {
						return 0;
					}					
				}, true);
				final Passwd pwd = posix.getpwnam(forkUser);
				// Switching user and group is skipped when the account is unknown, and on a Mac
				// unless isLeopard() is true.
				if (pwd != null && (!WSOSUtil.isMac() || WSOSUtil.isLeopard())) {
					int res = posix.setgid((int)pwd.getGID());
					if (res < 0) {
						LOG.error("Can't change group (setgid) to "+forkUser);
					}
					res = posix.setuid((int)pwd.getUID());
					if (res < 0) {
						LOG.error("Can't change user (setuid) to "+forkUser);
					}
				}
				posix.setsid();
			}
			// Runs only after the server and object store are up, so the process name shows the
			// server is ready.
			setProgramName("accepting connections");

			LOG.info("Starting "+getApplicationName() + " on "+(connector.getHost() != null ? connector.getHost() : "*")+":"+serverPort+" (version "+getVersion()+")");
												
			// Prints OK and then closes stdout and stdin. Output written to System.out after this
			// is lost.
			if (cfg.getDaemonize()) {
				try {
					System.out.println("OK");
					System.out.close();
					System.in.close();
				} catch (IOException e) {
					/* nothing to do */
				}
			}
			// The marker file is created only after a successful startup.
			if (WSOSUtil.isWindows()) {
				createFileAboutRunning();
			}

			// The broadcast thread runs only for a standalone, non-internal server; shutdown stops
			// it.
			if (!cfg.getInternal() && !cfg.isMultiInstance()) {
				bt = new BroadcastThread(man, getVersion());
				bt.start();
			}
			// registrujeme MXBeany
			final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			mbs.registerMBean(FlexiContainer.getMainComponent(ServerDbConnManager.class), new ObjectName("eu.flexibee:type=ServerDbConnManager"));
			mbs.registerMBean(FlexiContainer.getMainComponent(DbDataChangesWatcher.class).getMBean(), new ObjectName("eu.flexibee:type=DbDataChangesWatcher"));
			mbs.registerMBean(FlexiContainer.getMainComponent(HookProcessor.class), new ObjectName("eu.flexibee:type=HooksProcessor"));

			if (cfg.isMultiInstance()) {
				Cloud.registerMBeans(mbs);
			} else {
				final ObjectName name = new ObjectName("eu.flexibee:type=FlexiBeeMonitor");
				FlexiBeeMonitor mbean = new FlexiBeeMonitor();
				mbs.registerMBean(mbean, name);
			}

			// Runs after the server has started and ServerThreadPoolMonitorImpl is registered.
			init2(cfg);

			// Enable context MBeans
			MBeanContainer mbContainer = new MBeanContainer(mbs);
			server.addEventListener(mbContainer);							
			server.addBean(Log.getLog());
		} catch (final BindException e) {
			LOG.error("Error starting server", e);
			System.out.println((server != null ? "Port " + serverPort + ": ": "") + e.getLocalizedMessage());
			if (!cfg.getInternal()) {
				System.exit(1);
			}
		} catch (ClassNotFoundException e) {
			final String msg = String.format("Server component %s is missing on classpath", e.getMessage());
			LOG.error(msg, e);
			System.out.println(msg);
			if (!cfg.getInternal()) {
				System.exit(1);
			}
		} catch (final Exception e) {
			LOG.error("Error starting server", e);
			System.out.println(e.getLocalizedMessage());
			if (!cfg.getInternal()) {
				System.exit(1);
			}
		}
		// The while loop re-checks the flag after spurious wakeups. An interrupt is only logged,
		// and the thread keeps waiting.
		synchronized (TalreTroServer.class) {
			while (!shutdown) {
				try {
					TalreTroServer.class.wait();
				} catch (InterruptedException e) {
					LOG.error("Interrupted", e);
				}
			}
		}
		try {
			System.err.println("\nShutting down ...");
			if (WSOSUtil.isWindows()) {
				deleteFileAboutRunning();
			}
			if (bt != null) {
				bt.stop();
			}

			// The rest of the teardown runs only when a Server object was created; if startup
			// failed before that, nothing further is closed.
			if (server != null) {
				LOG.info("Server stopping ...");
				server.stop();
				server.join(); // nezavírat DB pool dřív než doběhnou všechny Servlety, tedy něco mezi server.stop a stop....
				LOG.info("Server stopped.");

				// Sessions are broadcast only after server.join(), so no request thread is still
				// running.
				FlexiContainer.getMainComponent(AuthSessionRegistry.class).broadcastSessions();

				// stop of all event loops
				MainEventLoop.get().close();
				MailEventLoop.get().close();

				// The container is disposed and the database connections are closed after the HTTP
				// server has fully stopped. The HTTP client resources are released last.
				FlexiContainer.getMainContainer().dispose();
				FlexiContainer.getMainComponent(ServerDbConnManager.class).closeAll();
				MultiThreadedHttpConnectionManager.shutdownAll();

				ConnectorImpl.ASYNC_HTTP_CLIENT.close();
			}
		} catch (final Exception e) {
			LOG.error("Error stopping server", e);
		}
	}

	/**
	 * Only responses larger than 1024 bytes whose type is in the list are compressed; everything
	 * else passes through unchanged to the wrapped web app.
	 */
	private static GzipHandler createGzipHandler(final WebAppContext webAppCtx) {
		final GzipHandler gzipHandler = new GzipHandler();
		gzipHandler.setMinGzipSize(1024); // only gzip responses > 1024 bytes
		gzipHandler.setIncludedMimeTypes(Stream.of("application/json", "application/xml", "text/html", "text/plain", "text/xml", "text/csv", "application/dbf",
			"application/x-edi-inhouse", "application/ms-excel", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", "text/javascript",
			"application/x-isdoc", "text/calendar", "text/vcard")
			.toArray(String[]::new));

		gzipHandler.setHandler(webAppCtx);
		return gzipHandler;
	}

	/**
	 * Logs the message, prints it to stderr and exits with status 1; it never returns.
	 */
	static void stopServerWithMessage(final String msg) {
		LOG.error(msg);
		System.err.println(msg);
		System.exit(1);
	}

	/**
	 * Requires CompanyManager to be registered already; the class is resolved through its company
	 * class loader.
	 */
	private static Class<?> findClassViaCompanyClassLoader(String className) {
		return FlexiContainer.getMainComponent(CompanyManager.class).getClassInCompanyClassLoader(className);
	}

	/**
	 * Any exception from the direct connection test ends the process with status 1.
	 */
	private static void testDbConnection(CentralServerDatabase csDatabase) {
		try {
			csDatabase.testDirectConnection();
		} catch (Exception e) {
			LOG.error("Database connection test failed:", e);
			System.exit(1);
		}
	}

	/**
	 * A filter the JVM already has, e.g. one set through the jdk.serialFilter property, is kept as
	 * it is. Otherwise the configured pattern is wrapped so that every REJECTED class is logged.
	 * ALLOWED and UNDECIDED results are passed through unchanged.
	 */
	private static void setupSerializationFilter(String pattern) {
        ObjectInputFilter jdkSerialFilter = ObjectInputFilter.Config.getSerialFilter();
        if (jdkSerialFilter != null) {
            LOG.info("JDK has already configured jdk.serialFilter: {}", jdkSerialFilter);
            return;
        }

        final ObjectInputFilter serialFilter = ObjectInputFilter.Config.createFilter(pattern);
        // createFilter returns null when the pattern holds no filters, and then no process-wide
        // filter is set.
        if (serialFilter == null) {
            return;
        }

        ObjectInputFilter.Config.setSerialFilter(filterInfo -> {
            ObjectInputFilter.Status status = serialFilter.checkInput(filterInfo);
            if (status == ObjectInputFilter.Status.REJECTED)
                LOG.warn("Deserialization REJECTED: {}", filterInfo.serialClass());
            return status;
        });
    }

	/**
	 * Reloads the logging configuration on SIGHUP. Errors are logged as warnings, so a bad
	 * configuration does not stop the server.
	 */
	private static class SighupHandler implements SignalHandler {

		@Override
		public void handle(Signal sig) {
			LOG.info("Received SIGHUP; attempting to reload Log4j2 configuration");
			try {
				LoggingConfiguratorSingleton.getInstance().reconfigure(null);
				LOG.info("Log4j2 configuration reloaded successfully");
			} catch (Exception e) {
				LOG.warn("Error reloading Log4j2 configuration", e);
			}
		}
	}
}
