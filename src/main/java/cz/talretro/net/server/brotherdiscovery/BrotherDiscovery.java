package cz.talretro.net.server.brotherdiscovery;

import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.rmi.MultipleResponsesFilter;
import cz.talretro.net.rmi.ResponsesFilter;
import cz.talretro.net.server.database.ServerDbConnManager;
import cz.talretro.net.server.events.HookProcessor;
import cz.talretro.net.server.monitor.data.ConnPoolInfo;
import cz.talretro.net.server.monitor.data.ServerPoolInfo;
import cz.talretro.net.server.monitor.data.WebHookInfo;
import cz.talretro.net.server.services.TalreTroPrincipal;
import cz.talretro.net.server.services.authn.AuthnException;
import cz.talretro.net.server.services.authn.AuthnInvalidResponseException;
import cz.talretro.net.server.services.authn.AuthnProtocol;
import cz.talretro.net.server.services.authn.AuthnProtocolData;
import cz.talretro.net.server.services.authn.registry.AuthnRequest;
import cz.talretro.net.server.services.authn.registry.AuthnRequestId;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.services.data.UserProjectInfo;
import cz.talretro.service.WSBusinessException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.Collection;

/**
 * This interface defines service that is used to discover
 * so called brothers on RMI. After discovery they will be
 * used to propagate session from one node to another.
 */
public interface BrotherDiscovery extends Remote {

    /**
     * Interface fields are implicitly public static final, so every node and implementation sees
     * this same value.
     */
    String NAME = "BrotherDiscovery";

    /**
     * Asks the remote brother for changes since the query time specified
     *
     * @param queryTime instant in time to get changes since, ms
     * @return answer with the changed resources
     * @throws RemoteException
     */
    ResourceAnswer getChanges(long queryTime) throws RemoteException;

    /**
     * Invoked remotely after we watch over new resource on this node
     *
     * @param newResource newly created resource
     * @throws RemoteException
     */
    @SuppressWarnings( "unused" )
    void onNewResource(ResourceAnswer newResource) throws RemoteException;

    /**
     * fetches session from remote brother node. If AuthSessionId is null, returns the first active session.
     *
     * @param login login for which to get session
     * @param authSessionId id of session.
     * @return session, or null if session with value sessionId does not exist
     * @throws RemoteException
     */
    @SuppressWarnings( "unused" )
    AuthSessionInfo getSession(String login, AuthSessionId authSessionId) throws RemoteException;

    /**
     * fetches active sessions from remote brother
     *
     * @param login login for which to get session
     * @return list
     * @throws RemoteException
     */
    @SuppressWarnings( "unused" )
    Collection<AuthSessionInfo> getSessionList(String login, boolean checkValidity) throws RemoteException;

    /**
     * Pushes (updates or creates) session to remote brother node
     *
     * @param authSession session to get pushed
     * @throws RemoteException
     */
    @SuppressWarnings( "unused" )
    void pushSession(AuthSessionInfo authSession) throws RemoteException;

    /**
     * Immediately destroys session propagating this change immediately to other nodes
     * @param session
     * @throws RemoteException
     */
    @SuppressWarnings( "unused" )
    void destroySession(AuthSessionInfo session) throws RemoteException;

    /**
     * Checks if session is the most fresh one, and if it is, then it synchronizes it with other nodes
     * @param session session to check and push
     * @return true, if other nodes were notified
     * @throws RemoteException
     */
    @SuppressWarnings( "unused" )
    boolean syncSession(AuthSessionInfo session) throws RemoteException;


    /**
     * Oznaci vsechny ostatni sessiony jako neaktualizovane
     * @param session
     * @throws RemoteException
     */
    @SuppressWarnings( "unused" )
    void obsoleteOtherSessions(AuthSessionInfo session) throws RemoteException;

    /**
     * Odhlasi vsechny dalsi sessiony
     * @param session
     * @throws RemoteException
     */
    @SuppressWarnings( "unused" )
    void logoutOtherSessions(AuthSessionInfo session) throws RemoteException;

