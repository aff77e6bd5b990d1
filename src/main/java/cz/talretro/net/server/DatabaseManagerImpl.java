/*
 * Implements DatabaseManager by holding the server's database collaborators and passing most
 * queries (users, groups, server lists, certificates, database info) straight to
 * CentralServerDatabase. It also caches three server settings (the listen-public flag, the port
 * and the supportMzdy flag). The first getter call reads each one from the central database's
 * settings, and each setter writes it back. A loaded flag per setting keeps that read to once, and
 * this object's monitor guards the values. init, run after construction, registers this instance
 * with DatabaseManagerFactory before calling createAndUpdateCentralDatabase. Authentication
 * information combines global variables with each user's OTP data.
 */
package cz.talretro.net.server;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.auth.totp.OTPInfo;
import cz.talretro.net.connector.AuthInformation;
import cz.talretro.net.connector.ServerVariables;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.database.CentralServerDatabase;
import cz.talretro.net.server.database.CompanyDatabase;
import cz.talretro.net.server.database.DbConnConfig;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.util.DirectoryDetection;
import cz.talretro.vo.DatabaseInfo;
import cz.talretro.vo.GroupInfo;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.util.List;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DatabaseManagerImpl implements DatabaseManager {
	private static final Logger LOG = LoggerFactory.getLogger(DatabaseManagerImpl.class);
	public static final String CEN_SERVER_CON_ALIAS = "$$centralServerCon$$";
	public static final String CEN_SERVER_ALIAS = "$$centralServer$$";
	private final ServerConfiguration serverConfiguration;	
	private final DbConnConfig dbConnConfig;
	private final ServerDbConnManager serverConnManager;
	private final CentralServerDatabase centralServerDatabase;
	private final Authentication authentication;
	private final  VariableProvider variables;
	private final CompanyDatabase companyDatabase;
	/**
	 * Each loaded flag says the paired value has already been read from the settings or set
	 * through a setter, so the getter must not read the settings again and overwrite it.
	 */
	private boolean listenPublicLoaded = false;
	private boolean listenPublic = false;
	private boolean portLoaded = false;
	/**
	 * Starts as the configuration's default port and keeps it when no valid port setting is
	 * stored.
	 */
	private int port;
	private boolean supportMzdyLoaded = false;
	private boolean supportMzdy = false;
    
	public DatabaseManagerImpl(ServerConfiguration serverConfiguration, DbConnConfig dbConnConfig, ServerDbConnManager serverConnManager, CentralServerDatabase centralServerDatabase, Authentication authentication, CompanyDatabase companyDatabase ) {
		LOG.trace("DatabaseManagerImpl(serverConfiguration, dbConnConfig, serverConnManager, centralServerDatabase, authentication, companyDatabase)");
		this.serverConfiguration = serverConfiguration;
		this.dbConnConfig = dbConnConfig;
		this.serverConnManager = serverConnManager;
		this.centralServerDatabase = centralServerDatabase;
		this.authentication = authentication;
		this.companyDatabase = companyDatabase;
		// Built over the central database, so global settings such as the OTP requirement, the
		// authentication type and the JDBC permission are read through it.
		variables = new VariableProviderImpl(centralServerDatabase);
		port = serverConfiguration.getDefaultPort();
	}
	
	@PostConstruct
	public void init() throws Exception {
		// The factory's instance is set before the central database call, so any lookup through
		// the factory made during that call already finds this manager; an exception from either
		// step propagates out of init.
		DatabaseManagerFactory.setInstance(this);
		centralServerDatabase.createAndUpdateCentralDatabase();
	}
	
    /* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getServerConfiguration()
	 */
    @Override
	public ServerConfiguration getServerConfiguration() {
    	return serverConfiguration;
    }
    
	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getDbConnConfig()
	 */
	@Override
	public DbConnConfig getDbConnConfig() {
		return dbConnConfig;
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getCentralServerDatabase()
	 */
	@Override
	public CentralServerDatabase getCentralServerDatabase() {
		return centralServerDatabase;
	}
	
	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getServerConnManager()
	 */
	@Override
	public ServerDbConnManager getServerConnManager() {
		return serverConnManager;
	}
	
	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getAuthentication()
	 */
	@Override
	public Authentication getAuthentication() {
		return authentication;
	}
	
	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getCompanyDatabase()
	 */
	@Override
	public CompanyDatabase getCompanyDatabase() {
		return companyDatabase;
	}
	
	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getCertificate(boolean)
	 */
	@Override
	public byte[] getCertificate(boolean global) {
		return centralServerDatabase.getCertificate(global);
	}
	
	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getAllowCrossDomain()
	 */
	@Override
	public boolean getAllowCrossDomain() {
		// Cross-domain access is always reported as disallowed; no setting is consulted.
		return false;
	}
	
	/**
	 * supportMzdyLoaded is left unchanged here, so a later getSupportJDBC still reads the stored
	 * setting once before using the flag.
	 */
	public synchronized void setSupportMzdy(boolean value) {
		supportMzdy = value;
		centralServerDatabase.putDbSetting(ServerVariables.SUPPORT_MZDY, String.valueOf(value));
	}
	
	@Override
	public synchronized AuthInformation getGlobalAuthInformation() {
		final AuthInformation ai = new AuthInformation();
		ai.useOTP = false;
		ai.usePassword = true;
		ai.useSSO = getVariables().getAuthnType().isSsoAuthn();
		if (getVariables().getOTPRequire()) {
			ai.useOTP = true;
		}
		return ai;
	}
	
	@Override
	public AuthInformation getAuthInformation(String username) {
		final AuthInformation ai = getGlobalAuthInformation();
		if (username == null) {
			return ai;
		}
		UserInfo userInfo = getCentralServerDatabase().findUser(username);
		if (userInfo == null) {
			return null;
		}
		final OTPInfo otp = getCentralServerDatabase().fetchOTPInfo(userInfo.getUsername());
		if (!getVariables().getOTPRequire()) {
			ai.useOTP = otp != null && otp.secret != null && !otp.secret.isEmpty();
		}
		return ai;
	}
	
	@Override
	public boolean getSupportJDBC() {
		if (getVariables().getAllowJDBC()) {
			return true;
		}
		// Je-li v cloudu, mysli se tim napevno false
		if (!Cloud.isCloud()) {
			// Shares this object's monitor with the synchronized setters, so the lazy read cannot
			// interleave with setSupportMzdy.
			synchronized (this) {
				if (!supportMzdyLoaded) {
					final String s = centralServerDatabase.readDbSetting(ServerVariables.SUPPORT_MZDY);
					if (s != null) {
						supportMzdy = Boolean.valueOf(s);
					}
					supportMzdyLoaded = true;
				}
				return supportMzdy;
			}
		}
		return false;
	}

	public synchronized void setListenPublic(boolean value) {
		// Marking the value loaded first stops getListenPublic from replacing it with a fresh read
		// of the settings.
		listenPublicLoaded = true;
		listenPublic = value;
		centralServerDatabase.putDbSetting(ServerVariables.LISTEN_PUBLIC, String.valueOf(value));
	}
	
	public synchronized void setPort(int value) {
		portLoaded = true;
		port = value;
		centralServerDatabase.putDbSetting(ServerVariables.PORT, String.valueOf(value));
	}
	
	/**
	 * Listening publicly defaults to true only for a SERVER install type.
	 */
	private boolean getDefaultListenPublic() {
		final DirectoryDetection.InstallType type = DirectoryDetection.getInstallType();
		return DirectoryDetection.InstallType.SERVER.equals(type);
	}
	
	@Override
	public synchronized boolean getListenPublic() {
		if (!listenPublicLoaded) {
			final String s = centralServerDatabase.readDbSetting(ServerVariables.LISTEN_PUBLIC);
			if (s != null) {
				try {
					listenPublic = Boolean.valueOf(s);
				} catch (NumberFormatException e) {
					listenPublic = getDefaultListenPublic();
				}
			} else {
				listenPublic = getDefaultListenPublic();
			}
			listenPublicLoaded = true;
		}
		return listenPublic;
	}
	
	@Override
	public synchronized int getPort() {
		if (!portLoaded) {
			final String s = centralServerDatabase.readDbSetting(ServerVariables.PORT);
			if (s != null) {
				try {
					port = Integer.parseInt(s);
				} catch (NumberFormatException e) {
					// Pokud to je spatne napsane, zustane vychozi port serveru
				}
			}
			portLoaded = true;
		}
		
		return port;
	}
	
	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#setCertificate(boolean, byte[])
	 */
	@Override
	public void setCertificate(boolean global, byte[] cert) {
		centralServerDatabase.setCertificate(global, cert);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getDatabaseInfo(cz.talretro.net.server.services.TalreTroPrincipal, java.lang.String, boolean)
	 */
	@Override
	public DatabaseInfo getDatabaseInfo(TalreTroPrincipal user, String companyId, boolean limitToUser) {
		// Shows the company by default.
		return getDatabaseInfo(user, companyId, limitToUser, true);
	}
	
	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getDatabaseInfo(cz.talretro.net.server.services.TalreTroPrincipal, java.lang.String, boolean, boolean)
	 */
	@Override
	public DatabaseInfo getDatabaseInfo(TalreTroPrincipal user, String companyId, boolean limitToUser, boolean showCompany) {
		return centralServerDatabase.getDatabaseInfo(user, companyId, limitToUser, showCompany);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#listServersWithAutoStart(cz.talretro.net.server.services.TalreTroPrincipal)
	 */
	@Override
	public List<DatabaseInfo> listServersWithAutoStart(TalreTroPrincipal user) {
		return listServersInternal(user, true, false);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#listServers(cz.talretro.net.server.services.TalreTroPrincipal)
	 */
	@Override
	public List<DatabaseInfo> listServers(TalreTroPrincipal user) {
		return listServersInternal(user, false, true);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#listServersAll(cz.talretro.net.server.services.TalreTroPrincipal)
	 */
	@Override
	public List<DatabaseInfo> listServersAll(TalreTroPrincipal user) {
		return listServersInternal(user, false, false);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#findUser(cz.talretro.net.server.services.TalreTroPrincipal, java.lang.String)
	 */
	@Override
	public UserInfo findUser(TalreTroPrincipal user, String userId) {
		// Passes the principal's UserInfo, not the principal itself, to the lookup.
		return centralServerDatabase.findUser(user.getUserInfo(), userId);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#listUsers(cz.talretro.net.server.services.TalreTroPrincipal)
	 */
	@Override
	public List<UserInfo> listUsers(TalreTroPrincipal user) {
		return centralServerDatabase.listUsers(user);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#listDeletedUsers(cz.talretro.net.server.services.TalreTroPrincipal)
	 */
	@Override
	public List<UserInfo> listDeletedUsers(TalreTroPrincipal user) {
		return centralServerDatabase.listDeletedUsers(user);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#listSystemUsers(cz.talretro.net.server.services.TalreTroPrincipal)
	 */
	@Override
	public List<UserInfo> listSystemUsers(TalreTroPrincipal user) {
		return centralServerDatabase.listSystemUsers(user);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#listGroups(cz.talretro.net.server.services.TalreTroPrincipal)
	 */
	@Override
	public List<GroupInfo> listGroups(TalreTroPrincipal user) {
		return centralServerDatabase.listGroups(user);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#findGroup(cz.talretro.vo.OpaqueId, cz.talretro.vo.UserInfo)
	 */
	@Override
	public GroupInfo findGroup(OpaqueId groupId, UserInfo userInfo) {
		return centralServerDatabase.findGroup(groupId, userInfo);
	}
	
	@Override
	public GroupInfo findGroup(OpaqueId groupId, TalreTroPrincipal user) {
		return centralServerDatabase.findGroup(groupId, user);
	}
	
	/**
	 * The three public listing methods differ only in these flags: auto-start passes true/false,
	 * listServers passes false/true, and listServersAll passes false/false. What each flag filters
	 * is decided by CentralServerDatabase.
	 */
	private List<DatabaseInfo> listServersInternal(TalreTroPrincipal user, boolean autostart, boolean show) {
		return centralServerDatabase.listServersInternal(user, autostart, show);
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getDefaultIdCsSkupina()
	 */
	@Override
	public OpaqueId getDefaultIdCsSkupina() {
		return centralServerDatabase.getDefaultGroup();
	}

	/* (non-Javadoc)
	 * @see cz.talretro.net.server.DatabaseManager#getVariables()
	 */
	@Override
	public VariableProvider getVariables() {
		return variables;
	}
	
	
}
