/*
 * Builds the shared CouchDB client for the central server database and keeps it, with its view
 * helpers, for the life of the component. The constructor configures an HTTP client and creates
 * the database connector. When the connection manager is a ThreadSafeClientConnManager, it also
 * starts a pool monitor. It then builds the group, company, user and precreate view helpers and
 * sets up their standard design documents against that connector. The monitor timer runs until
 * stop cancels it.
 */
package cz.talretro.net.server.cloud;

import cz.talretro.api.CloudConfig;
import cz.talretro.net.server.monitor.data.CouchDbPoolCounters;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;

import javax.annotation.PreDestroy;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.HttpParams;
import org.ektorp.CouchDbConnector;
import org.ektorp.CouchDbInstance;
import org.ektorp.http.HttpClient;
import org.ektorp.http.StdHttpClient;
import org.ektorp.impl.StdCouchDbInstance;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Initialize and maintain CouchDB instance.
 */
public final class CouchdbHolder {
    private static final Logger LOG = LoggerFactory.getLogger(CouchdbHolder.class);
    /**
     * The monitor first runs 30 s after construction and then every 30 s.
     */
    private static final long POOL_MONITOR_INTERVAL = TimeUnit.SECONDS.toMillis(30L);
    /**
     * Each monitor run closes connections that have been idle longer than this many minutes.
     */
    private static final int IDLE_CONNECTIONS_CLOSE_TIMEOUT = 2; // minutes

    private final CouchDbConnector db;
    /**
     * Assigned from inside the anonymous builder during build(), not in the constructor body. The
     * pool monitor and getPoolCounters read it.
     */
    ClientConnectionManager ccm;
    private final CouchGroupViews groupViews;
    private final CouchCompanyViews companyViews;
    private final CouchUserViews userViews;
    private final CouchPrecreateViews precreateViews;
    /**
     * Created only when pool monitoring is available; otherwise it stays null, which stop checks.
     */
    private Timer timer;

