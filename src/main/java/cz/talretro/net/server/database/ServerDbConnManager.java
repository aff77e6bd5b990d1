/*
 * Manages one c3p0 connection pool per database, keyed by host:port/mangled name. It hands out
 * JDBC connections with autocommit off and reports pool state for monitoring and JMX.
 * getJDBCConnection finds or lazily creates a pool through getDataSource, checks whether the pool
 * is depleted, then checks out a connection under a per-pool lock; if the failure's cause is a
 * ResourcePoolException, it closes and recreates that pool and tries once more. While debug mode
 * is on for a pool, each checked-out connection is wrapped and tracked in that pool's connMap
 * until it is closed. The dataSources map is a plain HashMap, so every access to it is
 * synchronized on the map itself.
 */
package cz.talretro.net.server.database;

import com.mchange.v2.c3p0.C3P0ProxyConnection;
import com.mchange.v2.c3p0.ComboPooledDataSource;
import com.mchange.v2.c3p0.util.CloseReportingConnectionWrapper;
import com.mchange.v2.resourcepool.ResourcePoolException;
import com.mchange.v2.sql.filter.FilterConnection;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.http.error.TooManyRequestsException;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.net.server.monitor.data.ConnInfo;
import cz.talretro.net.server.monitor.data.ConnPool;
import cz.talretro.net.server.monitor.data.ConnPoolInfo;
import cz.talretro.net.server.monitor.data.ServerThreadInfo;
import cz.talretro.sql.SqlRuntimeException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.jdbc.ConnectionSource;
import cz.talretro.util.jdbc.JdbcPostgresqlUrlCreator;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.postgresql.Driver;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the JMX interface, which exposes getOpenedPools, close and closeAll to management
 * clients.
 */
public final class ServerDbConnManager implements ServerDbConnManagerMBean {

    private static final Logger LOG = LoggerFactory.getLogger(ServerDbConnManager.class);

    private final DbConnConfig dbConnConfig;
    private final InstanceNameProvider instanceNameProvider;
    private final ServerThreadPoolMonitor threadPoolMonitor;
    private final ServerConfiguration serverConfig;

    /**
     * Static, so it is shared by all managers; it is read without a lock in getJDBCConnection and
     * set after the first registration call.
     */
    private static volatile boolean driverRegistered = false;


    /**
     * Filters getConnPoolInfo: ALL lists every pool, NORMAL only pools holding at least one
     * connection, BUSY only pools with at least one checked-out connection.
     */
    public static enum ListMode {
        ALL, NORMAL, BUSY;

        /**
         * Matching ignores case; an unknown name or a null argument (toUpperCase throws
         * NullPointerException) falls back to NORMAL, so "busy" gives BUSY and "x" gives NORMAL.
         */
        public static ListMode valueOfSafe(String mode) {
            try {
                return valueOf(mode.toUpperCase());
            } catch (RuntimeException e) {
                return NORMAL;
            }
        }
    }

    /**
     * Pairs one pool with the instance id and database name it was created for, plus the
     * connections tracked while debug mode is on; being an inner class lets it call the outer
     * unwrap.
     */
    class CompanyInstanceDataSource {
        /**
         * Key: unwrapped JDBC connection
         */
        private final ConcurrentMap<Connection, ConnInfo> connMap = new ConcurrentHashMap<Connection, ConnInfo>();
        private final String instanceId;
        private final String companyId;
        private final ComboPooledDataSource dataSource;

        public CompanyInstanceDataSource(ComboPooledDataSource dataSource, String instanceId, String companyId) {
            this.dataSource = dataSource;
            this.instanceId = instanceId;
            this.companyId = companyId;
        }

        public void addConnection(Connection connection, String user, String request) {
            // Keys the entry by the non-forced unwrap, which strips only FilterConnection layers;
            // removeConnection must unwrap the same way to hit the same key.
            connMap.put(unwrap(connection), new ConnInfo(request, user));
            LOG.trace("addConnection(connection={}, user={}, request={}; this.connMap.size={})", connection, user, request, connMap.size());
        }

        public void removeConnection(Connection connection) {
            connMap.remove(unwrap(connection));
        }

        public void clearConnections() {
            // Called by debug when tracking is switched off, so stale entries do not remain in
            // monitoring output.
            connMap.clear();
        }

        public Collection<ConnInfo> getConnections() {
            // Returns a copy, so callers can iterate while other threads add or remove entries.
            return new ArrayList<ConnInfo>(connMap.values());
        }

