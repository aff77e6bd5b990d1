/*
 * Keeps an in-memory map of open authentication sessions for this server, scoped by instance id,
 * and coordinates it with other cluster nodes. Lookups check the local map first and may fall back
 * to the brother-discovery proxy; a session found remotely by a single-id lookup is cached
 * locally. Changes to usage counts and logged-out flags are made while holding the session
 * object's lock, then forwarded through the synchronizer. A daemon timer removes sessions with
 * stale keep-alives until stop cancels it. Named-user license checks find a user's other sessions
 * through chainable matchers, then mark them logged out or obsolete.
 */
package cz.talretro.net.server.tcp;

import cz.talretro.api.CloudConfig;
import cz.talretro.api.RemoteLogoutMode;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.ClientType;
import cz.talretro.net.server.DatabaseManager;
import cz.talretro.net.server.brotherdiscovery.BrotherDiscoveryService;
import cz.talretro.net.server.cloud.AuthSessionSynchronizer;
import cz.talretro.net.server.cloud.InstanceNameProvider;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.service.CsLicenseHelper;
import cz.talretro.service.WSServerRTException;
import cz.talretro.verificator.VerificatorException;
import cz.talretro.vo.OpaqueId;
import cz.talretro.vo.UserInfo;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-local registry for keeping all open client sessions. Also takes part
 * in cluster-registry sync.
 */
public class AuthSessionRegistryImpl implements AuthSessionRegistry {
	private static final Logger LOG = LoggerFactory.getLogger(AuthSessionRegistryImpl.class);

	private final BrotherDiscoveryService brotherDiscoveryService;
	/**
	 * Called without null checks throughout, so it must not be null; AuthSessionSynchronizer.NULL
	 * is only compared against for the startup log.
	 */
	private final AuthSessionSynchronizer sessionSynchronizer;
	private final InstanceNameProvider instanceNameProvider;
	/**
	 * When true, register pushes each new session to the synchronizer immediately instead of
	 * leaving it to broadcastSessions or later syncs.
	 */
	private final boolean proactiveSyncMode;
	private final DatabaseManager databaseManager;

	/**
	 * Map in form of: session_id -> session_info
	 */
	final ConcurrentMap<AuthSessionId, AuthSessionInfo> sessions = new ConcurrentHashMap<AuthSessionId, AuthSessionInfo>();
	/**
	 * Daemon thread, so a pending cleanup never keeps the JVM alive on its own.
	 */
	private final java.util.Timer timer = new java.util.Timer(getClass().getSimpleName() + ".Cleaner", true);

	public AuthSessionRegistryImpl(DatabaseManager databaseManager, AuthSessionSynchronizer sessionSynchronizer, InstanceNameProvider instanceNameProvider) {
		// With no config and no brother discovery, proactive sync is off and every remote lookup
		// is skipped.
		this(null, null, databaseManager, sessionSynchronizer, instanceNameProvider);
	}

