/*
 * Holds the server's settings in one mutable object. Each setting is a private field with a
 * default, read and written through plain getters and setters, so whatever fills the object and
 * whatever reads it later share the same instance. A few methods derive an answer instead of
 * returning a field: isCloudConfig and isMultiInstance depend on whether cloudConfig is null, and
 * isDbStatsConfigured checks the statistics host and user. The cluster host list has no setter and
 * is handed out as the same list object, so hosts are added by changing what getClusterHosts
 * returns. No setter here checks the value it stores.
 */
package cz.talretro.api;

import cz.talretro.api.objectstore.ObjectStoreConfig;

import java.util.ArrayList;
import java.util.List;

public class ServerConfiguration {
    /**
     * This is the fallback for defaultPort. The database port and the statistics port default
     * instead to DEFAULT_DB_PORT, one higher (5434 versus 5435), so the two values differ unless a
     * setter changes one of them.
     */
    protected static final Integer DEFAULT_PORT = 5434;
    protected static final Integer DEFAULT_DB_PORT = 5435;
    /**
     * The loopback address is used as dbHost until setDbHost replaces it; dbStatsHost has no such
     * default and stays null.
     */
    protected static final String DEFAULT_DB_HOST = "127.0.0.1";
    
    private String dbUser = "dba";
    private String dbPassword = "<db-password>";
    private Integer dbPort = DEFAULT_DB_PORT;
    private String dbHost = DEFAULT_DB_HOST;
    /**
     * These Boolean wrapper fields start non-null, but their setters store whatever is passed,
     * null included, and the getters then return that null. Unboxing such a value in a caller
     * throws NullPointerException.
     */
    private Boolean daemonize = false;
    private Boolean internal = false;
    private Integer defaultPort = DEFAULT_PORT;

	/**
	 * Port of the application server that cloud clients are given (the cloud always listens on
	 * the default port).
	 */
	public static final int DEFAULT_SERVER_PORT = DEFAULT_PORT;