        public ComboPooledDataSource getDataSource() {
            return dataSource;
        }

        public String getInstanceId() {
            return instanceId;
        }

        public String getCompanyId() {
            return companyId;
        }

        /**
         * Both ids are compared ignoring case; companyId holds the database name given to
         * getDataSource.
         */
        public boolean isFor(String instanceId, String companyId) {
            return (this.instanceId.equalsIgnoreCase(instanceId) && this.companyId.equalsIgnoreCase(companyId));
        }

        public boolean isForInstance(String instanceId) {
            return this.instanceId.equalsIgnoreCase(instanceId);
        }

        @Override
        public String toString() {
            return ReflectionToStringBuilder.toString(this);
        }
    }

    /**
     * Key is host:port/mangledName from dataSourceKey, so equal names on the same server share one
     * pool; guarded by synchronizing on this map.
     */
    private final Map<String, CompanyInstanceDataSource> dataSources = new HashMap<>();

    public ServerDbConnManager(DbConnConfig dbConnConfig, ServerConfiguration serverConfig) {
        LOG.debug("ServerDbConnManager(\ndbConnConfig=\n{}\nserverConfig=\n{}\n)", dbConnConfig, serverConfig);
        this.dbConnConfig = dbConnConfig;
        this.serverConfig = serverConfig;
        // Both components are obtained lazily from the container at construction.
        this.instanceNameProvider = FlexiContainer.getMainComponentLazy(InstanceNameProvider.class);
        this.threadPoolMonitor = FlexiContainer.getMainComponentLazy(ServerThreadPoolMonitor.class);
    }


    /**
     * Returns the given connection unchanged; used as the target of a C3P0 raw connection operation.
     */
    public static Connection unwrapHandler(Connection connection) {
        LOG.trace("unwrapHandler(connection={})", connection);
        // c3p0 replaces the RAW_CONNECTION marker argument with the driver's own connection, so
        // returning the argument exposes that raw connection to unwrap.
        return connection;
    }

    Connection unwrap(Connection connection) {
        return unwrap(connection, false);
    }

    /**
     * Strips every FilterConnection layer; only when forced does it also ask c3p0 for the raw
     * connection behind its proxy. If that fails, it logs and returns the proxy.
     */
    Connection unwrap(Connection connection, boolean forced) {
        LOG.trace("unwrap(connection={}, forced={})", connection, forced);
        Connection c = connection;

        // Unwrap our own filter(s)
        while (c instanceof FilterConnection) {
            c = ((FilterConnection) c).getInner();
        }

        if (forced && (c instanceof C3P0ProxyConnection)) {
            // Unwrap C3P0's own proxy
            try {
                // The handler is static, so the call target passed to rawConnectionOperation is
                // null.
                Method m = this.getClass().getDeclaredMethod("unwrapHandler", new Class[]{Connection.class});
                Object[] args = new Object[]{C3P0ProxyConnection.RAW_CONNECTION};
                c = (Connection) ((C3P0ProxyConnection) c).rawConnectionOperation(m, null, args);
            } catch (Exception e) {
                LOG.warn("Unwrapping JDBC connection failed", e);
            }
        }
        return c;
    }

    /**
     * Collects every key whose pool matches both ids; returning a new list lets
     * closeForCombination close the pools after this lock is released.
     */
    public List<String> getKeyForCombination(String instanceId, String companyId) {
        List<String> list = new ArrayList<>();
        LOG.trace("getKeyForCombination(instanceId={}, companyId={})", instanceId, companyId);
        synchronized (dataSources) {
            for (Map.Entry<String, CompanyInstanceDataSource> entry : dataSources.entrySet()) {
                CompanyInstanceDataSource pool = entry.getValue();

                if (pool.isFor(instanceId, companyId)) {
                    list.add(entry.getKey());
                }
            }
        }
        return list;
    }

