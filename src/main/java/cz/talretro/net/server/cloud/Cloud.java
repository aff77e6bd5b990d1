/*
 * Wires the cloud components into a FlexiContainer and gives static access to them afterwards.
 * init registers the configuration, the CouchDB-backed pool and change-watching components, and
 * then one of two sets of implementations for database connection config, central server database
 * and connection registry, chosen by the config's multi-instance flag. The static accessors and
 * registerMBeans look components up in the main container, so they only find what init registered
 * there and must run after it.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CloudConfig;
import cz.talretro.auth.Auth;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscovery;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryImpl;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryService;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryServiceImpl;
import cz.talretro.net.server.database.BasicDbConnConfig;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.tcp.BasicConnectionRegistry;
import cz.talretro.net.server.tcp.ConnectionRegistry;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSUtils;
import cz.talretro.vo.UserInfo;

import javax.management.InstanceAlreadyExistsException;
import javax.management.MBeanRegistrationException;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.NotCompliantMBeanException;
import javax.management.ObjectName;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Cloud {
	
	private static final Logger LOG = LoggerFactory.getLogger(Cloud.class);
	
	private Cloud() {
	}

	/**
	 * Only registers types and objects with the container. The config object itself is added so
	 * the registered classes can receive it from the container. A null container fails on the
	 * first addComponent call, after the config check.
	 */
	public static void init(FlexiContainer container, CloudConfig config) {
		LOG.debug("init(container={}, config={})", container, config);
		if (config == null) {
			throw new IllegalStateException("config is null");
		}
		container.addComponent(config);
		container.addComponent(CouchdbHolder.class);
		container.addComponent(CouchDbReplicationMonitor.class);
		container.addComponent(CouchChanges.class);
		container.addComponent(CouchdbChangesWatcher.class);
		container.addComponent(DbServerPools.class);
		container.addComponent(AppServerPools.class);
		container.addComponent(CompanyPools.class);
		
		// Multi-instance mode maps the interfaces to multiplexing implementations and also
		// registers an Auth implementation. Single-instance mode registers no Auth here and
		// instead binds a fixed instance name and the CouchDB-backed central server database.
		if (config.isMultiInstance()) {
			LOG.info("Multi-instance cloud initiated");
			// instance-specific components
			container.addComponent(InstanceRegistry.class);
			container.addComponent(DatabaseMover.class);
			// instance registry-based multiplexing components
			container.addComponent(DbConnConfig.class, MultiplexingDbConnConfig.class);
			container.addComponent(CentralServerDatabase.class, MultiplexingCentralServerDatabase.class);
			container.addComponent(ConnectionRegistry.class, MultiplexingConnectionRegistry.class);
			container.addComponent(Auth.class, MultiplexingAuth.class);
		} else {
			LOG.info("Cloud with hard-coded instance '{}' initiated", config.getHardcodedInstance());
			// single-instance components
			container.addComponent(DbConnConfig.class, BasicDbConnConfig.class);
			// Added as an object already holding the configured instance name, rather than as a
			// class like the registrations around it.
			container.addComponent(new HardcodedInstanceNameHolder(config.getHardcodedInstance()));
			container.addComponent(InstanceNameProvider.class, HardcodedInstanceNameProvider.class);
			container.addComponent(CentralServerDatabase.class, CouchdbCentralServerDatabase.class);
			container.addComponent(ConnectionRegistry.class, BasicConnectionRegistry.class);
		}
		
		// brother (peer) discovery components are registered in all cases
		container.addComponent(BrotherDiscovery.class, BrotherDiscoveryImpl.class);
		container.addComponent(BrotherDiscoveryService.class, BrotherDiscoveryServiceImpl.class);
		container.addComponent(WatcherNodeElection.class, WatcherNodeElectionImpl.class);
	}

	/**
	 * Looks in the main container, not in the container passed to init, and returns whatever
	 * getComponentIfExists gives when the type is absent.
	 */
	private static <T> T getComponent(Class<T> clazz) {
		FlexiContainer container = FlexiContainer.getMainContainer();
		return container.getComponentIfExists(clazz);
	}

	public static boolean isCloud() {
		return isMultiInstanceCloud();
	}

	@Deprecated
	public static boolean isMultiInstanceCloud() {
		// A missing config counts as not multi-instance, so this answers false before init and
		// whenever the flag is off.
		CloudConfig config = getComponent(CloudConfig.class);
		return config != null && config.isMultiInstance();
	}
	
	public static void registerMBeans(MBeanServer mbs) throws MalformedObjectNameException, MBeanRegistrationException, InstanceAlreadyExistsException, NotCompliantMBeanException {
		mbs.registerMBean(new ServerStatsMonitor(), new ObjectName("eu.flexibee:type=ServerStatsMonitor"));
		mbs.registerMBean(new UsersCompaniesMonitor(), new ObjectName("eu.flexibee:type=UsersCompaniesMonitor"));
		mbs.registerMBean(new CachesMonitor(), new ObjectName("eu.flexibee:type=CachesMonitor"));
		// Unlike the three monitors created here, this MBean comes from the container's watcher
		// component, so init must already have registered CouchdbChangesWatcher in the main
		// container.
		mbs.registerMBean(getComponent(CouchdbChangesWatcher.class).getMBean(), new ObjectName("eu.flexibee:type=CouchdbChangesWatcher"));
	}

	@Deprecated
	public static DbServerPools dbServerPools() {
		return getComponent(DbServerPools.class);
	}

	@Deprecated
	public static AppServerPools appServerPools() {
		return getComponent(AppServerPools.class);
	}

	@Deprecated
	public static CompanyPools companyPools() {
		return getComponent(CompanyPools.class);
	}

	/**
	 * InstanceRegistry is registered only in multi-instance mode, so in single-instance mode this
	 * looks up a type that init never added.
	 */
	public static InstanceRegistry instanceRegistry() {
		return getComponent(InstanceRegistry.class);
	}
	
	public static boolean isTestCloud(UserInfo user) {
		if (!isCloud()) {
			return false;
		}
		// Outside a cloud the answer is always false. A test environment makes every user count as
		// test cloud before any instance comparison.
		if (WSUtils.isTestEnvironment()) {
			return true;
		}
		String testInstance = "instance-id"; // FIXME hard-coded instance
		// The instance is the database username with the "$" + username suffix removed: db
		// username "inst$user" with username "user" gives "inst". If the suffix is absent, the
		// whole db username is compared.
		String userInstance = StringUtils.removeEnd(user.getDbUsername(), "$" + user.getUsername());
		return testInstance.equals(userInstance);
	}
}