	/**
	 * docker, startKernel, autoUpgrade and enableHooks are Boolean wrappers like daemonize and
	 * internal. hooksProcessor and sendErrors are primitives, so only those two can never read
	 * back as null.
	 */
	private Boolean docker = false;
	private String dbLocale;
	private String authClass;
	private String authnType;
	private String developerDirectory;
	private Boolean startKernel = true;
	private Boolean autoUpgrade = true;
	private Boolean enableHooks = false;
	private boolean hooksProcessor = false;
	private boolean sendErrors = false;
	/**
	 * The list is final and created together with the object, and there is no setter. Its contents
	 * change only through the list that getClusterHosts returns, and every caller of that getter
	 * sees the same entries.
	 */
	private final List<HostAndPort> clusterHosts = new ArrayList<HostAndPort>();
	/**
	 * Starts at 1; the setter accepts any int, zero and negative values included.
	 */
	private int precreateCount = 1;
	private SmtpConf smtpConf;
	/**
	 * Created eagerly, so getWebConf returns an object even when nothing configures web settings.
	 * smtpConf, serverAuthConf and cloudConfig, by contrast, stay null until they are set.
	 */
	private WebConf webConf = new WebConf(null);
	/**
	 * Defaults to ForceHttps.NO rather than null, so getForceHttps returns a value unless
	 * setForceHttps(null) has been called.
	 */
	private ForceHttps forceHttps = ForceHttps.NO;
	private ServerAuthConf serverAuthConf;
	/**
	 * Whether this is null decides cloud mode: isCloudConfig is true exactly when it is set, and
	 * isMultiInstance also requires it to be set.
	 */
	private CloudConfig cloudConfig;
	/**
	 * Has a non-null default like webConf, and setObjectStoreConfig replaces it as a whole.
	 */
	private ObjectStoreConfig objectStoreConfig = new ObjectStoreConfig();
	/**
	 * Left null by default, as are jettyWorkerMaxQueued, jettySoTimeout,
	 * jettyLowResourceSoTimeout, jettyAcceptors and jettySelectors. Here null means no value was
	 * configured, and the getters pass it through unchanged.
	 */
	private Integer dbPoolThreads;
	/**
	 * Worker pool defaults are 8 minimum threads, 200 maximum threads and an idle time of 60000.
	 * The setters store each value on its own, so nothing keeps the minimum at or below the
	 * maximum.
	 */
	private Integer jettyWorkerMinThreads = 8;
	private Integer jettyWorkerMaxThreads = 200;
	private Integer jettyWorkerMaxIdleTime = 60000;
	private Integer jettyWorkerMaxQueued;
	private Integer jettySoTimeout;
	private Integer jettyLowResourceSoTimeout;
	private Integer jettyAcceptors;
	private Integer jettySelectors;
	/** seconds */
	private Integer jdbcConnectTimeout = 10;
	/** seconds */
	private Integer jdbcLoginTimeout = 10;
	/** seconds */
	private Integer jdbcPoolTimeout = 30;
	/**
	 * The pool size defaults to 20. The primitive boolean that follows starts false and cannot be
	 * null.
	 */
	private Integer jdbcPoolMaxSize = 20;
	private boolean jdbcErrorOnDepletedPool = false;
	/**
	 * Defaults to 1024 and, being a primitive int, is never null; the setter accepts any int.
	 */
	private int restoreFreeSpaceReserveMb = 1024;
	/** JDK ObjectInputFilter pattern; empty installs no filter */
	private String serializationFilterPattern = "";
	private String dbStatsHost;
	/**
	 * Defaults to the same port number as dbPort, whether or not dbStatsHost is set.
	 * isDbStatsConfigured looks at neither the port nor the password.
	 */
	private Integer dbStatsPort = DEFAULT_DB_PORT;
	private String dbStatsUser;
	private String dbStatsPassword;
	private String flexiLicensesApiUrl;
	private String flexiRegistrationsApiUrl;
	private String flexiIntercomApiUrl;
	private String jmhzViewerUrl;
	private String cronicleUrl;
	private String cronicleApiKey;
	private boolean cronicleUseConfiguredInTestMode = false;
	private String aiServerUrl;
	private String aiServerServiceToken;
	private String eInvoicingGatewayUrl;
	private String instanceCountry;
	private String integrationAuthTokenPart;
    
    public void setInternal(Boolean internal) {
        this.internal = internal;
    }

    public String getDbUser() {
        return this.dbUser;
    }

    public void setDbUser(String dbUser) {
        this.dbUser = dbUser;
    }
    
    public String getDbPassword() {
        return this.dbPassword;
    }
    
    public void setDbPassword(String dbPassword) {
        this.dbPassword = dbPassword;
    }
    
    public void setDbPort(Integer dbPort) {
		this.dbPort = dbPort;
	}

	public void setDbHost(String dbHost) {
		this.dbHost = dbHost;
	}

	public Integer getDbPort() {
		return this.dbPort;
	}

	public String getDbHost() {
		return this.dbHost;
	}

	public Boolean getDaemonize() {
		return this.daemonize;
	}

	public void setDaemonize(Boolean daemonize) {
		this.daemonize = daemonize;
	}

	public Boolean getInternal() {
		return this.internal;
	}

	public Integer getDefaultPort() {
		return this.defaultPort;
	}

	public void setDefaultPort(Integer defaultPort) {
		this.defaultPort = defaultPort;
	} 	

	/**
	 * Uses the is prefix but returns a Boolean, so it returns null after setDocker(null).
	 */
	public Boolean isDocker() {
		return this.docker;
	}

	public void setDocker(Boolean docker) {
		this.docker = docker;
	}

	public String getDbLocale() {
		return this.dbLocale;
	}

	public void setDbLocale(String dbLocale) {
		this.dbLocale = dbLocale;
	}

	public String getAuthClass() {
		return this.authClass;
	}

	public void setAuthClass(String authClass) {
		this.authClass = authClass;
	}

	/**
	 * @return name of the {@link cz.talretro.service.AuthnType}, null for the default
	 */
	public String getAuthnType() {
		return this.authnType;
	}

