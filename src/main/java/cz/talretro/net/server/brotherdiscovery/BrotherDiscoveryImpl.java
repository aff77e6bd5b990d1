/*
 * Serves remote calls from other servers in the cluster ("brothers"). It replicates authentication
 * sessions into the local AuthSessionRegistry, hands SSO requests over to the asking server, and
 * takes part in electing the single node that runs the DbDataChangesWatcher. It also answers
 * monitoring and maintenance queries. State comes from the four injected collaborators, the
 * BrotherDiscoveryHolder singleton and components looked up in FlexiContainer. An election runs as
 * nominateSelfIfYouAreBetterWatcher calls followed by newWatcherElected, and the pause set in the
 * first step is lifted or replaced in the second.
 */
package cz.talretro.net.server.brotherdiscovery;

import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.rmi.registry.PublishAs;
import cz.talretro.net.server.RequestLogger;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.events.DbDataChangesWatcher;
import cz.talretro.net.server.events.HookProcessor;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;
import cz.talretro.net.server.monitor.data.ConnPoolInfo;
import cz.talretro.net.server.monitor.data.ServerPoolInfo;
import cz.talretro.net.server.monitor.data.WebHookInfo;
import cz.talretro.net.server.services.CompanyManager;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.authn.AuthnException;
import cz.talretro.net.server.services.authn.AuthnInvalidResponseException;
import cz.talretro.net.server.services.authn.AuthnProtocol;
import cz.talretro.net.server.services.authn.AuthnProtocolData;
import cz.talretro.net.server.services.authn.registry.AuthnRequest;
import cz.talretro.net.server.services.authn.registry.AuthnRequestId;
import cz.talretro.net.server.services.authn.registry.AuthnRequestRegistry;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.services.data.UserProjectInfo;
import cz.talretro.net.server.tcp.AuthSessionRegistry;
import cz.talretro.service.WSBusinessException;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WatchingThread;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Server-brothers discovery implementation, serving requests of the other servers (brothers) in the cluster.
 */
@PublishAs(as = BrotherDiscovery.class)
public class BrotherDiscoveryImpl implements BrotherDiscovery {

	private static final Logger LOG = LoggerFactory.getLogger(BrotherDiscoveryImpl.class);

	/**
	 * Election methods start, pause, unpause and reset this watcher and store the elected priority
	 * in it; hook and monitoring methods act only when it is running.
	 */
	private final DbDataChangesWatcher changesWatcher;
	private final AuthnRequestRegistry authnRequestRegistry;
	private final CompanyManager companyManager;
	private final AuthSessionRegistry authSessionRegistry;


	public BrotherDiscoveryImpl(DbDataChangesWatcher changesWatcher, AuthnRequestRegistry authnRequestRegistry,
			CompanyManager companyManager, AuthSessionRegistry authSessionRegistry) {
		this.changesWatcher = changesWatcher;
		this.authnRequestRegistry = authnRequestRegistry;
		this.companyManager = companyManager;
		this.authSessionRegistry = authSessionRegistry;
	}

	public String getVersion() throws RemoteException {
		return TalreTroServer.getVersion();
	}

	public String getUUID() throws RemoteException {
		return BrotherDiscoveryHolder.getInstance().getUUID();
	}

	/**
	 * sinceVersion is not consulted; the answer carries only the holder's current version in
	 * lastVersion, and every other ResourceAnswer field keeps its default.
	 */
	@Override
	public ResourceAnswer getChanges(long sinceVersion) {

		long version = BrotherDiscoveryHolder.getInstance().getCurrentVersion();

		ResourceAnswer answer = new ResourceAnswer();
		answer.lastVersion = version;

		return answer;
	}

	@Override
	public void onNewResource(ResourceAnswer res) {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	/**
	 * The false argument is passed straight to the registry; logOut and logIn use this lookup to
	 * find the local copy of a session and treat null as not held here.
	 */
	@Override
	public AuthSessionInfo getSession(String instanceId, AuthSessionId authSessionId) {
		return authSessionRegistry.isSessionValid(instanceId, authSessionId, false);
	}

	@Override
	public Collection<AuthSessionInfo> getSessionList(String instanceId, boolean cloudAdmin) throws RemoteException {
		return authSessionRegistry.getSessionList(instanceId, false, cloudAdmin);
	}

	/**
	 * Sync is tried first and the session is added only when the registry reports that nothing was
	 * synced, so a session this node already knows is updated instead of being registered a second
	 * time.
	 */
	@Override
	public void pushSession(AuthSessionInfo sessionInfo) throws RemoteException {
		if (!syncSession(sessionInfo)) {
			authSessionRegistry.addSession(sessionInfo);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Session '%s' registered.", sessionInfo.getAuthSessionId()));
			}
		}
	}