    /**
     * Builds a statistics snapshot of one pool; if reading the pool's counters throws
     * SQLException, it returns null and getConnPoolInfo skips that pool.
     */
    private ConnPool getConnPoolInfoForOne(String key, CompanyInstanceDataSource poolInfo) {
        LOG.trace("getConnPoolInfoForOne(key={}, poolInfo={})", key, poolInfo);
        try {
            ComboPooledDataSource pool = poolInfo.getDataSource();
            ConnPool info = new ConnPool(key, poolInfo.getInstanceId(), poolInfo.getCompanyId(), poolInfo.getConnections(),
                    pool.getNumBusyConnectionsAllUsers(), pool.getNumConnectionsAllUsers(), pool.getMaxPoolSize(),
                    pool.getNumIdleConnections(), pool.isDebugUnreturnedConnectionStackTraces(), pool.getDescription(),
                    pool.getMaxConnectionAge(), pool.getMaxIdleTime(), pool.getNumUnclosedOrphanedConnectionsAllUsers(),
                    pool.getUser(), pool.getNumFailedCheckinsDefaultUser(), pool.getNumFailedCheckoutsDefaultUser());
            return info;
        } catch (SQLException e) {
            LOG.warn("Could not create a connection pool info, returning null.", e);
            return null;
        }
    }

    public void closeForCombination(String instanceId, String companyId) {
        List<String> pools = getKeyForCombination(instanceId, companyId);

        for (String pool : pools) {
            LOG.debug("closeForCombination(instanceId={}, companyId={})", instanceId, companyId);
            // Each close takes the lock again; a key already removed by another thread is ignored
            // there.
            close(pool);
        }
    }

    /**
     * Returns connection pools filtered by instance and list mode, for monitoring.
     */
    public ConnPoolInfo getConnPoolInfo(String instanceId, ListMode listMode) {
        List<ConnPool> list = new ArrayList<ConnPool>();
        LOG.trace("getConnPoolInfo(instanceId={}, listMode={})", instanceId, listMode);
        synchronized (dataSources) {
            for (Map.Entry<String, CompanyInstanceDataSource> entry : dataSources.entrySet()) {
                CompanyInstanceDataSource pool = entry.getValue();

                // A null instanceId means pools of every instance are considered.
                if ((instanceId != null) && (!pool.isForInstance(instanceId))) {
                    continue;
                }

                ConnPool info = getConnPoolInfoForOne(entry.getKey(), pool);
                if (info == null) {
                    continue;
                }

                // Example: a pool with 3 connections and 0 busy is listed under ALL and NORMAL but
                // not BUSY; a pool with 0 connections only under ALL. A null listMode lists
                // nothing.
                boolean isBusyPool = info.getNumBusyConnectionsAllUsers() > 0;
                boolean isUsedPool = info.getNumConnectionsAllUsers() > 0;

                if (listMode == ListMode.ALL
                        || (listMode == ListMode.NORMAL && isUsedPool)
                        || (listMode == ListMode.BUSY && isBusyPool)) {
                    list.add(info);
                }
            }
        }
        return new ConnPoolInfo(list);
    }

    @Override
    public Map<String, String> getOpenedPools() {
        LOG.trace("getOpenedPools()");
        Map<String, String> result;
        ComboPooledDataSource pool;
        synchronized (dataSources) {
            result = new HashMap<String, String>();

            for (Map.Entry<String, CompanyInstanceDataSource> entry : dataSources.entrySet()) {
                pool = entry.getValue().getDataSource();
                String description = null;

                if (pool != null) {
                    try {
                        // Produces text such as "2 busy/5 total/10 max"; an entry with no pool
                        // maps to null, and a counter failure maps to the error text.
                        description = pool.getNumBusyConnectionsAllUsers() + " busy/" + pool.getNumConnectionsAllUsers()
                                + " total/" + pool.getMaxPoolSize() + " max";
                    } catch (SQLException e) {
                        description = "failed to describe pool: " + e;
                    }
                }
                result.put(entry.getKey(), description);
            }
        }
        return result;
    }

    public DbConnConfig getDbConnConfig() {
        return dbConnConfig;
    }

    public Integer getJdbcConnectTimeout() {
        return serverConfig.getJdbcConnectTimeout();
    }

    public Integer getJdbcLoginTimeout() {
        return serverConfig.getJdbcLoginTimeout();
    }

    /**
     * The database name is mangled before it becomes part of the key, and the same rule is used
     * for the JDBC URL, so the key and the URL always refer to the same database.
     */
    public String dataSourceKey(String dbName) {
        return dbConnConfig.host() + ":" + dbConnConfig.port() + "/" +
                dbConnConfig.nameMangling().mangleDbName(dbName);
    }