	public void setAuthnType(String authnType) {
		this.authnType = authnType;
	}

	public String getDeveloperDirectory() {
		return this.developerDirectory;
	}

	public void setDeveloperDirectory(String developerDirectory) {
		this.developerDirectory = developerDirectory;
	}

	public Boolean getStartKernel() {
		return this.startKernel;
	}

	public void setStartKernel(Boolean startKernel) {
		this.startKernel = startKernel;
	}

	public Boolean getAutoUpgrade() {
		return this.autoUpgrade;
	}

	public void setAutoUpgrade(Boolean autoUpgrade) {
		this.autoUpgrade = autoUpgrade;
	}

	public Boolean getEnableHooks() {
		return this.enableHooks;
	}

	public void setEnableHooks(Boolean enableHooks) {
		this.enableHooks = enableHooks;
	}

	public boolean isHooksProcessor() {
		return this.hooksProcessor;
	}

	public void setHooksProcessor(boolean hooksProcessor) {
		this.hooksProcessor = hooksProcessor;
	}

	public boolean isSendErrors() {
		return this.sendErrors;
	}

	public void setSendErrors(boolean sendErrors) {
		this.sendErrors = sendErrors;
	}

	/**
	 * @return hosts of the cluster (brothers); the list is live, the parser adds to it
	 */
	public List<HostAndPort> getClusterHosts() {
		return this.clusterHosts;
	}

	public int getPrecreateCount() {
		return this.precreateCount;
	}

	public void setPrecreateCount(int precreateCount) {
		this.precreateCount = precreateCount;
	}

	/**
	 * @return SMTP of the server, null when not configured (sending mails disabled)
	 */
	public SmtpConf getSmtpConf() {
		return this.smtpConf;
	}

	public void setSmtpConf(SmtpConf smtpConf) {
		this.smtpConf = smtpConf;
	}

	public WebConf getWebConf() {
		return this.webConf;
	}

	public void setWebConf(WebConf webConf) {
		this.webConf = webConf;
	}

	public ForceHttps getForceHttps() {
		return this.forceHttps;
	}

	public void setForceHttps(ForceHttps forceHttps) {
		this.forceHttps = forceHttps;
	}

	/**
	 * @return server-level login from server-auth.xml, null when there is none
	 */
	public ServerAuthConf getServerAuthConf() {
		return this.serverAuthConf;
	}

	public void setServerAuthConf(ServerAuthConf serverAuthConf) {
		this.serverAuthConf = serverAuthConf;
	}

	public CloudConfig getCloudConfig() {
		return this.cloudConfig;
	}

	public void setCloudConfig(CloudConfig cloudConfig) {
		this.cloudConfig = cloudConfig;
	}

	/**
	 * @return true when the server runs in cloud mode (central store in CouchDB)
	 */
	public boolean isCloudConfig() {
		// Shares the stem of getCloudConfig but answers only whether a CloudConfig is present,
		// without returning it.
		return this.cloudConfig != null;
	}

	/**
	 * @return true for a cloud serving many instances
	 */
	public boolean isMultiInstance() {
		// The null check comes first and short-circuits, so with no cloudConfig the result is
		// false and CloudConfig is never called. With one set, the result is whatever its
		// isMultiInstance reports.
		return this.cloudConfig != null && this.cloudConfig.isMultiInstance();
	}

	public ObjectStoreConfig getObjectStoreConfig() {
		return this.objectStoreConfig;
	}

	public void setObjectStoreConfig(ObjectStoreConfig objectStoreConfig) {
		this.objectStoreConfig = objectStoreConfig;
	}

	public Integer getDbPoolThreads() {
		return this.dbPoolThreads;
	}

	public void setDbPoolThreads(Integer dbPoolThreads) {
		this.dbPoolThreads = dbPoolThreads;
	}

	public Integer getJettyWorkerMinThreads() {
		return this.jettyWorkerMinThreads;
	}

