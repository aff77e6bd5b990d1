package cz.talretro.net.server.tcp;

import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.util.Collection;
import java.util.EnumSet;
import java.util.Set;

/**
 * Registry of open client (auth) sessions of this node, taking part in the cluster-wide sync.
 */
public interface AuthSessionRegistry {

	/** Instance of the public demo, where every visitor shares the demo user. */
	String DEMO_INSTANCE = "demo";

	/** Username shared by the visitors of the demo instance. */
	String DEMO_USERNAME = "talretro";

	/**
	 * A demo session is one of the shared demo user on the demo instance: it is never limited
	 * by named-user licensing and never takes over other sessions.
	 */
	static boolean isDemoSession(InstanceNameProvider instanceNameProvider, String username) {
		return instanceNameProvider != null && DEMO_INSTANCE.equals(instanceNameProvider.getCurrent())
		        && DEMO_USERNAME.equals(username);
	}

	AuthSessionInfo isSessionValid(String instanceId, AuthSessionId authSessionId, boolean askRemotely);

	AuthSessionInfo validate(AuthSessionId authSessionId);

	void register(AuthSessionInfo asi);

	void disposeSession(String instanceId, AuthSessionId authSessionId);

	void markLoggedOut(String instanceId, AuthSessionId authSessionId);

	void markNotLoggedOut(AuthSessionId authSessionId);

	AuthSessionInfo keepAlive(String instanceId, AuthSessionId authSessionId);

	AuthSessionInfo keepAlive(TalreTroPrincipal user);

	Collection<AuthSessionInfo> getSessionList(String instanceId, boolean askRemotely);

	Collection<AuthSessionInfo> getSessionList(String instanceId, boolean askRemotely, boolean cloudAdmin);

	AuthSessionInfo getSession(AuthSessionId authSessionId);

	AuthSessionInfo getSessionByShortId(String shortId);

	AuthSessionInfo getSessionByShortId(String instanceId, String shortId, boolean askRemotely);

	Set<AuthSessionInfo> getSessionsByUsername(String instanceId, String username, EnumSet<ClientType> clientTypes);

	void addSession(AuthSessionInfo sessionInfo);

	boolean removeSession(AuthSessionInfo sessionInfo);

	boolean syncSession(AuthSessionInfo sessionInfo);

	Collection<AuthSessionInfo> getAllSessions();

	boolean isAlreadyAuthenticated(ClientType clientType, Authenticator authenticator, boolean ignoreNotAlive);

	boolean isAlreadyAuthenticatedNamedUser(ClientType clientType, UserInfo userInfo);

	Set<AuthSessionInfo> getSessionsForUser(boolean askRemotely, String instanceId, String username,
	        ClientType clientType, boolean ignoreInactive);

	void takeOverOtherSessionsIfNamedUsers(AuthSessionId authSessionId, OpaqueId licenseGroupId)
	        throws VerificatorException;

	int markOtherSessionsObsoleteLocaly(AuthSessionInfo sessionInfo);

	int markOtherSessionsLoggedOutLocaly(AuthSessionInfo sessionInfo);

	void broadcastSessions();

	void incrementUsage(AuthSessionInfo info);

	void decrementUsage(AuthSessionInfo info);

}