    public CouchdbHolder(CloudConfig config) {
        LOG.debug("CouchdbHolder(config={})", config);
        // setting this means that design documents will be automatically updated if they differ from the supplied design documents
        System.setProperty("org.ektorp.support.AutoUpdateViewOnChange", Boolean.TRUE.toString());

        SSLSocketFactory sslSocketFactory = null;
        try {
            sslSocketFactory = SSLSocketFactory.getSocketFactory();
        } catch (Exception e) {
            // Failing to get the default SSL socket factory aborts construction.
            throw new IllegalStateException("Could not initialize SSLSocketFactory instance.", e);
        }
        // Allows up to 200 pooled connections, 20 s to connect and 30 s per socket read, with no
        // response caching. The client's own idle cleanup is off; the pool monitor below closes
        // idle connections instead.
        HttpClient http = new StdHttpClient.Builder() {
            @Override
            public ClientConnectionManager configureConnectionManager(HttpParams params) {
                // Keeps the connection manager the builder creates so the pool can be inspected
                // later.
                return ccm = super.configureConnectionManager(params);
            }

            @Override
            public org.apache.http.client.HttpClient configureClient() {
                org.apache.http.client.HttpClient client = super.configureClient();
                return client;
            }
        }.host(config.getCouchdbHost())
                .port(config.getCouchdbPort())
                .username(config.getCouchdbUsername())
                .password(config.getCouchdbPassword())
                .enableSSL(config.isCouchdbUseSsl())
                .caching(false)
                .maxConnections(200)
                .connectionTimeout(20_000)
                .socketTimeout(30_000)
                .cleanupIdleConnections(false)
                .sslSocketFactory(sslSocketFactory)
                .build();
        CouchDbInstance dbInstance = new StdCouchDbInstance(http, new MyJacksonObjectMapperFactory());

        // The second argument tells ektorp to create the database if it does not exist yet.
        db = dbInstance.createConnector(config.getCouchdbCentralServerDatabase(), true);

        // Pool statistics exist only on this manager type. With any other type there is no monitor
        // and getPoolCounters returns null.
        if (ccm instanceof ThreadSafeClientConnManager) {
            final class CouchDbPoolMonitor extends TimerTask {
                @Override
                @SuppressWarnings("deprecation")
                public void run() {
                    ThreadSafeClientConnManager tsccm = (ThreadSafeClientConnManager) ccm;
                    int before = tsccm.getConnectionsInPool();
                    long start = System.nanoTime();
                    // Closes connections idle for over 2 minutes, timing the call for the log
                    // line.
                    tsccm.closeIdleConnections(IDLE_CONNECTIONS_CLOSE_TIMEOUT, TimeUnit.MINUTES);
                    long micros = TimeUnit.NANOSECONDS.toMicros(System.nanoTime() - start);
                    int after = tsccm.getConnectionsInPool();
                    if (after < before) {
                        LOG.info(String.format("%d idle connection(s) has been closed in %d µs.", before - after, micros));
                    } else {
                        LOG.debug(String.format("No idle connection has been closed in %d µs.", micros));
                    }

                    // Read after the close step, so the status reflects the pool with idle
                    // connections already removed.
                    int cur = tsccm.getConnectionsInPool();
                    int max = tsccm.getMaxTotal();
                    // Picks a log level from how full the pool is. With MaxTotal 200: 200 or more
                    // logs at error, 151 to 199 at warn, 101 to 150 at info, and 100 or fewer at
                    // debug.
                    BiConsumer<String, Integer[]> logger
                            = cur >= max ? LOG::error
                            : cur > max - (max >> 2) ? LOG::warn
                            : cur > max >> 1 ? LOG::info
                            : LOG::debug;
                    // The array becomes the varargs arguments of the chosen logging method.
                    logger.accept("CouchDB client connection manager status: MaxTotal = {}, ConnectionsInPool = {}",
                            new Integer[]{max, cur});
                }
            }

            // A daemon timer, so it does not keep the JVM running.
            timer = new Timer(CouchDbPoolMonitor.class.getSimpleName(), true);
            timer.schedule(new CouchDbPoolMonitor(), POOL_MONITOR_INTERVAL, POOL_MONITOR_INTERVAL);
        } else {
            LOG.warn("CouchDB client connection manager {} does not provide connection pool info. Status monitoring disabled!", ((Object) ccm).getClass().getSimpleName());
        }

        // Each view helper is set up inside the constructor, so that setup finishes before any
        // getter can hand the helper out.
        groupViews = new CouchGroupViews(db);
        groupViews.initStandardDesignDocument();
        companyViews = new CouchCompanyViews(db);
        companyViews.initStandardDesignDocument();
        userViews = new CouchUserViews(db);
        userViews.initStandardDesignDocument();
        precreateViews = new CouchPrecreateViews(db);
        precreateViews.initStandardDesignDocument();
    }


    @PreDestroy
    public void stop() {
        if (timer != null) {
            timer.cancel();
        }
    }


    public CouchDbConnector centralServerDb() {
        return db;
    }


    /**
     * Returns a fresh snapshot of pool size and limit, or null when the manager offers no pool
     * info.
     */
    public CouchDbPoolCounters getPoolCounters() {
        if (ccm instanceof ThreadSafeClientConnManager) {
            ThreadSafeClientConnManager tsccm = (ThreadSafeClientConnManager) ccm;
            return new CouchDbPoolCounters(tsccm.getConnectionsInPool(), tsccm.getMaxTotal());
        } else {
            return null;
        }
    }

    public CouchGroupViews getGroupViews() {
        return groupViews;
    }

    public CouchCompanyViews getCompanyViews() {
        return companyViews;
    }

    public CouchUserViews getUserViews() {
        return userViews;
    }

    public CouchPrecreateViews getPrecreateViews() {
        return precreateViews;
    }
}