    @Override
    public void closeAll() {
        // Closes every pool before clearing the map, so no pool is dropped while still open.
        LOG.info("closeAll()");
        synchronized (dataSources) {
            for (Map.Entry<String, CompanyInstanceDataSource> ds : dataSources.entrySet()) {
                ds.getValue().getDataSource().close();
            }
            dataSources.clear();
        }
    }

    @Override
    public void close(String key) {
        LOG.debug("close(key={})", key);
        // An unknown key only logs; the pool is closed before it is removed, inside the same lock.
        synchronized (dataSources) {
            LOG.info("Closing DB pool '{}'...", key);
            CompanyInstanceDataSource ds = dataSources.get(key);
            if (ds != null) {
                ds.getDataSource().close();
                dataSources.remove(key);
            }
        }
    }

    /**
     * Toggles tracking for one pool. Turning it on enables c3p0 stack traces and a 300-second
     * unreturned-connection timeout. Turning it off clears tracked entries and sets the timeout to
     * 0, which c3p0 treats as disabled.
     */
    public void debug(String key) {
        synchronized (dataSources) {
            LOG.warn("debug(key={})", key);
            CompanyInstanceDataSource info = dataSources.get(key);
            if (info != null) {
                if (info.getDataSource().isDebugUnreturnedConnectionStackTraces()) {
                    info.clearConnections();
                    info.getDataSource().setDebugUnreturnedConnectionStackTraces(false);
                    info.getDataSource().setUnreturnedConnectionTimeout(0);
                } else {
                    info.getDataSource().setDebugUnreturnedConnectionStackTraces(true);
                    info.getDataSource().setUnreturnedConnectionTimeout(300);
                }
            }
        }
    }


    public void closeForCompany(String companyId) {
        LOG.debug("closeForCompany(companyId={})", companyId);
        // The company id is used as the database name, so this closes the pool getJDBCConnection
        // would use for it.
        close(dataSourceKey(companyId));
    }

    public ConnectionSource getConnectionSource(final String dbName) {
        // The lambda defers the lookup, so each call on the source checks out a fresh connection.
        return () -> getJDBCConnection(dbName);
    }

    /**
     * Applies only when the configuration flag is set. Example: with max 10, 10 connections open
     * and 0 idle, it throws TooManyRequestsException instead of waiting out the checkout timeout;
     * with 1 idle, it passes.
     */
    private void checkPoolAvailable(ComboPooledDataSource ds) throws SQLException {
        if (serverConfig.isJdbcErrorOnDepletedPool()
                && ds.getNumConnectionsAllUsers() >= ds.getMaxPoolSize()
                && ds.getNumIdleConnectionsAllUsers() < 1) {
            throw new TooManyRequestsException();
        }
    }

    public Connection getJDBCConnection(String dbName) {
        LOG.trace("getJDBCConnection(dbName={})", dbName);
        long start = System.currentTimeMillis();
        // The flag is read without a lock, so two first callers may both run
        // registerPostgreDriver; that method is synchronized and only sets the flag.
        if (!driverRegistered) {
            registerPostgreDriver();
            driverRegistered = true;
        }

        try {
            CompanyInstanceDataSource info = getDataSource(dbName);
            ComboPooledDataSource ds = info.getDataSource();
            // This first check fails fast without waiting for the pool lock; the second check
            // inside the lock covers connections taken while this thread was waiting.
            checkPoolAvailable(ds);

            // Serializes checkouts per pool; other threads asking for the same pool wait on this
            // monitor for as long as a checkout blocks.
            synchronized (info) {
                try {
                    checkPoolAvailable(ds);
                    Connection connection = getConnection(info);
                    long t = System.currentTimeMillis() - start;
                    LOG.debug("getJDBCConnection(dbName={}) returns connection {} after {} ms",
                            dbName, connection, t);
                    return connection;
                } catch (SQLException e) {
                    Throwable cause = e.getCause();
                    // Requires the exact class, so a subclass of ResourcePoolException is rethrown
                    // instead of triggering recreation.
                    if (cause != null && ResourcePoolException.class.equals(cause.getClass())) {
                        // Datasource is irreparably broken and we should recreate it.
                        String brokenKey = dataSourceKey(dbName);
                        synchronized (dataSources) {
                            // The identity check closes the pool only if the map still holds this
                            // broken instance, not one another thread already recreated.
                            if (dataSources.get(brokenKey) == info) {
                                close(brokenKey);
                            }
                        }
                        // Datasource will be recreated by following call which will replace the value in map
                        CompanyInstanceDataSource info2 = getDataSource(dbName);
                        // Again, attempt to connect.
                        Connection connection2 = getConnection(info2);
                        // The retry on the new pool skips checkPoolAvailable, and a second failure
                        // propagates to the outer catch without another retry.
                        LOG.warn("getJDBCConnection(dbName={}) returns connection {} after datasource recreation and after {}",
                                dbName, connection2, (System.currentTimeMillis() - start));
                        return connection2;
                    } else {
                        // Rethrow otherwise
                        throw e;
                    }
                }
            }
        } catch (SQLException e) {
            // Every SQLException ends as an IllegalStateException naming the pool key, so callers
            // of this method see no checked exception.
            String msg = "Couldn't connect to datasource '" + dataSourceKey(dbName) + "'";
            throw new IllegalStateException(msg, e);
        }
    }

