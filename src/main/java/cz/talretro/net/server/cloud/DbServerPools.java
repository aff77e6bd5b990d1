/*
 * Creates, reads, updates and deletes database server pool documents in the central CouchDB
 * database, each stored under the id "@dbServerPool#" followed by the pool id. Lookups by instance
 * go through CouchDbServerPoolViews, whose standard design document is set up in the constructor.
 * Reads convert the stored document into DbServerPoolInfo. Every mutating method returns silently
 * unless the principal is server-authenticated.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.HostAndPort;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.cloud.AppZoneInfo;
import cz.talretro.net.server.services.cloud.DbServerPoolInfo;
import cz.talretro.net.server.services.cloud.DbServerPoolUpdate;
import cz.talretro.service.WSBusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import org.ektorp.CouchDbConnector;
import org.ektorp.DocumentNotFoundException;

public final class DbServerPools {
	private final CouchDbConnector db;
	private final ServerConfiguration serverConfig;
	private final CouchDbServerPoolViews dbServerPoolViews;
	
	public DbServerPools(CouchdbHolder couchdbHolder, ServerConfiguration serverConfig) {
	    this.db = couchdbHolder.centralServerDb();
	    this.serverConfig = serverConfig;
	    this.dbServerPoolViews = new CouchDbServerPoolViews(db);
	    // Done before any view query, so constructing this class already writes to CouchDB.
	    this.dbServerPoolViews.initStandardDesignDocument();
	}

    /**
     * Master and slaves become strings through HostAndPort.toString. Missing slaves or zones
     * become empty arrays, so the result never holds null arrays.
     */
    private DbServerPoolInfo convertDbServerPool(CouchDbServerPool couchDbServerPool) {
	    DbServerPoolInfo result = new DbServerPoolInfo();
	    result.setId(couchDbServerPool.getAppId());
	    result.setMaster(couchDbServerPool.getMaster().toString());
	    result.setCustomer(couchDbServerPool.getCustomer());
	    List<String> slaves = new ArrayList<>();
	    HostAndPort[] configuredSlaves = couchDbServerPool.getSlaves();
	    if (configuredSlaves != null) {
            for (HostAndPort slave: configuredSlaves) {
                slaves.add(slave.toString());
            }
        }
	    result.setSlaves(slaves.toArray(new String[slaves.size()]));
	    result.setPrecreateCount(couchDbServerPool.getPrecreateCount());
	    result.setHasNameMangling(couchDbServerPool.isHasNameMangling());
	    result.setZone(couchDbServerPool.getZone());
	    List<AppZoneInfo> zones = new ArrayList<>();
	    if (couchDbServerPool.getZones() != null) {
            for (CouchZones zone: couchDbServerPool.getZones()) {
                AppZoneInfo serverInfo = new AppZoneInfo();
                zone.fillAppZone(serverInfo);
                zones.add(serverInfo);
            }
        }
	    result.setZones(zones.toArray(new AppZoneInfo[zones.size()]));
        return result;
    }

    /**
     * Falls back to the host and port from the server configuration when no pool is assigned to
     * the instance, so a missing pool doesn't produce null here.
     */
    public HostAndPort getDefaultDbServerForInstance(String instance) {
		CouchDbServerPool dbServerPool = dbServerPoolViews.findByInstance(instance);
		if (dbServerPool != null) {
		    return dbServerPool.getMaster();
		}
		return new HostAndPort(
                serverConfig.getDbHost(),
                serverConfig.getDbPort());
	}

    /**
     * Returns null for an unknown pool id; only the master is returned.
     */
    public HostAndPort getDbServerFromPool(String id) {
        try {
            CouchDbServerPool dbServerPool = db.get(CouchDbServerPool.class, "@dbServerPool#" + id);
            return dbServerPool.getMaster();
        } catch (DocumentNotFoundException ex) {
            return null;
        }
    }
	
	public DbServerPoolInfo getById(String id) {
		try {
			CouchDbServerPool dbServerPool = db.get(CouchDbServerPool.class, "@dbServerPool#" + id);
			return convertDbServerPool(dbServerPool);
		} catch(DocumentNotFoundException ex) {
			return null;
		}
	}
	
	/**
	 * Unlike getDefaultDbServerForInstance, there is no fallback: an instance without a pool gives
	 * null.
	 */
	public DbServerPoolInfo getDefaultForInstance(String instance) {
		CouchDbServerPool dbServerPool = dbServerPoolViews.findByInstance(instance);
		if (dbServerPool != null) {
			return convertDbServerPool(dbServerPool);
		} else {
			return null;
		}
	}
	
	public List<DbServerPoolInfo> getAll() {
		List<CouchDbServerPool> dbServerPools = dbServerPoolViews.findAll();
		List<DbServerPoolInfo> result = new ArrayList<DbServerPoolInfo>();
		for(CouchDbServerPool dbServerPool : dbServerPools) {
			result.add(convertDbServerPool(dbServerPool));
		}
		return result;
	}
	
	/**
	 * One-way switch: mangling can only be turned on here. An already-enabled pool causes no
	 * write, and an unknown id lets DocumentNotFoundException propagate.
	 */
	public void enableNameMangling(String id, TalreTroPrincipal currentUser) throws WSBusinessException {
	    if(!currentUser.isServerAuth()) {
            return;
        }
	    CouchDbServerPool pool = db.get(CouchDbServerPool.class, "@dbServerPool#" + id);
	    if (pool.isHasNameMangling()) {
	        return;
        }
	    pool.setHasNameMangling(true);
	    db.update(pool);
    }
	
	public void create(DbServerPoolInfo pool, TalreTroPrincipal currentUser) throws WSBusinessException {
		if(!currentUser.isServerAuth()) {
			return;
		}
		if(pool.getId() == null || pool.getId().isEmpty()) {
			throw new WSBusinessException("DbServerPool ID must be set");
		}
		if(pool.getMaster() == null) {
			throw new WSBusinessException("Master DB server must be set");
		}
		// The WSBusinessException thrown here is not a DocumentNotFoundException, so it escapes
		// the catch; only a missing document reaches the creation branch.
		try {
			db.get(CouchDbServerPool.class, "@dbServerPool#" + pool.getId());
			throw new WSBusinessException("DB server pool '" + pool.getId() + "' already exists");
		} catch(DocumentNotFoundException ex) {
			CouchDbServerPool dbServerPool = new CouchDbServerPool();
			dbServerPool.setId("@dbServerPool#" + pool.getId());
			dbServerPool.setMaster(HostAndPort.from(pool.getMaster()));
			List<HostAndPort> slaves = new ArrayList<HostAndPort>();
			for(String slave : pool.getSlaves()) {
				slaves.add(HostAndPort.from(slave));
			}
			dbServerPool.setSlaves(slaves.toArray(new HostAndPort[slaves.size()]));
			dbServerPool.setPrecreateCount(pool.getPrecreateCount());
			dbServerPool.setHasNameMangling(pool.isHasNameMangling());
			dbServerPool.setZone(pool.getZone());
			dbServerPool.setCustomer(pool.getCustomer());
			db.create(dbServerPool);
		}
	}

	/**
	 * Only fields that are set are applied: an empty master leaves the master unchanged, and
	 * slaves can be added but not removed.
	 */
	public void update(DbServerPoolUpdate poolUpdate, TalreTroPrincipal currentUser) throws WSBusinessException {
		if(!currentUser.isServerAuth()) {
			return;
		}
		if(poolUpdate.id == null || poolUpdate.id.isEmpty()) {
			throw new WSBusinessException("DbServerPool ID must be set");
		}
		CouchDbServerPool dbServerPool = null;
		try {
			dbServerPool = db.get(CouchDbServerPool.class, "@dbServerPool#" + poolUpdate.id);
		} catch(DocumentNotFoundException ex) {
			throw new WSBusinessException("DB server pool '" + poolUpdate.id + "' doesn't exist");
		}
		if(poolUpdate.setMaster != null && !poolUpdate.setMaster.isEmpty()) {
			dbServerPool.setMaster(HostAndPort.from(poolUpdate.setMaster));
		}
		if(poolUpdate.addSlaves != null && !poolUpdate.addSlaves.isEmpty()) {
			// Existing slaves stay first and new ones follow in the given order, with equal
			// entries kept once. For example, existing [a:1] plus ["b:1","a:1"] gives [a:1, b:1].
			LinkedHashSet<HostAndPort> lhs = new LinkedHashSet<HostAndPort>();
			if (dbServerPool.getSlaves() != null) {
				lhs.addAll(Arrays.asList(dbServerPool.getSlaves()));
			}
			for(String slave : poolUpdate.addSlaves) {
				lhs.add(HostAndPort.from(slave));
			}
			dbServerPool.setSlaves(lhs.toArray(new HostAndPort[lhs.size()]));
		}
		if(poolUpdate.setPrecreateCount != null) {
			dbServerPool.setPrecreateCount(poolUpdate.setPrecreateCount);
		}
		// Writes the whole document back, including fields that were not changed.
		db.update(dbServerPool);
	}
	
	public void delete(String id, TalreTroPrincipal currentUser) {
		if(!currentUser.isServerAuth()) {
			return;
		}
		// An unknown id is ignored, so deleting twice is harmless.
		try {
			CouchDbServerPool dbServerPool = db.get(CouchDbServerPool.class, "@dbServerPool#" + id);
			db.delete(dbServerPool);
		} catch(DocumentNotFoundException ex) {
		}
	}
}
