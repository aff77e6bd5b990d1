package cz.talretro.net.server;

public class ServerConfiguration {
    protected static final Integer DEFAULT_PORT = 5434;
    protected static final Integer DEFAULT_DB_PORT = 5435;
    protected static final String DEFAULT_DB_HOST = "127.0.0.1";
    
    private String dbUser = "dba";
    private String dbPassword = "<db-password>";
    private Integer dbPort = DEFAULT_DB_PORT;
    private String dbHost = DEFAULT_DB_HOST;
    private Boolean daemonize = false;
    private Boolean internal = false;
    private Integer defaultPort = DEFAULT_PORT;
    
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
}