	public void setJettyWorkerMinThreads(Integer jettyWorkerMinThreads) {
		this.jettyWorkerMinThreads = jettyWorkerMinThreads;
	}

	public Integer getJettyWorkerMaxThreads() {
		return this.jettyWorkerMaxThreads;
	}

	public void setJettyWorkerMaxThreads(Integer jettyWorkerMaxThreads) {
		this.jettyWorkerMaxThreads = jettyWorkerMaxThreads;
	}

	public Integer getJettyWorkerMaxIdleTime() {
		return this.jettyWorkerMaxIdleTime;
	}

	public void setJettyWorkerMaxIdleTime(Integer jettyWorkerMaxIdleTime) {
		this.jettyWorkerMaxIdleTime = jettyWorkerMaxIdleTime;
	}

	public Integer getJettyWorkerMaxQueued() {
		return this.jettyWorkerMaxQueued;
	}

	public void setJettyWorkerMaxQueued(Integer jettyWorkerMaxQueued) {
		this.jettyWorkerMaxQueued = jettyWorkerMaxQueued;
	}

	public Integer getJettySoTimeout() {
		return this.jettySoTimeout;
	}

	public void setJettySoTimeout(Integer jettySoTimeout) {
		this.jettySoTimeout = jettySoTimeout;
	}

	public Integer getJettyLowResourceSoTimeout() {
		return this.jettyLowResourceSoTimeout;
	}

	public void setJettyLowResourceSoTimeout(Integer jettyLowResourceSoTimeout) {
		this.jettyLowResourceSoTimeout = jettyLowResourceSoTimeout;
	}

	public Integer getJettyAcceptors() {
		return this.jettyAcceptors;
	}

	public void setJettyAcceptors(Integer jettyAcceptors) {
		this.jettyAcceptors = jettyAcceptors;
	}

	public Integer getJettySelectors() {
		return this.jettySelectors;
	}

	public void setJettySelectors(Integer jettySelectors) {
		this.jettySelectors = jettySelectors;
	}

	public Integer getJdbcConnectTimeout() {
		return this.jdbcConnectTimeout;
	}

	public void setJdbcConnectTimeout(Integer jdbcConnectTimeout) {
		this.jdbcConnectTimeout = jdbcConnectTimeout;
	}

	public Integer getJdbcLoginTimeout() {
		return this.jdbcLoginTimeout;
	}

	public void setJdbcLoginTimeout(Integer jdbcLoginTimeout) {
		this.jdbcLoginTimeout = jdbcLoginTimeout;
	}

	public Integer getJdbcPoolTimeout() {
		return this.jdbcPoolTimeout;
	}

	public void setJdbcPoolTimeout(Integer jdbcPoolTimeout) {
		this.jdbcPoolTimeout = jdbcPoolTimeout;
	}

	public Integer getJdbcPoolMaxSize() {
		return this.jdbcPoolMaxSize;
	}

	public void setJdbcPoolMaxSize(Integer jdbcPoolMaxSize) {
		this.jdbcPoolMaxSize = jdbcPoolMaxSize;
	}

	public boolean isJdbcErrorOnDepletedPool() {
		return this.jdbcErrorOnDepletedPool;
	}

	public void setJdbcErrorOnDepletedPool(boolean jdbcErrorOnDepletedPool) {
		this.jdbcErrorOnDepletedPool = jdbcErrorOnDepletedPool;
	}

	public int getRestoreFreeSpaceReserveMb() {
		return this.restoreFreeSpaceReserveMb;
	}

	public void setRestoreFreeSpaceReserveMb(int restoreFreeSpaceReserveMb) {
		this.restoreFreeSpaceReserveMb = restoreFreeSpaceReserveMb;
	}

	public String getSerialFilterPattern() {
		return this.serializationFilterPattern;
	}

	public void setSerializationFilterPattern(String serializationFilterPattern) {
		this.serializationFilterPattern = serializationFilterPattern;
	}

	public String getDbStatsHost() {
		return this.dbStatsHost;
	}

	public void setDbStatsHost(String dbStatsHost) {
		this.dbStatsHost = dbStatsHost;
	}