	public AuthSessionRegistryImpl(CloudConfig config, final BrotherDiscoveryService brotherDiscoveryService,
	        DatabaseManager databaseManager, AuthSessionSynchronizer sessionSynchronizer,
	        InstanceNameProvider instanceNameProvider) {
		this.proactiveSyncMode = config != null ? config.isProactiveAuthSessionSync() : false;
		this.databaseManager = databaseManager;
		this.brotherDiscoveryService = brotherDiscoveryService;
		this.sessionSynchronizer = sessionSynchronizer;
		this.instanceNameProvider = instanceNameProvider;

		LOG.info(String.format("%s %sabled.", BrotherDiscoveryService.class.getSimpleName(),
		        (brotherDiscoveryService == null ? "dis" : "en")));
		LOG.info(String.format("%s %sabled.", AuthSessionSynchronizer.class.getSimpleName(),
		        (sessionSynchronizer == AuthSessionSynchronizer.NULL ? "dis" : "en")));
		LOG.info(String.format("Proactive new session synchronization %sabled.", (proactiveSyncMode ? "en" : "dis")));

		// periodically drop sessions without keep-alive for the last 3 hours
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// compareDate is now minus 10800 seconds; a check at 15:00 removes every session
				// whose last keep-alive was before 12:00.
				Calendar c = new GregorianCalendar();
				c.add(Calendar.SECOND, (int) -TimeUnit.HOURS.toSeconds(3));
				Date compareDate = c.getTime();
				for (Map.Entry<AuthSessionId, AuthSessionInfo> session : sessions.entrySet()) {
					// keepAlive locks the same object, so the keep-alive date cannot change
					// between the check and the removal; removing while iterating is allowed by
					// ConcurrentHashMap.
					synchronized (session.getValue()) {
						if (session.getValue().getKeepAlive().before(compareDate)) {
							LOG.debug("Clearing session " + session.getKey());
							sessions.remove(session.getKey());
						}
					}
				}
			}
		}, TimeUnit.MINUTES.toMillis(5), TimeUnit.MINUTES.toMillis(5));
	}

	@PreDestroy
	public void stop() {
		// After this the stale-session cleanup no longer runs.
		timer.cancel();
	}

	/**
	 * Find session in local registry. If the local registry doesn't contain
	 * requested session, local registry doesn't go to the brothers for answer.
	 */
	private AuthSessionInfo getSession(String instanceId, AuthSessionId authSessionId) {
		if (authSessionId == null) {
			LOG.warn(String.format("Session for NULL identifier was requested."));
			return null;
		}
		AuthSessionInfo info = sessions.get(authSessionId);
		if (info == null) {
			return null;
		}
		synchronized (info) {
			// A session with a null instance id is visible to every instance; one owned by
			// instance "a" and requested for "b" yields null.
			if (info.getInstanceId() != null && !info.getInstanceId().equals(instanceId)) {
				return null;
			}
			return info;
		}
	}

	/**
	 * Try to find the session locally and remotely.
	 */
	@Override
	public AuthSessionInfo isSessionValid(String instanceId, AuthSessionId authSessionId, boolean askRemotely) {
		if (authSessionId == null) {
			return null;
		}
		AuthSessionInfo info = getSession(instanceId, authSessionId);
		// Remote fallback happens only when asked for and when brother discovery was supplied. A
		// RemoteException is logged and null is returned.
		if (info == null && askRemotely && brotherDiscoveryService != null) {
			try {
				LOG.debug("Asking brothers about session '{}'", authSessionId);
				info = brotherDiscoveryService.getProxyBrothers().getSession(instanceId, authSessionId);
				if (info != null) {
					// Caches the remote answer so later lookups for this id stay local.
					sessions.put(authSessionId, info);
				}
			} catch (RemoteException e) {
				LOG.error("getSession failed.", e);
			}
		}
		return info;
	}

	/**
	 * Find the session locally or remotely and refresh its keep-alive. Logged
	 * out sessions are not valid.
	 */
	@Override
	public AuthSessionInfo validate(AuthSessionId authSessionId) {
		AuthSessionInfo asi = isSessionValid(instanceNameProvider.getCurrent(), authSessionId, true);
		if (asi != null) {
			// A logged-out session yields null and its keep-alive is not refreshed.
			if (asi.isLoggedOut()) {
				return null;
			}
			keepAlive(instanceNameProvider.getCurrent(), asi.getAuthSessionId());
		}
		return asi;
	}

	@Override
	public void register(AuthSessionInfo asi) {
		AuthSessionInfo info = sessions.get(asi.getAuthSessionId());
		// A collision exists only when the id is held by a different user key; the same user
		// re-registering simply replaces the entry.
		if (info != null && !info.getUserKey().equals(asi.getUserKey())) {
			throw new WSServerRTException(String.format(
			        "User session '%s' for user '%s' rejected due to collision with session for user '%s'",
			        asi.getAuthSessionId(), asi.getUserKey(), info.getUserKey()));
		}
		sessions.put(asi.getAuthSessionId(), asi);
		if (proactiveSyncMode) {
			sessionSynchronizer.push(asi);
		}
	}

	@Override
	public void disposeSession(String instanceId, AuthSessionId authSessionId) {
		AuthSessionInfo info = getSession(instanceId, authSessionId);
		if (info == null) {
			return;
		}
		synchronized (info) {
			// Each dispose drops one use; a count of 2 becomes 1 and the session stays, while 1
			// becomes 0 and the session is removed locally and destroyed cluster-wide.
			if (info.decrementUsage() < 1) {
				sessions.remove(authSessionId);
				sessionSynchronizer.destroy(info);
			}
		}
	}

	@Override
	public void markLoggedOut(String instanceId, AuthSessionId authSessionId) {
		AuthSessionInfo info = getSession(instanceId, authSessionId);
		if (info == null) {
			return;
		}
		synchronized (info) {
			// The flag is flipped under the lock, and the synchronizer is told outside it only
			// when the flag actually changed, so repeated calls send nothing.
			if (info.isLoggedOut()) {
				return; // already logged out - nothing to do
			}
			info.setLoggedOut(true);
		}
		sessionSynchronizer.markLoggedOut(info);
	}
	
	@Override
	public void markNotLoggedOut(AuthSessionId authSessionId) {
		// Uses the current instance name for the ownership check.
		AuthSessionInfo info = getSession(authSessionId);
		if (info == null) {
			return;
		}
		synchronized (info) {
			if (!info.isLoggedOut()) {
				return; // wasn't logged out at first place - nothing to do
			}
			info.setLoggedOut(false);
		}
		sessionSynchronizer.markNotLoggedOut(info);
	}

	@Override
	public AuthSessionInfo keepAlive(String instanceId, AuthSessionId authSessionId) {
		AuthSessionInfo info = getSession(instanceId, authSessionId);
		LOG.debug("keepAlive " + authSessionId);
		if (info != null) {
			synchronized (info) {
				// Logged-out sessions keep their old keep-alive, so the timer drops them three
				// hours after their last refresh.
				if (!info.isLoggedOut()) {
					info.setKeepAlive(new Date());
				}
			}
		}
		return info;
	}

	@Override
	public AuthSessionInfo keepAlive(TalreTroPrincipal user) {
		// A null principal or one without a session id gives null.
		if (user != null) {
			AuthSessionId auth = user.getAuthSessionId();
			if (auth != null) {
				return keepAlive(instanceNameProvider.getCurrent(), auth);
			}
		}
		return null;
	}

	@Override
	public Collection<AuthSessionInfo> getSessionList(String instanceId, boolean askRemotely) {
		return getSessionListInternal(instanceId, askRemotely, false);
	}

	@Override
	public Collection<AuthSessionInfo> getSessionList(String instanceId, boolean askRemotely, boolean cloudAdmin) {
		return getSessionListInternal(instanceId, askRemotely, cloudAdmin);
	}

	private Collection<AuthSessionInfo> getSessionListInternal(String instanceId, boolean askRemotely,
	        boolean cloudAdmin) {
		Set<AuthSessionInfo> out;
		// A cloud admin sees every local session regardless of instance; otherwise the same
		// instance filter as getSession applies.
		if (cloudAdmin) {
			out = new HashSet<AuthSessionInfo>(getAllSessions());
		} else {
			out = new HashSet<AuthSessionInfo>();
			for (AuthSessionInfo client : sessions.values()) {
				if (client.getInstanceId() != null && !client.getInstanceId().equals(instanceId)) {
					continue;
				}
				out.add(client);
			}
		}
		try {
			if (askRemotely && brotherDiscoveryService != null) {
				Collection<AuthSessionInfo> infos = brotherDiscoveryService.getProxyBrothers().getSessionList(
				        instanceId, cloudAdmin);
				// Remote sessions already held locally are merged into the local object rather
				// than added again; unknown ones are added to the result but not cached.
				// Duplicates collapse by AuthSessionInfo equality in the set.
				for (AuthSessionInfo info : infos) {
					AuthSessionInfo mySession = sessions.get(info.getAuthSessionId());
					if (mySession != null) {
						mySession.merge(info);
					} else {
						out.add(info);
					}
				}
			}
		} catch (RemoteException e) {
			LOG.error("getSessionList failed.", e);
		}
		return out;
	}

	@Override
	public AuthSessionInfo getSession(AuthSessionId authSessionId) {
		return getSession(instanceNameProvider.getCurrent(), authSessionId);
	}

	@Override
	public AuthSessionInfo getSessionByShortId(String shortId) {
		return getSessionByShortId(instanceNameProvider.getCurrent(), shortId, true);
	}

	@Override
	public AuthSessionInfo getSessionByShortId(String instanceId, String shortId, boolean askRemotely) {
		Set<AuthSessionInfo> sessions = lookupSessions(instanceId, askRemotely, true,
		        new SessionMatcher() {
			        @Override
			        public boolean match(AuthSessionInfo session) {
				        // Compares the whole id string, ignoring case, with the given value.
				        return session.getAuthSessionId().toString().equalsIgnoreCase(shortId);
			        }
		        });
		// With uniqueResult the set holds at most one element.
		return sessions.isEmpty() ? null : sessions.iterator().next();
	}

	@Override
	public Set<AuthSessionInfo> getSessionsByUsername(String instanceId, final String username,
	        final EnumSet<ClientType> clientTypes) {
		SessionMatcher matcher;
		// A null clientTypes set matches sessions of any client type.
		if (clientTypes == null) {
			matcher = new SessionMatcher() {
				@Override
				public boolean match(AuthSessionInfo session) {
					return session.getUsername().equals(username);
				}
			};
		} else {
			matcher = new SessionMatcher() {
				@Override
				public boolean match(AuthSessionInfo session) {
					return session.getUsername().equals(username) && clientTypes.contains(session.getClientType());
				}
			};
		}
		// Username lookups always ask remote nodes and collect every match.
		return lookupSessions(instanceId, true, false, matcher);
	}

	private static interface SessionMatcher {
		public boolean match(AuthSessionInfo session);
	}

	/**
	 * Matches only when both the parent matcher and otherMatch accept. The parent runs first and
	 * short-circuits, so matchers stack by wrapping, as getSessionsForUser does.
	 */
	private abstract class ChainedSessionMatcher implements SessionMatcher {
		private SessionMatcher parentMatcher;

		public ChainedSessionMatcher(SessionMatcher matcher) {
			this.parentMatcher = matcher;
		}

		public abstract boolean otherMatch(AuthSessionInfo session);

		@Override
		public boolean match(AuthSessionInfo session) {
			return parentMatcher.match(session) && otherMatch(session);
		}
	}

	private Set<AuthSessionInfo> lookupSessions(String instanceId, boolean askRemotely, boolean uniqueResult,
	        SessionMatcher matcher) {
		// With uniqueResult the whole local map is scanned first, without the instance filter, and
		// the first match returns at once. Otherwise the search continues through getSessionList,
		// which filters by instance and may query remote nodes.
		Set<AuthSessionInfo> result = new HashSet<AuthSessionInfo>(uniqueResult ? 1 : 10);
		if (uniqueResult) {
			// lets try local (more probable) first
			for (AuthSessionInfo ss : sessions.values()) {
				if (matcher.match(ss)) {
					result.add(ss);
					return result;
				}
			}
		}

		// now let's try remote
		for (AuthSessionInfo ss : getSessionList(instanceId, askRemotely)) {
			if (matcher.match(ss)) {
				result.add(ss);
				if (uniqueResult) {
					break;
				}
			}
		}
		return result;
	}

	@Override
	public void addSession(AuthSessionInfo sessionInfo) {
		// Unlike register, no collision check and no push to the synchronizer.
		sessions.put(sessionInfo.getAuthSessionId(), sessionInfo);
	}

	@Override
	public boolean removeSession(AuthSessionInfo sessionInfo) {
		// True only when a session with that id was present.
		return sessions.remove(sessionInfo.getAuthSessionId()) != null;
	}

	@Override
	public boolean syncSession(AuthSessionInfo sessionInfo) {
		// Only merges into a session already known; an unknown session is not added, and false is
		// returned.
		AuthSessionInfo asi = sessions.get(sessionInfo.getAuthSessionId());
		if (asi != null) {
			asi.merge(sessionInfo);
		}
		return asi != null;
	}

	@Override
	public Collection<AuthSessionInfo> getAllSessions() {
		// Returns a snapshot copy, so callers may iterate while the map changes.
		return new ArrayList<AuthSessionInfo>(sessions.values());
	}

	/**
	 * @return true if the 'user' class has other opened client session of the
	 *         same 'clientType' on remote or local registry.
	 */
	@Override
	public boolean isAlreadyAuthenticated(ClientType clientType, Authenticator authenticator, boolean ignoreNotAlive) {

		// Demo users never count as already authenticated.
		if (AuthSessionRegistry.isDemoSession(instanceNameProvider, authenticator.getUser())) {
			return false;
		}

		Set<AuthSessionInfo> sessions = getSessionsForUser(true, instanceNameProvider.getCurrent(),
		        authenticator.getUser(), clientType, true);

		// Threshold is now minus 330 seconds; a session last kept alive at 10:00:00 is older than
		// the 10:00:30 threshold at 10:06:00, so it is skipped when ignoreNotAlive is set.
		Date zombieThreshold = new Date(System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(5) - TimeUnit.SECONDS.toMillis(30));
		for (AuthSessionInfo asi : sessions) {
			// The authenticator's own session never counts against it.
			if (!asi.getAuthSessionId().equals(authenticator.getAuthSessionId())
			        && !(ignoreNotAlive && asi.getKeepAlive().before(zombieThreshold))) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Checks whether the named user already has an active session of the given
	 * client type. Always false for demo users and for licenses without named
	 * users.
	 */
	@Override
	public boolean isAlreadyAuthenticatedNamedUser(ClientType clientType, UserInfo userInfo) {

		if (AuthSessionRegistry.isDemoSession(instanceNameProvider, userInfo.getUsername())) {
			return false;
		}

		try {
			CsLicenseHelper licHelper = CsLicenseHelper.instance(userInfo.getLicenseGroup());

			// Only named-user licenses limit sessions; a license verification failure becomes a
			// runtime exception.
			if (!licHelper.isNamedUsersLicense()) {
				return false;
			}

			Set<AuthSessionInfo> sessions = getSessionsForUser(true, instanceNameProvider.getCurrent(),
			        userInfo.getUsername(), clientType, true);

			// Unlike isAlreadyAuthenticated, the caller's own session is not excluded and
			// keep-alive age is not checked.
			return !sessions.isEmpty();
		} catch (VerificatorException e) {
			throw new WSServerRTException("License problem: " + e.getMessage(), e);
		}
	}

	@Override
	public Set<AuthSessionInfo> getSessionsForUser(boolean askRemotely, String instanceId, final String username,
	        ClientType clientType, boolean ignoreInactive) {
		SessionMatcher matcher = new SessionMatcher() {
			public boolean match(AuthSessionInfo session) {
				// Sessions flagged to be ignored for licensing never match.
				return session.getUsername().equals(username) && !session.getIgnoreForLicense();
			}
		};
		// A null client type matches every type; with ignoreInactive, obsolete and logged-out
		// sessions are dropped as well.
		if (clientType != null) {
			matcher = new ChainedSessionMatcher(matcher) {
				@Override
				public boolean otherMatch(AuthSessionInfo session) {
					return session.getClientType() == clientType;
				}
			};
		}
		if (ignoreInactive) {
			matcher = new ChainedSessionMatcher(matcher) {
				@Override
				public boolean otherMatch(AuthSessionInfo session) {
					return !session.isObsolete() && !session.isLoggedOut();
				}
			};
		}
		return lookupSessions(instanceId, askRemotely, false, matcher);
	}

	@Override
	public void takeOverOtherSessionsIfNamedUsers(AuthSessionId authSessionId, OpaqueId licenseGroupId)
	        throws VerificatorException {
		CsLicenseHelper licenseHelper = CsLicenseHelper.instance(licenseGroupId);
		if (!licenseHelper.isNamedUsersLicense()) {
			return; // not named users license, nothing to do
		}

		// Looked up under the current instance name.
		AuthSessionInfo currentSession = getSession(authSessionId);
		if (currentSession == null) {
			return; // current session not found ??
		}

		if (AuthSessionRegistry.isDemoSession(instanceNameProvider, currentSession.getUsername())) {
			return; // can't take over demo user sessions!
		}

		// The configured remote logout mode decides whether other sessions are logged out or only
		// marked obsolete: local sessions first, then other nodes through the synchronizer.
		if (databaseManager.getVariables().getRemoteLogoutMode() == RemoteLogoutMode.LOGOUT) {
			markOtherSessionsLoggedOutLocaly(currentSession);
			sessionSynchronizer.logoutOthers(currentSession);
		} else {
			markOtherSessionsObsoleteLocaly(currentSession);
			sessionSynchronizer.obsoleteOthers(currentSession);
		}

	}

	@Override
	public int markOtherSessionsObsoleteLocaly(AuthSessionInfo sessionInfo) {
		return markOtherSessionsLocaly(sessionInfo, false);
	}

	@Override
	public int markOtherSessionsLoggedOutLocaly(AuthSessionInfo sessionInfo) {
		return markOtherSessionsLocaly(sessionInfo, true);
	}

	private int markOtherSessionsLocaly(AuthSessionInfo sessionInfo, boolean logout) {
		int count = 0;
		// Local only, same instance and client type, and inactive sessions included so that logout
		// mode still reaches sessions already marked obsolete.
		Set<AuthSessionInfo> sessions = getSessionsForUser(false, sessionInfo.getInstanceId(),
		        sessionInfo.getUsername(), sessionInfo.getClientType(), false);
		for (AuthSessionInfo asi : sessions) {
			// The triggering session is forced active whatever its earlier state.
			if (asi.equals(sessionInfo)) { // it's the same client
				sessionInfo.setObsolete(false); // no matter what is current
				continue; // value, this MUST
				// be active
			}
			if (logout) {
				// Counts only sessions whose flag changes; logout mode also counts obsolete
				// sessions that were not yet logged out.
				if (!asi.isLoggedOut()) {
					++count;
					asi.setLoggedOut(true);
					LOG.debug("Setting session '{}' as logged out because of session '{}'", asi.getShortSessionId(),
					        sessionInfo.getShortSessionId());
				}
			} else {
				// Obsolete mode leaves logged-out sessions untouched and uncounted.
				if (!asi.isObsolete() && !asi.isLoggedOut()) {
					++count;
					asi.setObsolete(true);
					LOG.debug("Setting session '{}' as obsolete because of session '{}'", asi.getShortSessionId(),
					        sessionInfo.getShortSessionId());
				}
			}
		}
		return count;
	}

	/**
	 * Push all locally registered sessions to other nodes
	 */
	@Override
	public void broadcastSessions() {
		// Iterates a snapshot and pushes each session, then flushes once after all pushes.
		for (AuthSessionInfo asi : getAllSessions()) {
			sessionSynchronizer.push(asi);
		}
		try {
			sessionSynchronizer.flush();
		} catch (InterruptedException e) {
			// let it live
		}
	}

	@Override
	public void incrementUsage(AuthSessionInfo info) {
		// The counter changes under the lock and the synchronizer is called outside it; unlike
		// disposeSession, reaching zero here does not remove the session.
		synchronized (info) {
			info.incrementUsage();
		}
		sessionSynchronizer.sync(info);
	}

	@Override
	public void decrementUsage(AuthSessionInfo info) {
		synchronized (info) {
			info.decrementUsage();
		}
		sessionSynchronizer.sync(info);
	}

}
