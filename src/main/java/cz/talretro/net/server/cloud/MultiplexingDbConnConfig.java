/*
 * Supplies database connection settings that depend on the current instance and company. The DB
 * server comes from the company's pool assignment, then from the company's central database
 * record, then from the instance default, in that order. The name-mangling flag comes from the
 * company's pool or from the instance's default pool. Both results are cached under an
 * "instance@company" key, and listeners on the changes watcher evict entries when instances,
 * company pools or server pools change. User and password come from the server configuration and
 * are the same for every instance.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.HostAndPort;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.AbstractDbConnConfig;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.DbNameMangling;
import cz.talretro.net.server.services.cloud.CompanyPoolsInfo;
import cz.talretro.net.server.services.cloud.DbServerPoolInfo;
import cz.talretro.vo.DatabaseInfo;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.commons.lang3.StringUtils;

public class MultiplexingDbConnConfig extends AbstractDbConnConfig {

	private final InstanceRegistry instanceRegistry;
	private final CompanyPools companyPools;
	private final DbServerPools dbServerPools;
	private final ServerConfiguration serverConfig;

	private final DbNameMangling instanceAwareMangling;

	/**
	 * Keyed by instanceCompanyKey; entries come from lookups in dbServerDelegate or are pushed by
	 * updateDbServerPoolCache.
	 */
	final ConcurrentMap<String, HostAndPort> dbServerByInstanceAndCompanyCache;

	final ConcurrentMap<String, Boolean> nameManglingByInstanceAndCompanyCache;

	/**
	 * Every invalidation of the server cache increments this counter. dbServerDelegate compares it
	 * before and after a lookup so it does not keep a result computed from data that was
	 * invalidated in the meantime.
	 */
	private final AtomicLong dbServerCacheGeneration = new AtomicLong();

	public MultiplexingDbConnConfig(
			InstanceRegistry instanceRegistry,
			CouchdbChangesWatcher changesWatcher,
			CompanyPools companyPools,
			DbServerPools dbServerPools,
			ServerConfiguration serverConfig) {
		this.instanceRegistry = instanceRegistry;
		this.companyPools = companyPools;
		this.dbServerPools = dbServerPools;
		this.serverConfig = serverConfig;
		this.instanceAwareMangling = new InstanceAwareDbNameMangling(instanceRegistry);
		this.dbServerByInstanceAndCompanyCache = new ConcurrentHashMap<String, HostAndPort>();
		this.nameManglingByInstanceAndCompanyCache = new ConcurrentHashMap<String, Boolean>();
		changesWatcher.addInstanceChangedListener(new InstanceChangedListener() {
			@Override
			public void onInstanceChanged(
					String instance,
					boolean deleted) {
				// An instance change drops both cached values for every company of that instance.
				clearDbServerCache(instance);
				clearNameManglingCache(instance);
			}
		});
		changesWatcher.addCompanyPoolsChangedListener(new CompanyPoolsChangedListener() {
			@Override
			public void onCompanyPoolsChanged(
					String instance,
					String companyId) {
				String key = instanceCompanyKey(instance, companyId);
				dbServerCacheGeneration.incrementAndGet();
				dbServerByInstanceAndCompanyCache.remove(key);
				nameManglingByInstanceAndCompanyCache.remove(key);
			}
		});
		// Any pool change drops all cached entries
		changesWatcher.addDbServerPoolChangedListener(new DbServerPoolChangedListener() {
			@Override
			public void onDbServerPoolChanged(String dbServerPool) {
				dbServerCacheGeneration.incrementAndGet();
				dbServerByInstanceAndCompanyCache.clear();
				nameManglingByInstanceAndCompanyCache.clear();
			}
		});
	}

	void clearDbServerCache(String instance) {
		dbServerCacheGeneration.incrementAndGet();
		Iterator<String> it = dbServerByInstanceAndCompanyCache.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			// The "@" suffix keeps the prefix match exact: clearing instance "a" removes "a@c1"
			// and "a@" but keeps "ab@c1".
			if (key.startsWith(instance + "@")) {
				it.remove();
			}
		}
	}

	public void clearNameManglingCache(String instance) {
		Iterator<String> it = nameManglingByInstanceAndCompanyCache.keySet().iterator();
		while (it.hasNext()) {
			String key = it.next();
			if (key.startsWith(instance + "@")) {
				it.remove();
			}
		}
	}

	public void updateDbServerPoolCache(String instance, String companyId, DbServerPoolInfo dbPool) {
		String key = instanceCompanyKey(instance, companyId);
		// Pushed entries use the pool's master as the server. The generation is not bumped, so a
		// lookup already in flight may still overwrite this entry.
		dbServerByInstanceAndCompanyCache.put(key, HostAndPort.uncheckedFrom(dbPool.getMaster()));
		nameManglingByInstanceAndCompanyCache.put(key, dbPool.isHasNameMangling());
	}

	private HostAndPort dbServerDelegate() {
		String instance = instanceRegistry.getCurrent();
		String company = CurrentInstanceCompanyKeys.getCompanyId();
		String key = instanceCompanyKey(instance, company);
		// Read before the lookup so that a concurrent invalidation can be detected afterwards.
		long generation = dbServerCacheGeneration.get();
		HostAndPort dbServer = dbServerByInstanceAndCompanyCache.get(key);
		if (dbServer != null) {
			return dbServer;
		}
		if (company != null) {
			CompanyPoolsInfo pools = companyPools.getByInstanceAndCompany(instance, company);
			if (pools != null) {
				if (pools.getDbServerPool() != null) {
					dbServer = dbServerPools.getDbServerFromPool(pools.getDbServerPool());
				}
			}
		}
		if (dbServer == null && company != null) {
			CentralServerDatabase centralServerDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
			DatabaseInfo databaseInfo = centralServerDatabase.findDatabaseInfo(company);
			if (databaseInfo != null) {
				String dbHost = databaseInfo.getDbHost();
				// Blank hosts and values carrying the "$$centralServer$$" or
				// "$$centralServerCon$$" markers are not used as a host and fall through to the
				// instance default.
				if (StringUtils.isNotBlank(dbHost)
						&& !dbHost.contains("$$centralServer$$")
						&& !"$$centralServerCon$$".equals(dbHost)) {
					dbServer = HostAndPort.uncheckedFrom(dbHost);
				}
			}
		}
		if (dbServer == null) {
			dbServer = instanceRegistry.getDefaultDbServerForInstance(instance);
		}
		dbServerByInstanceAndCompanyCache.put(key, dbServer);
		// If an invalidation ran between the generation read and the put, the stored value may be
		// stale. remove(key, value) drops it only if no newer value has replaced it. For example,
		// the lookup reads generation 5, a pool change bumps it to 6, the entry is removed, and
		// the next call recomputes it.
		if (dbServerCacheGeneration.get() != generation) {
			dbServerByInstanceAndCompanyCache.remove(key, dbServer);
		}
		return dbServer;
	}

	@Override
	public String host() {
		return dbServerDelegate().getHost();
	}

	@Override
	public int port() {
		return dbServerDelegate().getPort();
	}

	@Override
	public String user() {
		return serverConfig.getDbUser();
	}

	@Override
	public String password() {
		return serverConfig.getDbPassword();
	}

	private boolean currentDbPoolHasNameMangling() {
		String instance = instanceRegistry.getCurrent();
		String company = CurrentInstanceCompanyKeys.getCompanyId();
		String key = instanceCompanyKey(instance, company);
		Boolean hasNameMangling = nameManglingByInstanceAndCompanyCache.get(key);
		if (hasNameMangling != null) {
			return hasNameMangling;
		}
		String dbServerPoolId = null;
		if (company != null) {
			CompanyPoolsInfo pools = companyPools.getByInstanceAndCompany(instance, company);
			if (pools != null && pools.getDbServerPool() != null) {
				dbServerPoolId = pools.getDbServerPool();
			}
		}
		if (dbServerPoolId == null) {
			DbServerPoolInfo defaultPool = dbServerPools.getDefaultForInstance(instance);
			if (defaultPool == null) {
				// With neither a company pool nor an instance default pool, no flag can be
				// derived, so the call fails with IllegalStateException and nothing is cached.
				throw new IllegalStateException("Instance '" + instance + "' has no DB server pool");
			}
			dbServerPoolId = defaultPool.getId();
		}
		DbServerPoolInfo dbServerPoolInfo = dbServerPools.getById(dbServerPoolId);
		if (dbServerPoolInfo == null) {
			throw new IllegalStateException("DB server pool '" + dbServerPoolId + "' doesn't exist");
		}
		hasNameMangling = dbServerPoolInfo.isHasNameMangling();
		nameManglingByInstanceAndCompanyCache.put(key, hasNameMangling);
		return hasNameMangling;
	}

	String instanceCompanyKey(String instance, String company) {
		// A null company gives the key "instance@"; for example ("acme", null) gives "acme@",
		// which all calls without a company share.
		return instance + "@" + (company != null ? company : "");
	}

	@Override
	public DbNameMangling nameMangling() {
		// True selects the instance-aware mangling built in the constructor; false selects the
		// shared default.
		return nameMangling(currentDbPoolHasNameMangling());
	}

	public DbNameMangling nameMangling(boolean instanceAware) {
		return instanceAware ? instanceAwareMangling : DbNameMangling.DEFAULT_MANGLING;
	}

}