	public Integer getDbStatsPort() {
		return this.dbStatsPort;
	}

	public void setDbStatsPort(Integer dbStatsPort) {
		this.dbStatsPort = dbStatsPort;
	}

	public String getDbStatsUser() {
		return this.dbStatsUser;
	}

	public void setDbStatsUser(String dbStatsUser) {
		this.dbStatsUser = dbStatsUser;
	}

	public String getDbStatsPassword() {
		return this.dbStatsPassword;
	}

	public void setDbStatsPassword(String dbStatsPassword) {
		this.dbStatsPassword = dbStatsPassword;
	}

	/**
	 * @return true when the statistics database (dbStats.*) is configured
	 */
	public boolean isDbStatsConfigured() {
		// A host that is null, empty or only whitespace, for example "  ", gives false. Any
		// non-blank host with a non-null user gives true, even when the user is an empty string or
		// the password is unset.
		return this.dbStatsHost != null && !this.dbStatsHost.trim().isEmpty() && this.dbStatsUser != null;
	}

	public String getFlexiLicensesApiUrl() {
		return this.flexiLicensesApiUrl;
	}

	public void setFlexiLicensesApiUrl(String flexiLicensesApiUrl) {
		this.flexiLicensesApiUrl = flexiLicensesApiUrl;
	}

	public String getFlexiRegistrationsApiUrl() {
		return this.flexiRegistrationsApiUrl;
	}

	public void setFlexiRegistrationsApiUrl(String flexiRegistrationsApiUrl) {
		this.flexiRegistrationsApiUrl = flexiRegistrationsApiUrl;
	}

	public String getFlexiIntercomApiUrl() {
		return this.flexiIntercomApiUrl;
	}

	public void setFlexiIntercomApiUrl(String flexiIntercomApiUrl) {
		this.flexiIntercomApiUrl = flexiIntercomApiUrl;
	}

	public String getJmhzViewerUrl() {
		return this.jmhzViewerUrl;
	}

	public void setJmhzViewerUrl(String jmhzViewerUrl) {
		this.jmhzViewerUrl = jmhzViewerUrl;
	}

	public String getCronicleUrl() {
		return this.cronicleUrl;
	}

	public void setCronicleUrl(String cronicleUrl) {
		this.cronicleUrl = cronicleUrl;
	}

	public String getCronicleApiKey() {
		return this.cronicleApiKey;
	}

	public void setCronicleApiKey(String cronicleApiKey) {
		this.cronicleApiKey = cronicleApiKey;
	}

	public boolean isCronicleUseConfiguredInTestMode() {
		return this.cronicleUseConfiguredInTestMode;
	}

	public void setCronicleUseConfiguredInTestMode(boolean cronicleUseConfiguredInTestMode) {
		this.cronicleUseConfiguredInTestMode = cronicleUseConfiguredInTestMode;
	}

	public String getAiServerUrl() {
		return this.aiServerUrl;
	}

	public void setAiServerUrl(String aiServerUrl) {
		this.aiServerUrl = aiServerUrl;
	}

	public String getAiServerServiceToken() {
		return this.aiServerServiceToken;
	}

	public void setAiServerServiceToken(String aiServerServiceToken) {
		this.aiServerServiceToken = aiServerServiceToken;
	}

	public String getEInvoicingGatewayUrl() {
		return this.eInvoicingGatewayUrl;
	}

	public void setEInvoicingGatewayUrl(String eInvoicingGatewayUrl) {
		this.eInvoicingGatewayUrl = eInvoicingGatewayUrl;
	}

	public String getInstanceCountry() {
		return this.instanceCountry;
	}

	public void setInstanceCountry(String instanceCountry) {
		this.instanceCountry = instanceCountry;
	}

	public String getIntegrationAuthTokenPart() {
		return this.integrationAuthTokenPart;
	}

	public void setIntegrationAuthTokenPart(String integrationAuthTokenPart) {
		this.integrationAuthTokenPart = integrationAuthTokenPart;
	}
}
