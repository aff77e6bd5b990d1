/*
 * Management interface for CachesMonitor: string views of the lookup caches and one operation that
 * empties them.
 */
package cz.talretro.net.server.cloud;

import java.util.Map;

public interface CachesMonitorMBean {

    Map<String, String> getInstanceByHostAndPortCache();

    Map<String, String> getDefaultDbServerByInstanceCache();

    Map<String, String> getDbServerByInstanceAndCompanyCache();

    Map<String, Boolean> getNameManglingByInstanceAndCompanyCache();

    void clearCaches();
}
