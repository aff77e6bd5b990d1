/*
 * Reads and writes app server pool documents in a CouchDB database and converts them to
 * AppServerPoolInfo objects. getById serves results from an in-memory map and fills it on a miss.
 * The constructor registers a change listener that evicts a pool's entry, and this class removes
 * entries nowhere else. create, update and delete act only for server-authenticated principals and
 * address documents by the id prefixed with "@appServerPool#". listServersForPools builds on
 * getById to collect server addresses across pools.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.cloud.AppServerInfo;
import cz.talretro.net.server.services.cloud.AppServerPoolInfo;
import cz.talretro.net.server.services.cloud.AppServerPoolUpdate;
import cz.talretro.net.server.services.cloud.AppZoneInfo;
import cz.talretro.service.WSBusinessException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.ektorp.CouchDbConnector;
import org.ektorp.DocumentNotFoundException;

public final class AppServerPools {

    private final CouchDbConnector db;
    private final CouchAppServerPoolViews appServerPoolViews;

    /**
     * Sets up the standard design document before any view query. It then subscribes to pool
     * changes so that a later getById reloads an edited pool instead of returning the cached copy.
     */
    public AppServerPools(CouchdbHolder couchdbHolder, CouchdbChangesWatcher changesWatcher) {
        this.db = couchdbHolder.centralServerDb();
        this.appServerPoolViews = new CouchAppServerPoolViews(this.db);
        this.appServerPoolViews.initStandardDesignDocument();
        changesWatcher.addAppServerPoolChangedListener(new AppServerPoolChangedListener() {
            public void onAppServerPoolChanged(String appServerPool) {
                cache.remove(appServerPool);
            }
        });
    }

    /**
     * Copies the pool fields and each server entry one to one. A null zones array becomes an empty
     * array, but the servers array must not be null.
     */
    private AppServerPoolInfo convertAppServerPool(CouchAppServerPool couchAppServerPool) {
        AppServerPoolInfo result = new AppServerPoolInfo();
        result.setId(couchAppServerPool.getAppId());
        result.setProtocolVersion(couchAppServerPool.getProtocolVersion());
        result.setZone(couchAppServerPool.getZone());
        result.setFallbackAppPoolId(couchAppServerPool.getFallbackAppPoolId());
        result.setCustomer(couchAppServerPool.getCustomer());
        List<AppServerInfo> servers = new ArrayList<AppServerInfo>();
        for (CouchAppServer server : couchAppServerPool.getServers()) {
            AppServerInfo serverInfo = new AppServerInfo();
            serverInfo.setHostAndPort(server.getHostAndPort());
            serverInfo.setName(server.getName());
            serverInfo.setPriority(server.getPriority());
            serverInfo.setIgnore(server.getIgnore());
            serverInfo.setRole(server.getRole());
            serverInfo.setNode(server.getNode());
            servers.add(serverInfo);
        }
        result.setServers(servers.toArray(new AppServerInfo[servers.size()]));
        List<AppZoneInfo> zones = new ArrayList<AppZoneInfo>();
        if (couchAppServerPool.getZones() != null) {
            for (CouchZones zone : couchAppServerPool.getZones()) {
                AppZoneInfo serverInfo = new AppZoneInfo();
                zone.fillAppZone(serverInfo);
                zones.add(serverInfo);
            }
        }
        result.setZones(zones.toArray(new AppZoneInfo[zones.size()]));
        return result;
    }

    /**
     * Keyed by the bare pool id, not the document id. Only getById fills it;
     * getAppServerForInstance and getAll always go to the database views.
     */
    private ConcurrentHashMap<String, AppServerPoolInfo> cache = new ConcurrentHashMap<String, AppServerPoolInfo>();
    /**
     * Returns null when the document is missing. A missing pool is not cached, so every call for
     * it reaches the database again.
     */
    public AppServerPoolInfo getById(String id) {
        try {
            AppServerPoolInfo result = cache.get(id);
            if (result != null)
                return result;
            CouchAppServerPool appServerPool = db.get(CouchAppServerPool.class, "@appServerPool#" + id);
            result = convertAppServerPool(appServerPool);
            cache.put(id, result);
            return result;
        } catch (DocumentNotFoundException e) {
            return null;
        }
    }

    @SuppressWarnings("unused")
    public AppServerPoolInfo getAppServerForInstance(String instance) {
        CouchAppServerPool appServerPool = this.appServerPoolViews.findByInstance(instance);
        if (appServerPool == null)
            return null;
        return convertAppServerPool(appServerPool);
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public List<AppServerPoolInfo> getAll() {
        List<CouchAppServerPool> appServerPools = appServerPoolViews.findAll();
        List<AppServerPoolInfo> result = new ArrayList<AppServerPoolInfo>();
        for (CouchAppServerPool appServerPool : appServerPools) {
            result.add(convertAppServerPool(appServerPool));
        }
        return result;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    public void create(AppServerPoolInfo pool, TalreTroPrincipal currentUser) throws WSBusinessException {
        if (!currentUser.isServerAuth())
            return; // only system call is OK
        if (pool.getId() == null || pool.getId().isEmpty()) {
            throw new WSBusinessException("AppServerPool ID must be set");
        }

        // The get is expected to throw DocumentNotFoundException. If it returns, the document
        // exists, and the business exception escapes the try because only the not-found exception
        // is caught.
        try {
            db.get(CouchAppServerPool.class, "@appServerPool#" + pool.getId());
            throw new WSBusinessException("App server pool '" + pool.getId() + "' already exists");
        } catch (DocumentNotFoundException e) {
            // pool does not exist yet, create one
        }

        CouchAppServerPool appServerPool = new CouchAppServerPool();
        appServerPool.setId("@appServerPool#" + pool.getId());
        List<CouchAppServer> servers = new ArrayList<CouchAppServer>();
        for (AppServerInfo server : pool.getServers()) {
            CouchAppServer couchServer = new CouchAppServer();
            couchServer.setHostAndPort(server.getHostAndPort());
            couchServer.setName(server.getName());
            couchServer.setPriority(server.getPriority());
            couchServer.setRole(server.getRole());
            servers.add(couchServer);
        }
        List<CouchZones> zones = new ArrayList<CouchZones>();
        for (AppZoneInfo zone : pool.getZones()) {
            CouchZones couchZone = new CouchZones();
            couchZone.setHostAndPort(zone.getHostAndPort());
            zones.add(couchZone);
        }
        appServerPool.setZone(pool.getZone());
        appServerPool.setProtocolVersion(pool.getProtocolVersion());
        appServerPool.setZones(zones.toArray(new CouchZones[zones.size()]));
        appServerPool.setServers(servers.toArray(new CouchAppServer[servers.size()]));
        appServerPool.setCustomer(pool.getCustomer());
        db.create(appServerPool);
    }

    @SuppressWarnings("unused")
    public void update(AppServerPoolUpdate poolUpdate, TalreTroPrincipal currentUser) throws WSBusinessException {
        if (!currentUser.isServerAuth())
            return; // only system call is OK
        if (poolUpdate.id == null || poolUpdate.id.isEmpty()) {
            throw new WSBusinessException("AppServerPool ID must be set");
        }

        CouchAppServerPool appServerPool; 
        try {
            appServerPool = db.get(CouchAppServerPool.class, "@appServerPool#" + poolUpdate.id);
        } catch (DocumentNotFoundException e) {
            throw new WSBusinessException("App server pool '" + poolUpdate.id + "' doesn't exist");
        }

        if (poolUpdate.setProtocolVersion != null) {
            appServerPool.setProtocolVersion(poolUpdate.setProtocolVersion);
        }

        if (poolUpdate.addServers != null && !poolUpdate.addServers.isEmpty()) {
            List<CouchAppServer> servers = new ArrayList<CouchAppServer>();
            servers.addAll(Arrays.asList(appServerPool.getServers()));
            // Each entry is parsed with HostAndPort.from and added only when no existing or
            // earlier-added server has an equal address. Adding "a:1" twice, or an address already
            // in the pool, leaves one entry. New servers get only their address.
            for (String serverToAddStr: poolUpdate.addServers) {
                HostAndPort serverToAdd = HostAndPort.from(serverToAddStr);
                boolean alreadyExists = false;
                for (CouchAppServer existingServer: servers) {
                    if (existingServer.getHostAndPort().equals(serverToAdd)) {
                        alreadyExists = true;
                        break;
                    }
                }
                if (!alreadyExists) {
                    CouchAppServer newServer = new CouchAppServer();
                    newServer.setHostAndPort(serverToAdd);
                    servers.add(newServer);
                }

                appServerPool.setServers(servers.toArray(new CouchAppServer[servers.size()]));
            }
        }

        // Writes the whole document once. The cache entry is not touched here and changes only
        // when the change listener fires.
        db.update(appServerPool);
    }

    @SuppressWarnings("unused")
    public void delete(String id, TalreTroPrincipal currentUser) {
        if (!currentUser.isServerAuth())
            return; // only system call is OK
        CouchAppServerPool appServerPool;
        try {
            appServerPool = db.get(CouchAppServerPool.class, "@appServerPool#" + id);
            db.delete(appServerPool);
        } catch (DocumentNotFoundException e) {
            return;
        }
    }

    /**
     * Pools that are not found are skipped. The TreeSet merges duplicate addresses across pools
     * and orders them by HostAndPort's natural ordering, which HostAndPort must therefore provide.
     */
    public Set<HostAndPort> listServersForPools(Set<String> pools) {
        Set<HostAndPort> servers = new TreeSet<HostAndPort>();

        for (String poolId: pools) {
            AppServerPoolInfo poolInfo = getById(poolId);
            if (poolInfo != null) {
                for (AppServerInfo serverInfo: poolInfo.getServers()) {
                    servers.add(serverInfo.getHostAndPort());
                }
            }
        }

        return servers;
    }

}