    /**
     * Returns list of all sessions which are up to date
     * (serial of session equals current global serial)
     * @throws RemoteException
     */
    @SuppressWarnings( "unused" )
    @MultipleResponsesFilter(type = ResponsesFilter.FirstNonEmptyResponse.class)
    Collection<AuthSessionInfo> getAllSessions() throws RemoteException;

    /**
     * Retrieves and removes SSO request according to protocol type and
     * authn request id.
     *
     * @param protocol
     * @param parsedParam
     * @param <T>
     * @throws AuthnException
     * @throws AuthnInvalidResponseException if response does not have matching request result
     */
    <T extends AuthnProtocolData> AuthnRequest<T> removeSsoRequest(final AuthnProtocol protocol, final AuthnRequestId parsedParam) throws AuthnException, AuthnInvalidResponseException;

    /**
     * Nominates this node if this node's priority is higher than what
     * was provided by parameter. If so, this node sets itself
     * as the node responsible for watching over changes
     *
     * @param nominateWithPriority priority with which this node is nominated
     * @return votest leader priority (if accepted, result will match given parameter)
     */
    @MultipleResponsesFilter(type = ResponsesFilter.MaxValue.class)
    Long nominateSelfIfYouAreBetterWatcher(final long nominateWithPriority);

    /**
     * Returns the current leader priority
     *
     * @return current leader priority
     */
    Long getCurrentWatcherPriority();

    /**
     * Notifies node that it has leader status
     *
     * @param newLeaderPriority new leader priority
     */
    @SuppressWarnings( "unused" )
    void newWatcherElected(long newLeaderPriority);

    /**
     * Notify that exact resource has changed.
     *
     * @param oldOid old OID
     * @param newOid new OID, if null, then entity has been deleted
     */
    void notifyChange(String oldOid, String newOid);

    /**
     * List info for server pools this jvm is using
     */
    @SuppressWarnings( "unused" )
    Collection<ServerPoolInfo> getServerPoolInfo(boolean includeCounts, boolean includeErrorCounts);

    /**
     * List of connection metricses for given pool
     * @param poolName
     * @param listMode
     */
    @SuppressWarnings( "unused" )
    Collection<ConnPoolInfo> getConnPoolInfo(String poolName, ServerDbConnManager.ListMode listMode);

    /**
     * Close connection pool
     * @param poolName
     * @param connectionId
     */
    @SuppressWarnings( "unused" )
    void closeConnPool(String poolName, String connectionId);

    /**
     * List projects available for given user session (authorization code)
     * @param login
     * @param azc
     */
    @SuppressWarnings( "unused" )
    Collection<UserProjectInfo> getProjectsInfo(String login, TalreTroPrincipal azc) throws WSBusinessException;

    /**
     * Disposes given user session's context
     * @param login which this user session belongs to
     * @param userSessionId user session
     * @param userContextId context to be evicted from context cache
     */
    @SuppressWarnings( "unused" )
    void disposeUserContext(final String login, final String userSessionId, final String userContextId);

    /**
     * Enable request logger
     * @param enabled true or false
     */
    @SuppressWarnings( "unused" )
    void enableRequestLogger(boolean enabled);

    /**
     * Logs out user context's AuthSessionInfo from remote node, without issuing logout on remote system (from where it came from)
     */
    void logOut(AuthSessionInfo authSessionInfo) throws RemoteException;

    /**
     * Logins user to this node. Description for params is same as for {@link #logOut(cz.talretro.net.server.services.data.AuthSessionInfo)}
     * @param authSessionInfo
     * @throws RemoteException
     */
    void logIn(AuthSessionInfo authSessionInfo) throws RemoteException;

    /**
     * Returns info about hooks
     */
    @SuppressWarnings( "unused" )
    Collection<WebHookInfo> getWebHookInfo(HookProcessor.ListMode mode);

    /**
     * Restarts changes watcher
     */
    @SuppressWarnings( "unused" )
    void restartChangesWatcher(boolean manualForcedRestart);

    /**
     * Retries hook with given id and event
     *
     * @param hookId
     * @param eventId
     * @param hookIdentifier
     */
    void retryHook(String hookId, String eventId, int hookIdentifier);
}
