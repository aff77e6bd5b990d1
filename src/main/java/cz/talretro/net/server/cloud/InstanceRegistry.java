/*
 * Keeps the registry of instances, which are stored as documents in the central CouchDB database,
 * and answers lookups by id, by host and port, by pool and by parent. Three concurrent maps cache
 * converted instances, address-to-instance results and default database servers. When a changes
 * watcher is given, it evicts entries as instance documents or database server pools change.
 * Create, update and delete act only for server-authenticated principals and validate hosts and
 * ports before writing. Parent links form a chain that the visit methods walk upward, bounded by
 * MAX_SUBINSTANCES_DEPTH, and getTree walks down the same links.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CurrentInstanceCompanyKeys;
import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.CurrentHostAndPort;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.cloud.AppServerPoolInfo;
import cz.talretro.net.server.services.cloud.AppZoneInfo;
import cz.talretro.net.server.services.cloud.CompanyPoolsInfo;
import cz.talretro.net.server.services.cloud.DbServerPoolInfo;
import cz.talretro.net.server.services.cloud.InstanceInfo;
import cz.talretro.net.server.services.cloud.InstanceUpdate;
import cz.talretro.service.WSBusinessException;
import cz.talretro.vo.DatabaseInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.regex.Pattern;

import org.ektorp.CouchDbConnector;
import org.ektorp.DocumentNotFoundException;
import org.ektorp.ViewQuery;
import org.ektorp.support.CouchDbDocument;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstanceRegistry implements InstanceNameProvider {

	private static final Logger LOG = LoggerFactory.getLogger(InstanceRegistry.class);

	/**
	 * Caps both the length of the parent chain walked by visitInHierarchy and the number of child
	 * generations that getTree collects below a root.
	 */
	public static final int MAX_SUBINSTANCES_DEPTH = 5;

	private final CouchDbConnector db;

	private final DbServerPools dbServerPools;

	private final AppServerPools appServerPools;

	private final CompanyPools companyPools;

	private final CouchInstanceViews instanceViews;

	/**
	 * Maps a host and port to the instance id that findByAddress resolved for it; the watcher
	 * removes every entry pointing at an instance whose document changed.
	 */
	final ConcurrentMap<HostAndPort, String> instanceByHostAndPortCache;

	/**
	 * Default database server per instance id, filled lazily; any database server pool change
	 * clears the whole map, since the map doesn't record which pool each entry came from.
	 */
	final ConcurrentMap<String, HostAndPort> defaultDbServerByInstanceCache;

	/**
	 * Converted instance documents by plain instance id, filled by get and evicted per instance
	 * when the watcher reports a change.
	 */
	final ConcurrentMap<String, InstanceInfo> instanceCache;

	public InstanceRegistry(CouchdbHolder couchdbHolder, CouchdbChangesWatcher changesWatcher, DbServerPools dbServerPools, CompanyPools companyPools, AppServerPools appServerPools) {
		this.db = couchdbHolder.centralServerDb();
		this.dbServerPools = dbServerPools;
		this.companyPools = companyPools;
		this.appServerPools = appServerPools;
		// The standard design document is set up here, before this registry runs any view query.
		instanceViews = new CouchInstanceViews(db);
		instanceViews.initStandardDesignDocument();
		instanceCache = new ConcurrentHashMap<String, InstanceInfo>();
		instanceByHostAndPortCache = new ConcurrentHashMap<HostAndPort, String>();
		defaultDbServerByInstanceCache = new ConcurrentHashMap<String, HostAndPort>();
		// With no watcher nothing evicts cache entries, so they then last for the lifetime of the
		// registry.
		if (changesWatcher == null) {
			return;
		}
		changesWatcher.addInstanceChangedListener(new InstanceChangedListener() {
			@Override
			public void onInstanceChanged(String instance, boolean deleted) {
				// The address cache is keyed by address rather than by instance, so every entry is
				// scanned and those pointing at the changed instance are removed.
				for (Iterator<Map.Entry<HostAndPort, String>> it = instanceByHostAndPortCache.entrySet().iterator(); it.hasNext();) {
					Map.Entry<HostAndPort, String> entry = it.next();
					if (instance.equals(entry.getValue())) {
						it.remove();
					}
				}
				instanceCache.remove(instance);
				defaultDbServerByInstanceCache.remove(instance);
			}
		});
		changesWatcher.addDbServerPoolChangedListener(new DbServerPoolChangedListener() {
			@Override
			public void onDbServerPoolChanged(String dbServerPool) {
				defaultDbServerByInstanceCache.clear();
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	public String getCurrent() {
		// An explicitly set instance id takes precedence; otherwise the instance is resolved from
		// the current host and port, which throws if no instance matches.
		String forcedInstance = CurrentInstanceCompanyKeys.getInstanceId();
		if (forcedInstance != null) {
			return forcedInstance;
		}
		return findByAddress(CurrentHostAndPort.get());
	}

	public List<String> getAllIds() {
		return instanceViews.findAllIds();
	}

	public HostAndPort getDefaultDbServerForInstance(final String instance) {
		HostAndPort cachedDefaultDbServer = defaultDbServerByInstanceCache.get(instance);
		if (cachedDefaultDbServer != null) {
			return cachedDefaultDbServer;
		}
		// On a miss the pools compute the default, and the result is stored for later calls.
		HostAndPort defaultDbServer = dbServerPools.getDefaultDbServerForInstance(instance);
		defaultDbServerByInstanceCache.put(instance, defaultDbServer);
		return defaultDbServer;
	}

	public HostAndPort getZoneForInstance(final String instance) {
		// Only the first zone of the instance's app server pool is returned; the result is null
		// when there is no pool or the pool lists no zones.
		AppServerPoolInfo appServer = appServerPools.getAppServerForInstance(instance);
		if (appServer == null) {
			return null;
		}
		AppZoneInfo[] zones = appServer.getZones();
		if (zones == null || zones.length == 0) {
			return null;
		}
		return zones[0].getHostAndPort();
	}

	public Set<String> getZonesForCompany(final String instance, final String companyId) {
		DbServerPoolInfo dpi = null;
		// The company's own database server pool is preferred, and the instance's default pool is
		// used when the company has no pool record, no pool id, or the id isn't found.
		CompanyPoolsInfo cpi = companyPools.getByInstanceAndCompany(instance, companyId);
		if (cpi != null && cpi.getDbServerPool() != null) {
			dpi = dbServerPools.getById(cpi.getDbServerPool());
		}
		if (dpi == null) {
			dpi = dbServerPools.getDefaultForInstance(instance);
		}
		if (dpi == null) {
			return null;
		}
		AppZoneInfo[] zones = dpi.getZones();
		if (zones == null || zones.length == 0) {
			return null;
		}
		// A TreeSet returns the host names sorted, and zones on the same host with different ports
		// collapse into one entry.
		Set<String> hosts = new TreeSet<String>();
		for (AppZoneInfo z : zones) {
			hosts.add(z.getHostAndPort().getHost());
		}
		return hosts;
	}

	/**
	 * Hosts may contain only lowercase letters, digits, dots and hyphens; the callers accept '*'
	 * separately.
	 */
	private static final Pattern HOST_PATTERN = Pattern.compile("[a-z0-9\\.\\-]+");
	private static final Pattern PORT_PATTERN = Pattern.compile("[0-9]+");

	private InstanceInfo convertInstance(CouchInstance couchInstance) {
		InstanceInfo result = new InstanceInfo();
		result.setId(couchInstance.getInstance());
		result.setHosts(couchInstance.getHosts());
		result.setPorts(couchInstance.getPorts());
		result.setDbServerPool(couchInstance.getDbServerPool());
		result.setAppServerPool(couchInstance.getAppServerPool());
		result.setParentInstace(couchInstance.getParentInstance());
		result.setAdminKeyFingerprint(couchInstance.getAdminKeyFingerprint());
		result.setCaCertFingerprint(couchInstance.getCaCertFingerprint());
		result.setCaCommonNameRegex(couchInstance.getCaCommonNameRegex());
		result.setBlocked(couchInstance.isBlocked());
		return result;
	}

	public InstanceInfo get(String id) {
		try {
			InstanceInfo cachedInstance = instanceCache.get(id);
			if (cachedInstance != null) {
				return cachedInstance;
			}
			// Instance documents are stored under the id with '@instance' appended, e.g. 'abc' is
			// read from 'abc@instance'; a missing document yields null and is not cached.
			CouchInstance instance = db.get(CouchInstance.class, id + "@instance");
			InstanceInfo ii = convertInstance(instance);
			instanceCache.put(id, ii);
			return ii;
		} catch (DocumentNotFoundException e) {
			return null;
		}
	}

	public String findByAddress(HostAndPort hostAndPort) {
		String cachedInstance = instanceByHostAndPortCache.get(hostAndPort);
		if (cachedInstance != null) {
			return cachedInstance;
		}
		// The view is queried with both host and port; the resolved id is cached only when found,
		// and a miss throws InstanceNotFoundException.
		String instance = instanceViews.findInstanceByHostAndPort(hostAndPort.getHost(), hostAndPort.getPort());
		if (instance == null) {
			throw new InstanceNotFoundException(hostAndPort);
		}
		instanceByHostAndPortCache.put(hostAndPort, instance);
		return instance;
	}

	public List<InstanceInfo> findByDbServerPool(String dbServerPoolId) {
		return convertAll(instanceViews.findInstancesByDbServerPool(dbServerPoolId));
	}

	public List<InstanceInfo> findByAppServerPool(String appServerPoolId) {
		return convertAll(instanceViews.findInstancesByAppServerPool(appServerPoolId));
	}

	public List<InstanceInfo> getAll() {
		return convertAll(instanceViews.findAll());
	}

	private List<InstanceInfo> convertAll(List<CouchInstance> instances) {
		List<InstanceInfo> result = new ArrayList<InstanceInfo>(instances.size());
		for (CouchInstance instance : instances) {
			result.add(convertInstance(instance));
		}
		return result;
	}

	public void createInstance(InstanceInfo instanceInfo, TalreTroPrincipal currentUser) throws WSBusinessException {
		// A caller without server authentication gets a silent return rather than an error; the
		// same holds for update and delete.
		if (!currentUser.isServerAuth()) {
			return;
		}
		if (instanceInfo.getId() == null || instanceInfo.getId().isEmpty()) {
			throw new WSBusinessException("Instance ID must be set");
		}
		if (instanceInfo.getHosts() == null || instanceInfo.getHosts().length == 0) {
			throw new WSBusinessException("At least one host must be set");
		}
		// Each host must be '*' or match HOST_PATTERN in full, e.g. 'app-1.local' passes and
		// 'App_1' fails on the uppercase letter and underscore.
		for (String host : instanceInfo.getHosts()) {
			if (!"*".equals(host) && !HOST_PATTERN.matcher(host).matches()) {
				throw new WSBusinessException("Host '" + host + "' is invalid; can only be '*' or '" + HOST_PATTERN + "'");
			}
		}
		if (instanceInfo.getPorts() == null || instanceInfo.getPorts().length == 0) {
			throw new WSBusinessException("At least one port must be set");
		}
		for (String port : instanceInfo.getPorts()) {
			if (!"*".equals(port) && !PORT_PATTERN.matcher(port).matches()) {
				throw new WSBusinessException("Port '" + port + "' is invalid; can only be '*' or '" + PORT_PATTERN + "'");
			}
		}
		// A successful read means the id is taken and throws; only DocumentNotFoundException leads
		// into building and creating the new document.
		try {
			db.get(CouchInstance.class, instanceInfo.getId() + "@instance");
			throw new WSBusinessException("Instance '" + instanceInfo.getId() + "' already exists");
		} catch (DocumentNotFoundException e) {
			CouchInstance instance = new CouchInstance();
			instance.setId(instanceInfo.getId() + "@instance");
			instance.setHosts(instanceInfo.getHosts());
			instance.setPorts(instanceInfo.getPorts());
			// Empty pool ids count as unset, and the remaining optional fields are copied only
			// when they are non-null.
			if (instanceInfo.getDbServerPool() != null && !instanceInfo.getDbServerPool().isEmpty()) {
				instance.setDbServerPool(instanceInfo.getDbServerPool());
			}
			if (instanceInfo.getAppServerPool() != null && !instanceInfo.getAppServerPool().isEmpty()) {
				instance.setAppServerPool(instanceInfo.getAppServerPool());
			}
			if (instanceInfo.getParentInstace() != null) {
				instance.setParentInstance(instanceInfo.getParentInstace());
			}
			if (instanceInfo.getAdminKeyFingerprint() != null) {
				instance.setAdminKeyFingerprint(instanceInfo.getAdminKeyFingerprint());
			}
			if (instanceInfo.getCaCertFingerprint() != null) {
				instance.setCaCertFingerprint(instanceInfo.getCaCertFingerprint());
			}
			if (instanceInfo.getCaCommonNameRegex() != null) {
				instance.setCaCommonNameRegex(instanceInfo.getCaCommonNameRegex());
			}
			if (instanceInfo.isBlocked() != null) {
				instance.setBlocked(instanceInfo.isBlocked());
			}
			db.create(instance);
		}
	}

	public void updateInstance(InstanceUpdate instanceUpdate, TalreTroPrincipal currentUser) throws WSBusinessException {
		if (!currentUser.isServerAuth()) {
			return;
		}
		if (instanceUpdate.id == null || instanceUpdate.id.isEmpty()) {
			throw new WSBusinessException("Instance ID must be set");
		}
		// New hosts and ports are validated before the document is read, so an invalid entry fails
		// without any database access.
		if (instanceUpdate.addHosts != null) {
			for (String host : instanceUpdate.addHosts) {
				if (!"*".equals(host) && !HOST_PATTERN.matcher(host).matches()) {
					throw new WSBusinessException("Host '" + host + "' is invalid; can only be '*' or '" + HOST_PATTERN + "'");
				}
			}
		}
		if (instanceUpdate.addPorts != null) {
			for (String port : instanceUpdate.addPorts) {
				if (!"*".equals(port) && !PORT_PATTERN.matcher(port).matches()) {
					throw new WSBusinessException("Port '" + port + "' is invalid; can only be '*' or '" + PORT_PATTERN + "'");
				}
			}
		}
		CouchInstance instance;
		try {
			instance = db.get(CouchInstance.class, instanceUpdate.id + "@instance");
		} catch (DocumentNotFoundException e) {
			throw new WSBusinessException("Instance '" + instanceUpdate.id + "' doesn't exist");
		}
		// Runs before the new pools are written to the document, so companies without their own
		// pool record are given the pools the instance has now.
		if ((instanceUpdate.setDbServerPool != null && !instanceUpdate.setDbServerPool.isEmpty())
				|| (instanceUpdate.setAppServerPool != null && !instanceUpdate.setAppServerPool.isEmpty())) {
			// True only when a non-empty new database pool differs from the stored one; setting
			// the same pool again counts as no change.
			boolean changingDbPool = (instanceUpdate.setDbServerPool != null
					&& !instanceUpdate.setDbServerPool.isEmpty()
					&& !instanceUpdate.setDbServerPool.equals(instance.getDbServerPool()));
			copyPoolsFromInstanceToCompaniesIfNeeded(instance, currentUser, changingDbPool);
		}
		if (instanceUpdate.addHosts != null && !instanceUpdate.addHosts.isEmpty()) {
			// Merging keeps the existing order, appends the new entries and drops duplicates, e.g.
			// hosts [a, b] plus [b, c] become [a, b, c].
			LinkedHashSet<String> hosts = new LinkedHashSet<String>();
			hosts.addAll(Arrays.asList(instance.getHosts()));
			hosts.addAll(instanceUpdate.addHosts);
			instance.setHosts(hosts.toArray(new String[hosts.size()]));
		}
		if (instanceUpdate.addPorts != null && !instanceUpdate.addPorts.isEmpty()) {
			LinkedHashSet<String> ports = new LinkedHashSet<String>();
			ports.addAll(Arrays.asList(instance.getPorts()));
			ports.addAll(instanceUpdate.addPorts);
			instance.setPorts(ports.toArray(new String[ports.size()]));
		}
		if (instanceUpdate.setDbServerPool != null && !instanceUpdate.setDbServerPool.isEmpty()) {
			instance.setDbServerPool(instanceUpdate.setDbServerPool);
		}
		if (instanceUpdate.setAppServerPool != null && !instanceUpdate.setAppServerPool.isEmpty()) {
			instance.setAppServerPool(instanceUpdate.setAppServerPool);
		}
		// For these fields null means leave unchanged, and any non-null value, an empty string
		// included, overwrites the stored value.
		if (instanceUpdate.parentInstance != null) {
			instance.setParentInstance(instanceUpdate.parentInstance);
		}
		if (instanceUpdate.adminKeyFingerprint != null) {
			instance.setAdminKeyFingerprint(instanceUpdate.adminKeyFingerprint);
		}
		if (instanceUpdate.caCertFingerprint != null) {
			instance.setCaCertFingerprint(instanceUpdate.caCertFingerprint);
		}
		if (instanceUpdate.caCommonNameRegex != null) {
			instance.setCaCommonNameRegex(instanceUpdate.caCommonNameRegex);
		}
		if (instanceUpdate.blocked != null) {
			instance.setBlocked(instanceUpdate.blocked);
		}
		// No cache is touched here; cached entries change only when the changes watcher reports
		// this update.
		db.update(instance);
	}

	private void copyPoolsFromInstanceToCompaniesIfNeeded(CouchInstance instance, TalreTroPrincipal currentUser, boolean changingDbPool) throws WSBusinessException {
		String instanceId = instance.getInstance();
		// The forced instance is switched to the target only for the company lookup, and the
		// finally block restores the caller's value even if the lookup throws.
		String oldForceInstance = CurrentInstanceCompanyKeys.getInstanceId();
		List<DatabaseInfo> companies;
		try {
			CurrentInstanceCompanyKeys.setInstanceId(instanceId);
			CentralServerDatabase centralServerDatabase = DatabaseManagerFactory.instance().getCentralServerDatabase();
			companies = centralServerDatabase.findDatabaseInfos(false, null, null, null);
		} finally {
			CurrentInstanceCompanyKeys.setInstanceId(oldForceInstance);
		}

		// Existing company pool records are indexed by company id, so each company's own record is
		// found with a single map lookup.
		Map<String, CompanyPoolsInfo> existingPools = new HashMap<String, CompanyPoolsInfo>();
		for (CompanyPoolsInfo pools : companyPools.getAllForInstance(instanceId)) {
			existingPools.put(pools.getCompanyId(), pools);
		}

		for (DatabaseInfo company : companies) {
			CompanyPoolsInfo pools = existingPools.get(company.getDbNazev());

			// A company being deleted gets no new record, with one exception: during a database
			// pool change, it is pinned to the instance's current pools when it has no database
			// pool recorded.
			if (company.isDeleting()) {
				if (changingDbPool && (pools == null || pools.getDbServerPool() == null || pools.getDbServerPool().isEmpty())) {
					companyPools.pinDatabasePool(instanceId, company.getDbNazev(), instance.getDbServerPool(), instance.getAppServerPool());
				}
				continue;
			}

			// Companies that already have a pool record keep it unchanged.
			if (pools != null) {
				continue;
			}
			CompanyPoolsInfo cpi = new CompanyPoolsInfo();
			cpi.setCompanyId(company.getDbNazev());
			cpi.setDbServerPool(instance.getDbServerPool());
			cpi.setAppServerPool(instance.getAppServerPool());
			// If the create reports that the company's deletion is in progress, a database pool
			// change is rejected with that exception; otherwise the company is only logged and
			// skipped.
			try {
				companyPools.create(instanceId, cpi, currentUser);
			} catch (CompanyDeletionInProgressException e) {
				if (changingDbPool) {
					throw e; // reject the pool change if the company deletion is in progress
				} else {
					LOG.info("Company '{}' skipped by pool update: its deletion has started.", company.getDbNazev());
				}
			}
		}
	}

	public void deleteInstance(String id, TalreTroPrincipal currentUser) {
		if (!currentUser.isServerAuth()) {
			return;
		}
		// The empty type makes the prefix 'id@', which selects every document of the instance, its
		// '@instance' document included, but not instances whose ids merely start with the same
		// characters.
		deleteDocs(id, "", CouchDbDocument.class);
	}

	public List<CouchCompany> getCompanies(String instanceId) {
		return getDocs(instanceId, "company#", CouchCompany.class);
	}

	public List<CouchUser> getUsers(String instanceId) {
		return getDocs(instanceId, "user#", CouchUser.class);
	}

	public <T extends CouchDbDocument> List<String> getDocIds(String instanceId, String docType, Class<T> docClass) {
		List<String> ids = new ArrayList<String>();
		for (T doc : getDocs(instanceId, docType, docClass)) {
			// Ids look like '<instance>@<type>#<name>', and the segment after the first '#' is
			// kept, e.g. 'abc@company#x1' gives 'x1'.
			ids.add(doc.getId().split("#")[1]);
		}
		return ids;
	}

	private <T extends CouchDbDocument> List<T> getDocs(String instanceId, String docType, Class<T> docClass) {
		String startKey = instanceId + "@" + docType;
		// The _all_docs key range runs from the prefix to the prefix plus '~', selecting ids that
		// start with the prefix; includeDocs loads the full documents.
		ViewQuery docsQuery = new ViewQuery().allDocs().startKey(startKey).endKey(startKey + "~").includeDocs(true);
		return db.queryView(docsQuery, docClass);
	}

	private <T extends CouchDbDocument> void deleteDocs(String instanceId, String docType, Class<T> docClass) {
		for (T doc : getDocs(instanceId, docType, docClass)) {
			try {
				// A document that is already gone is skipped, so the rest are still deleted.
				db.delete(doc);
			} catch (DocumentNotFoundException e) {
				// already gone
			}
		}
	}

	public void visitInHierarchy(Visitor<InstanceInfo> visitor) throws WSBusinessException {
		visitInHierarchy(getCurrent(), visitor);
	}

	public void visitParents(Visitor<InstanceInfo> visitor) throws WSBusinessException {
		// The walk starts from the parent, so the current instance itself isn't visited, and an
		// instance without a parent visits nothing.
		InstanceInfo instanceInfo = get(getCurrent());
		if (instanceInfo == null) {
			throw new WSBusinessException(String.format("Requested instance '%s' not found", getCurrent()));
		}
		visitInHierarchy(instanceInfo.getParentInstace(), visitor);
	}

	public void visitInHierarchy(String id, Visitor<InstanceInfo> visitor) throws WSBusinessException {
		String nextId = id;
		int level = 1;
		// Walks from id upward through parent links; the visitor returning false stops the walk,
		// and a missing instance anywhere in the chain throws.
		while (nextId != null) {
			InstanceInfo instanceInfo = get(nextId);
			if (instanceInfo == null) {
				throw new WSBusinessException(String.format("Requested instance '%s' not found", nextId));
			}
			if (!visitor.visit(instanceInfo)) {
				return;
			}
			// After the fifth visited instance, the walk throws instead of moving on, which also
			// ends any cycle in the parent links.
			if (level >= MAX_SUBINSTANCES_DEPTH) {
				throw new WSBusinessException(String.format("Max subinstances count (%d) exceeded (while finding in instances %s --> %s)", MAX_SUBINSTANCES_DEPTH, id, nextId));
			}
			nextId = instanceInfo.getParentInstace();
			level++;
		}
	}

	public void visitInReverseHierarchy(Visitor<InstanceInfo> visitor) throws WSBusinessException {
		visitInReverseHierarchy(getCurrent(), visitor);
	}

	public void visitInReverseHierarchy(String id, Visitor<InstanceInfo> visitor) throws WSBusinessException {
		// The chain from id up to its topmost ancestor is collected first and then visited
		// top-down, so depth and missing-instance errors surface before this visitor sees
		// anything.
		final List<String> instances = new ArrayList<String>(MAX_SUBINSTANCES_DEPTH);
		visitInHierarchy(id, new Visitor<InstanceInfo>() {
			@Override
			public boolean visit(InstanceInfo instance) throws WSBusinessException {
				instances.add(instance.getId());
				return true;
			}
		});
		for (int i = instances.size() - 1; i >= 0; i--) {
			String instanceId = instances.get(i);
			// Instances are fetched again, normally from instanceCache, which the first walk
			// filled.
			InstanceInfo instanceInfo = get(instanceId);
			if (instanceInfo == null) {
				throw new WSBusinessException(String.format("Requested instance '%s' not found", instanceId));
			}
			if (!visitor.visit(instanceInfo)) {
				return;
			}
		}
	}

	public Set<String> getTree(String root) throws WSBusinessException {
		Set<String> instances = new HashSet<String>();
		InstanceInfo rootInstance = get(root);
		if (rootInstance == null) {
			throw new WSBusinessException(String.format("Requested root instance '%s' not found", root));
		}
		instances.add(root);
		Set<String> nextGeneration = new HashSet<String>(instances);
		// Each round replaces nextGeneration with the children of the previous generation, so up
		// to five levels below the root are added, with the set dropping duplicates.
		for (int i = 0; i < MAX_SUBINSTANCES_DEPTH; i++) {
			nextGeneration = getChilds(nextGeneration);
			instances.addAll(nextGeneration);
		}
		return instances;
	}

	public Set<String> getChilds(Set<String> parents) {
		// A single view query returns the direct children of all the given parents together.
		return instanceViews.findByParents(parents);
	}
}
