/*
 * Represents an authenticated caller as a serializable Principal whose name is the user's
 * username, and carries the user's info, an optional password, an auth session id, a server-auth
 * flag and a client type. The inner Permissions class turns the user's flags and the server's
 * registered components into access checks. createServerAuthenticator copies the same identity
 * into a ServerAuthenticator.
 */
package cz.talretro.net.server.services;

import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.connector.ServerAuthenticator;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryService;
import cz.talretro.net.server.cloud.Cloud;
import cz.talretro.net.server.cloud.CouchDbReplicationMonitor;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.util.FlexiContainer;
import cz.talretro.vo.UserInfo;

import java.io.Serializable;
import java.security.Principal;

import org.apache.commons.lang3.StringUtils;

public class TalreTroPrincipal implements Principal, Serializable {

	private static final long serialVersionUID = 1L;

	private final UserInfo userInfo;

	private final String password;
	private final AuthSessionId authSessionId;
	private final boolean serverAuth;

	private final ClientType clientType;

	public TalreTroPrincipal(UserInfo userInfo, String password, AuthSessionId authSessionId, boolean serverAuth) {
		// Delegates with a null client type, so getClientType returns null and toString prints it
		// as null.
		this(userInfo, password, authSessionId, serverAuth, null);
	}
	public TalreTroPrincipal(UserInfo userInfo, AuthSessionInfo asi) {
		// The password is left null, and the session's instance-admin flag becomes serverAuth, so
		// isInstanceAdmin reports the same value.
		this(userInfo, null /* password */, asi.getAuthSessionId(), asi.isInstanceAdmin(), asi.getClientType());
	}

	public TalreTroPrincipal(UserInfo userInfo, String password, AuthSessionId authSessionId, boolean serverAuth, ClientType clientType) {
		this.userInfo = userInfo;
		this.authSessionId = authSessionId;
		this.password = password;
		this.serverAuth = serverAuth;
		this.clientType = clientType;
	}

	/**
	 * Dereferences userInfo directly, so a null userInfo throws NullPointerException here, unlike
	 * in isServerAuthWithoutUsername.
	 */
	public Integer getIdUzivatele() {
		return userInfo.getId();
	}

	public AuthSessionId getAuthSessionId() {
		return authSessionId;
	}

	public UserInfo getUserInfo() {
		return userInfo;
	}

	@Override
	public String getName() {
		return userInfo.getUsername();
	}

	public String getPassword() {
    	return password;
    }

	public boolean isServerAuth() {
    	return serverAuth;
    }

	/**
	 * No separate field exists; instance admin and server auth are the same flag.
	 */
	public boolean isInstanceAdmin() {
		return isServerAuth();
	}

	@SuppressWarnings("nls")
	public class Permissions {
		public boolean isSystemAdmin() {
    		if (isInstanceAdmin())
	    		return true;

    		// A user with both license-management and manage-all flags counts as system admin only
    		// outside the cloud; in the cloud only instance admins pass.
    		if (getUserInfo().isLicenseMgmt() && getUserInfo().isManageAll() && !Cloud.isCloud())
    			return true;

			return false;
		}
		public boolean isAdmin() {
    		if (isInstanceAdmin())
	    		return true;

    		// The same flag pair grants admin regardless of Cloud.isCloud, so a cloud user can be
    		// admin without being system admin.
    		if (getUserInfo().isLicenseMgmt() && getUserInfo().isManageAll())
    			return true;

			return false;
		}

		public boolean canAccessConnPool() {
			return isSystemAdmin();
		}
		public boolean canManageConnPool() {
			return isSystemAdmin();
		}
		public boolean canAccessThreadPool() {
			// Also requires the monitor to be registered as a main component, so system admins see
			// nothing where it is not running.
			return isSystemAdmin() && FlexiContainer.existsMainComponent(ServerThreadPoolMonitor.class);
		}
		public boolean canAccessReplicationStatus() {
			return isSystemAdmin() && FlexiContainer.existsMainComponent(CouchDbReplicationMonitor.class);
		}
		public boolean canManageAuthSettings() {
			return isAdmin();
		}
		public boolean canAccessClusterStatus() {
			// Checks run from cheapest to costliest, and every one must pass: system admin, the
			// replication monitor present, the discovery service present, then either clustering
			// flag enabled.
			if (!isSystemAdmin() || !FlexiContainer.existsMainComponent(CouchDbReplicationMonitor.class))
				return false;
			BrotherDiscoveryService bds = (BrotherDiscoveryService) FlexiContainer.getMainComponentIfExists(BrotherDiscoveryService.class);
			if (bds == null)
				return false;
			if (!bds.getIsClusteringEnabled() && !bds.getIsCloudClusteringEnabled())
				return false;
			return true;
		}
	}

	/**
	 * Builds a new Permissions on every call; nothing is cached.
	 */
	public Permissions getPermissions() {		return new Permissions();	}

	public ClientType getClientType() {
    	return clientType;
    }

	public ServerAuthenticator createServerAuthenticator() {
		// Password and clientType are not copied into the authenticator.
		final ServerAuthenticator authenticator = new ServerAuthenticator();
		authenticator.setUser(userInfo.getUsername());
		authenticator.setUserInfo(userInfo);
		authenticator.setAuthSessionId(authSessionId);
		authenticator.setServerAuth(serverAuth);

	    return authenticator;
    }

	public boolean isServerAuthWithoutUsername() {
		// True only for server auth with no user info or a username that is null, empty or
		// whitespace.
		return isServerAuth() && (userInfo == null || StringUtils.isBlank(userInfo.getUsername()));
	}

	@SuppressWarnings("nls")
	@Override public String toString() { return String.format("%s: %s (%s)", userInfo, authSessionId, clientType); }
}
