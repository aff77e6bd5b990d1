package cz.talretro.net.server.database;

import java.util.Map;

/**
 * JMX management interface of {@link ServerDbConnManager}.
 */
public interface ServerDbConnManagerMBean {

    /**
     * Keys are pool keys; values summarise busy, total and maximum connections.
     */
    Map<String, String> getOpenedPools();

    void close(String key);

    void closeAll();

}