    /**
     * Connections come back with autocommit off, so callers must commit or roll back themselves.
     */
    private Connection getConnection(CompanyInstanceDataSource info) throws SQLException {
        LOG.trace("getConnection(info={})", info);
        Connection retVal = info.getDataSource().getConnection();
        retVal.setAutoCommit(false);

        if (LOG.isTraceEnabled()) {
            // Runs an extra query only when trace logging is enabled, to log the effective role.
            String sessionAuth = getSessionAuthorization(retVal);
            LOG.trace("Connection for companyId='{}' with authorization='{}' was created: {}",
                    info.getCompanyId(), sessionAuth, retVal);
        }

        // The debug flag is read at each checkout, so toggling debug affects only connections
        // taken afterwards.
        if (info.getDataSource().isDebugUnreturnedConnectionStackTraces()) {
            retVal = wrapConnection(retVal, info);
        }
        return retVal;
    }

    /**
     * Lookup and creation happen under one lock, so concurrent first requests for a name create a
     * single pool; a new entry records the current instance name and the database name.
     */
    private CompanyInstanceDataSource getDataSource(String dbName) {
        LOG.trace("getDataSource(dbName={})", dbName);
        String key = dataSourceKey(dbName);
        synchronized (dataSources) {
            CompanyInstanceDataSource cachedInfo = dataSources.get(key);
            if (cachedInfo != null) {
                return cachedInfo;
            }
            ComboPooledDataSource ds = createDataSource(key, dbName);
            CompanyInstanceDataSource info = new CompanyInstanceDataSource(ds, instanceNameProvider.getCurrent(), dbName);
            dataSources.put(key, info);
            return info;
        }
    }

    private ComboPooledDataSource createDataSource(String key, String dbName) {
        LOG.trace("createDataSource(key={}, dbName={})", key, dbName);
        // Builds the URL with the same mangled name used in the key, plus the configured connect
        // and login timeouts.
        String url = getJdbcConnectionUrl(dbConnConfig, dbName, serverConfig.getJdbcConnectTimeout(), serverConfig.getJdbcLoginTimeout());
        LOG.info("Creating DB pool '{}': {}", key, url);

        ComboPooledDataSource ds = new ComboPooledDataSource();

        ds.setJdbcUrl(url);
        ds.setUser(dbConnConfig.user());
        ds.setPassword(dbConnConfig.password());

        // Pools start at one connection and may shrink to zero, because connections idle for 30
        // seconds are closed.
        ds.setInitialPoolSize(1);
        ds.setMaxPoolSize(serverConfig.getJdbcPoolMaxSize());
        ds.setMinPoolSize(0); // Do not create idle free connections
        ds.setMaxIdleTime(30);
        // The configured timeout is in seconds, and c3p0 expects milliseconds: 5 becomes 5000.
        ds.setCheckoutTimeout(serverConfig.getJdbcPoolTimeout() * 1000); // How long to wait for a free connection from pool
        ds.setAcquireIncrement(0);
        // A pool whose acquisition attempts fail is marked broken by c3p0; getJDBCConnection
        // recovers from that by recreating the pool.
        ds.setBreakAfterAcquireFailure(true);

        Integer poolThreads = serverConfig.getDbPoolThreads();
        if (poolThreads != null) {
            ds.setNumHelperThreads(poolThreads);
        }

        // Every database except these two names gets ImpersonatingConnectionCustomizer, which c3p0
        // instantiates by class name for each connection.
        if (!"centralServer".equals(dbName) && !"postgres".equals(dbName)) {
            ds.setConnectionCustomizerClassName(ImpersonatingConnectionCustomizer.class.getName());
        }

        return ds;
    }