	@Override
	public void destroySession(AuthSessionInfo sessionInfo) throws RemoteException {
		// The debug line is written only when the registry reports that a session was actually
		// removed.
		if (authSessionRegistry.removeSession(sessionInfo) && LOG.isDebugEnabled()) {
				LOG.debug(String.format("Session '%s' destroyed.", sessionInfo.getAuthSessionId()));
		}
	}

	@Override
	public boolean syncSession(AuthSessionInfo sessionInfo) throws RemoteException {
		boolean syncPerformed = authSessionRegistry.syncSession(sessionInfo);

		if (syncPerformed && LOG.isDebugEnabled()) {
			LOG.debug(String.format("Session '%s' synchronized.", sessionInfo.getAuthSessionId()));
		}

		return syncPerformed;
	}

	/**
	 * The count decides the wording: 1 logs "session" and 3 logs "sessions"; nothing is logged
	 * when no other session was marked.
	 */
	@Override
	public void obsoleteOtherSessions(AuthSessionInfo sessionInfo) throws RemoteException {
		int obsoleteSessionsCount = authSessionRegistry.markOtherSessionsObsoleteLocaly(sessionInfo);
		if (LOG.isDebugEnabled() && obsoleteSessionsCount > 0) {
			LOG.debug(String.format("Obsolete other %d session%s in behalf of session '%s'.",
					obsoleteSessionsCount, (obsoleteSessionsCount != 1 ? "s" : ""), sessionInfo.getAuthSessionId()));
		}
	}

	@Override
	public void logoutOtherSessions(AuthSessionInfo sessionInfo) throws RemoteException {
		int loggedOutSessionsCount = authSessionRegistry.markOtherSessionsLoggedOutLocaly(sessionInfo);
		if (LOG.isDebugEnabled() && loggedOutSessionsCount > 0) {
			LOG.debug(String.format("Logged out other %d session%s in behalf of session '%s'.",
					loggedOutSessionsCount, (loggedOutSessionsCount != 1 ? "s" : ""), sessionInfo.getAuthSessionId()));
		}
	}

