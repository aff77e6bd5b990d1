/*
 * Exposes lookup caches of the instance registry and of the multiplexing DB connection config for
 * inspection, and clears them together with the multiplexing auth caches. Getters read the other
 * classes' fields directly. Except for name mangling, they copy the values into new maps with
 * string keys and values.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.server.DatabaseManagerFactory;
import cz.talretro.service.EnabledAuthAbilities;

import java.util.HashMap;
import java.util.Map;

public class CachesMonitor implements CachesMonitorMBean {

    public Map<String, String> getInstanceByHostAndPortCache() {
        // The copy turns HostAndPort keys into their toString form and keeps values unchanged.
        Map<HostAndPort, String> original = Cloud.instanceRegistry().instanceByHostAndPortCache;
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<HostAndPort, String> entry: original.entrySet()) {
            result.put(entry.getKey().toString(), entry.getValue());
        }
        return result;
    }

    public Map<String, String> getDefaultDbServerByInstanceCache() {
        Map<String, HostAndPort> original = Cloud.instanceRegistry().defaultDbServerByInstanceCache;
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, HostAndPort> entry: original.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

    public Map<String, String> getDbServerByInstanceAndCompanyCache() {
        // The cast throws ClassCastException when the factory's config is not a
        // MultiplexingDbConnConfig.
        MultiplexingDbConnConfig dbConnConfig = (MultiplexingDbConnConfig) DatabaseManagerFactory.instance().getDbConnConfig();
        Map<String, HostAndPort> original = dbConnConfig.dbServerByInstanceAndCompanyCache;
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, HostAndPort> entry: original.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

    public Map<String, Boolean> getNameManglingByInstanceAndCompanyCache() {
        MultiplexingDbConnConfig dbConnConfig = (MultiplexingDbConnConfig) DatabaseManagerFactory.instance().getDbConnConfig();
        // Returns the live map, not a copy, so a caller that changes it changes the cache.
        return dbConnConfig.nameManglingByInstanceAndCompanyCache;
    }

    public void clearCaches() {
        // Both casts run before anything is cleared, so a failing cast leaves every cache intact.
        // On success, the registry, config and auth caches are cleared in turn.
        MultiplexingAuth auth = (MultiplexingAuth) EnabledAuthAbilities.getDelegate();
        MultiplexingDbConnConfig dbConnConfig = (MultiplexingDbConnConfig) DatabaseManagerFactory.instance().getDbConnConfig();
        InstanceRegistry instanceRegistry = Cloud.instanceRegistry();

        instanceRegistry.instanceByHostAndPortCache.clear();
        instanceRegistry.defaultDbServerByInstanceCache.clear();
        dbConnConfig.dbServerByInstanceAndCompanyCache.clear();
        dbConnConfig.nameManglingByInstanceAndCompanyCache.clear();
        auth.clearCaches();
    }
}