    private String getJdbcConnectionUrl(DbConnConfig dbConnConfig, String dbName, Integer connectionTimeout, Integer loginTimeout) {
        String mangledName = dbConnConfig.nameMangling().mangleDbName(dbName);
        // The application name and version are passed to the URL builder with both timeouts.
        return new JdbcPostgresqlUrlCreator(TalreTroServer.getApplicationNameAndVersion(), connectionTimeout, loginTimeout)
                .createFor(dbConnConfig.host(), dbConnConfig.port(), mangledName);
    }

    /**
     * Wraps the connection so that its closing is reported, and registers it in the pool info.
     *
     * @param c connection obtained from the pool
     * @param info pool info the connection is registered in
     * @return the wrapped connection
     */
    private Connection wrapConnection(Connection c, CompanyInstanceDataSource info) throws SQLException {
        LOG.trace("wrapConnection(c={}, info={})", c, info);
        // The wrapper reports the connection's age on close and drops its tracking entry before
        // closing the inner connection, which returns it to the pool.
        CloseReportingConnectionWrapper conn = new CloseReportingConnectionWrapper(c) {

            private final long start = System.currentTimeMillis();

            {
                LOG.trace("{}#consructor(conn={})", this, c);
            }

            @Override
            public void close() throws SQLException {
                LOG.debug("{}#close() after {} ms from creation.", this, System.currentTimeMillis() - start);
                info.removeConnection(getInner());
                getInner().close();
            }
        };

        // The user comes from the current thread's info, falling back to the database session
        // role; the entry is keyed by the unwrapped connection, matching the removal done in
        // close.
        ServerThreadInfo ti = threadPoolMonitor.currentThreadInfo();

        info.addConnection(c, (ti.getUser() != null ? ti.getUser() : getSessionAuthorization(c)), ti.getRequest());
        return conn;
    }

    private String getSessionAuthorization(Connection conn) throws SQLException {
        // PostgreSQL's SHOW SESSION AUTHORIZATION returns the role the session currently acts as;
        // the result is null if no row comes back.
        try (PreparedStatement stmt = conn.prepareStatement("show session authorization")) {
            stmt.execute();
            try (ResultSet rs = stmt.getResultSet()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /**
     * Calling Driver.isRegistered loads the PostgreSQL driver class, whose static initializer
     * registers it with DriverManager; the method then sets the shared flag.
     */
    private synchronized static void registerPostgreDriver() {
        boolean isRegistered = Driver.isRegistered();
        LOG.debug("registerPostgreDriver(); isRegistered: {}", isRegistered);
        driverRegistered = true;
    }

    public Connection getConnectionWithoutPool(String dbName) throws SQLException {
        return createConnectionWithoutPool(getDbConnConfig(), dbName);
    }

    /**
     * Wraps SQLException in SqlRuntimeException for callers that cannot handle checked exceptions.
     */
    public Connection getConnectionWithoutPool(DbConnConfig config, String dbName) {
        try {
            return createConnectionWithoutPool(config, dbName);
        } catch (SQLException e) {
            throw new SqlRuntimeException(e);
        }
    }

    /**
     * Uses the explicit credentials instead of those in the configuration.
     */
    public Connection getConnectionWithoutPool(DbConnConfig config, String dbName, String user, String password) throws SQLException {
        return createConnectionWithoutPool(config, dbName, user, password);
    }

    private Connection createConnectionWithoutPool(DbConnConfig config, String dbName) throws SQLException {
        return createConnectionWithoutPool(config, dbName, config.user(), config.password());
    }

    /**
     * Uses the same URL and timeouts as the pooled path, but the connection bypasses the pools:
     * autocommit is left as the driver sets it, nothing tracks it, and the caller must close it.
     */
    private Connection createConnectionWithoutPool(DbConnConfig config, String dbName, String user, String password) throws SQLException {
        long start = System.currentTimeMillis();
        if (!driverRegistered) {
            registerPostgreDriver();
        }

        String url = getJdbcConnectionUrl(config, dbName, serverConfig.getJdbcConnectTimeout(), serverConfig.getJdbcLoginTimeout());
        Connection connection = DriverManager.getConnection(url, user, password);

        long time = System.currentTimeMillis() - start;
        LOG.debug("Obtained connection {} using url {} without pooling, it took {} ms", connection, url, time);
        return connection;
    }
}