	/**
	 * The passed object serves only as a lookup key by instance and session id; the flag is set on
	 * the locally held copy, so a session that is absent here is left alone and only logged.
	 */
	@Override
	public void logOut(AuthSessionInfo sessionInfo) throws RemoteException {
		AuthSessionInfo localSession = getSession(sessionInfo.getInstanceId(), sessionInfo.getAuthSessionId());
		if (localSession != null) {
			localSession.setLoggedOut(true);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Session '%s' marked as logged out.", sessionInfo.getAuthSessionId()));
			}
		} else if (LOG.isDebugEnabled()) {
			LOG.debug(String.format("Session '%s' not found locally, cannot mark as logged out.", sessionInfo.getAuthSessionId()));
		}
	}

	/**
	 * Mirrors logOut by clearing the flag on the local copy, but a missing session is ignored
	 * without any log.
	 */
	@Override
	public void logIn(AuthSessionInfo sessionInfo) throws RemoteException {
		AuthSessionInfo localSession = getSession(sessionInfo.getInstanceId(), sessionInfo.getAuthSessionId());
		if (localSession != null) {
			localSession.setLoggedOut(false);
			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("Session '%s' marked as not logged out.", sessionInfo.getAuthSessionId()));
			}
		}
	}

	@Override
	public Collection<AuthSessionInfo> getAllSessions() {
		return authSessionRegistry.getAllSessions();
	}

	/**
	 * The request is removed from the local registry, so only one caller can obtain it; the false
	 * argument goes unchanged to the registry, and a null result is returned to the brother as it
	 * is.
	 */
	@Override
	public <T extends AuthnProtocolData> AuthnRequest<T> removeSsoRequest(AuthnProtocol expectedType, AuthnRequestId requestId) throws AuthnException, AuthnInvalidResponseException {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("Looking for SSO('%s') request %s for my brother...", expectedType, requestId));
		}

		AuthnRequest<T> req = authnRequestRegistry.removeRequest(expectedType, requestId, false);
		if (req != null && LOG.isDebugEnabled()) {
			LOG.debug(String.format("SSO('%s') request found for my brother: %s", expectedType, req));
		}
		return req;
	}

	/**
	 * When this node's priority is higher, it is returned so the candidate knows it loses.
	 * Otherwise, including equal priorities, a running local watcher is paused for 5 and null
	 * signals no objection. Example: with mine at 10 and the candidate at 7, 10 is returned; with
	 * mine at 7 and the candidate at 10, the watcher is paused and null is returned.
	 */
	@Override
	public Long nominateSelfIfYouAreBetterWatcher(final long candidatePriority) {
		long myPriority = TalreTroServer.getWatcherPriority();
		if (myPriority > candidatePriority) {
			return myPriority;
		} else {
			if (changesWatcher.isRunning()) {
				changesWatcher.pause(5);
			}
			return null;
		}
	}

	@Override
	public void newWatcherElected(final long priority) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(String.format("newWatcherElected(%d)", priority));
		}
		// A negative priority is rejected before setCurrent, so the stored current priority is not
		// changed by such a call.
		if (priority < 0) {
			LOG.warn("ChangesWatcher with negative priority elected.");
			return;
		}
		changesWatcher.setCurrent(priority);
		long myPriority = TalreTroServer.getWatcherPriority();
		// An equal priority means this node won: a running watcher only has its nomination pause
		// lifted, while a stopped one is first configured for the primary app pools and then
		// started, in that order.
		if (priority == myPriority) {
			if (changesWatcher.isRunning()) {
				changesWatcher.unpause();
				if (LOG.isDebugEnabled()) {
					LOG.debug("I'm stil ChangesWatcher...");
				}
			} else {
				LOG.info("I'm ChangesWatcher now.");
				changesWatcher.setupForPools(BrotherDiscoveryHolder.getInstance().getPrimaryAppPools());
				changesWatcher.go();
			}
		} else {
			// Another node won, so a running watcher here is reset without the full flag to give
			// up the role.
			if (changesWatcher.isRunning()) {
				LOG.info("I've lost ChangesWatcher function now.");
				changesWatcher.reset(false);
			} else if (LOG.isDebugEnabled()) {
				LOG.debug("Some other node was elected as ChangesWatcher.");
			}
		}
	}

	@Override
	public Long getCurrentWatcherPriority() {
		// A negative stored priority is reported as null instead of as a number.
		return changesWatcher.getCurrent() >= 0 ? changesWatcher.getCurrent() : null;
	}

	@Override
	public void notifyChange(String instanceId, String companyId) {
		// Only the node whose watcher is running forwards the change to the HookProcessor; on
		// every other node the call does nothing.
		if (changesWatcher.isRunning()) {
			((HookProcessor) FlexiContainer.getMainComponent(HookProcessor.class)).notifyChange(
					instanceId, companyId);
		}
	}

	/**
	 * Returns a one-element list so that callers can merge the results from several servers; the
	 * entry is labelled with this server's host, or "UNKNOWN" when the holder has no state for it.
	 */
	@Override
	public Collection<ServerPoolInfo> getServerPoolInfo(boolean showThreads, boolean showAll) {
		BrotherState bs = BrotherDiscoveryHolder.getInstance().getMyState();
		ServerPoolInfo poolInfo = ((ServerThreadPoolMonitor) FlexiContainer.getMainComponent(ServerThreadPoolMonitor.class))
				.getPoolInfo(showThreads, showAll);

		ArrayList<ServerPoolInfo> result = new ArrayList<>(1);
		result.add(poolInfo.setServer(bs != null ? bs.getHost() : "UNKNOWN"));

		return result;
	}

	@Override
	public void closeConnPool(String instanceId, String companyId) {
		((ServerDbConnManager) FlexiContainer.getMainComponent(ServerDbConnManager.class))
				.closeForCombination(instanceId, companyId);
	}

	/**
	 * Same labelling as getServerPoolInfo, but setServer is called for its effect and the pool
	 * info object itself is added to the list.
	 */
	@Override
	public Collection<ConnPoolInfo> getConnPoolInfo(String instanceId, ServerDbConnManager.ListMode listMode) {
		BrotherState bs = BrotherDiscoveryHolder.getInstance().getMyState();
		ConnPoolInfo poolInfo = ((ServerDbConnManager) FlexiContainer.getMainComponent(ServerDbConnManager.class))
				.getConnPoolInfo(instanceId, listMode);

		ArrayList<ConnPoolInfo> result = new ArrayList<>(1);
		poolInfo.setServer(bs != null ? bs.getHost() : "UNKNOWN");
		result.add(poolInfo);

		return result;
	}

	@Override
	public Collection<UserProjectInfo> getProjectsInfo(String instanceId, TalreTroPrincipal principal)
			throws WSBusinessException {
		return companyManager.getProjectsInfo(instanceId, principal);
	}

	@Override
	public void disposeUserContext(String instanceId, String companyId, String username) {
		// A null or empty companyId disposes the user's contexts across the whole instance;
		// otherwise only the context for that company is disposed.
		if (StringUtils.isNotEmpty(companyId)) {
			companyManager.disposeUserContext(instanceId, companyId, username);
		} else {
			companyManager.disposeUserContexts(instanceId, username);
		}
	}

	@Override
	public void enableRequestLogger(boolean enable) {
		// The lookup may return null when no RequestLogger is registered, and the call then does
		// nothing.
		RequestLogger requestLogger = (RequestLogger) FlexiContainer.getMainComponentIfExists(RequestLogger.class);
		if (requestLogger != null)  {
			requestLogger.setEnabled(enable);
		}
	}

	/**
	 * Supplies the host label for web hook info, falling back to "UNKNOWN" when the holder has no
	 * state for this server.
	 */
	protected String getServerHostAndPort() {
		BrotherState bs = BrotherDiscoveryHolder.getInstance().getMyState();
		return bs != null ? bs.getHost() : "UNKNOWN";
	}

	@Override
	public Collection<WebHookInfo> getWebHookInfo(HookProcessor.ListMode listMode) {
		// ACTIVE mode yields an empty list unless the watcher's watching state is RUNNING; any
		// other mode returns one entry for this server.
		if (listMode == HookProcessor.ListMode.ACTIVE && changesWatcher.getWatchingState() != WatchingThread.State.RUNNING) {
			return Collections.emptyList();
		}

		Collection<WebHookInfo> result = new ArrayList<>(1);
		result.add(createWebHookInfo(getServerHostAndPort()));

		return result;
	}

	/**
	 * Static and free of instance fields: it pulls configuration, the hook processor and the
	 * watcher from FlexiContainer, and the priority from TalreTroServer, so it can build info for
	 * any host label given.
	 */
	public static WebHookInfo createWebHookInfo(String serverHostAndPort) {
		ServerConfiguration cfg = (ServerConfiguration) FlexiContainer.getMainComponent(ServerConfiguration.class);

		HookProcessor hookProcessor = (HookProcessor) FlexiContainer.getMainComponent(HookProcessor.class);

		DbDataChangesWatcher changesWatcher = (DbDataChangesWatcher) FlexiContainer.getMainComponent(
				DbDataChangesWatcher.class);

		long watcherPriority = TalreTroServer.getWatcherPriority();

		return new WebHookInfo(serverHostAndPort, watcherPriority, cfg, changesWatcher, hookProcessor);
	}

	@Override
	public void restartChangesWatcher(boolean full) {
		// The reset happens only on a node whose watcher is running and forwards the full flag;
		// electNew is called in both cases, so a new election starts even when this node was not
		// watching.
		if (changesWatcher.isRunning()) {
			changesWatcher.reset(full);
		}
		changesWatcher.electNew();
	}

	@Override
	public void retryHook(String instanceId, String companyId, int hookId) {
		// Like notifyChange, the retry is forwarded to the HookProcessor only on the node with a
		// running watcher and is ignored elsewhere.
		if (changesWatcher.isRunning()) {
			((HookProcessor) FlexiContainer.getMainComponent(HookProcessor.class)).retry(
					instanceId, companyId, hookId);
		}
	}
}
