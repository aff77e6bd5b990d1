/*
 * Tracks open connections in two maps: connectionCount holds a per-company-session counter, and
 * licenseIdClientCount groups company session ids by connection type under each license.
 * addConnection creates or increments entries in both maps, and delConnection decrements them. A
 * session leaves the license sets only after its counter reaches zero and is removed from
 * connectionCount, so delConnection must run the counter step first. Queries count either distinct
 * company sessions, or distinct auth sessions that the AuthSessionRegistry marks as consuming a
 * license and not ignored. Every public method except getConnectionList synchronizes on the
 * registry instance.
 */
package cz.talretro.net.server.tcp;

import cz.talretro.api.ConnectionType;
import cz.talretro.net.connector.AuthSessionId;
import cz.talretro.net.connector.Authenticator;
import cz.talretro.net.connector.CompanySessionId;
import cz.talretro.net.server.TalreTroServer;
import cz.talretro.net.server.services.data.AuthSessionInfo;
import cz.talretro.net.server.services.data.Connection;
import cz.talretro.util.FlexiContainer;
import cz.talretro.util.WSUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BasicConnectionRegistry implements ConnectionRegistry {

    private static final Logger LOG = LoggerFactory.getLogger(ConnectionRegistryHolder.class);

    /**
     * Counts live connections of one company session; the auth session, user and type are taken
     * from the first addConnection for that session and are not updated by later ones.
     */
    private static final class ConnectionCounter {

        private static final Logger LOG = LoggerFactory.getLogger(ConnectionCounter.class);

        private int count = 0;
        private final String userName;
        private final CompanySessionId companySessionId;
        private final AuthSessionId authSessionId;
        private final ConnectionType connectionType;

        public ConnectionCounter(final CompanySessionId companySessionId, AuthSessionId authSessionId,
                                 final String userName, final ConnectionType connectionType) {
            this.companySessionId = companySessionId;
            this.authSessionId = authSessionId;
            this.userName = userName;
            this.connectionType = connectionType;
        }

        public String getUserName() {
            return userName;
        }

        public CompanySessionId getCompanySessionId() {
            return companySessionId;
        }

        public AuthSessionId getAuthSessionId() {
            return authSessionId;
        }

        public ConnectionType getConnectionType() {
            return connectionType;
        }

        private synchronized void add() {
            ++count;
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding connection for " + userName + ":  " + companySessionId + " (" + count + ")");
            }
        }

        /**
         * Returns true once the last connection is gone, e.g. two add calls then two del calls
         * return false then true; a del with no matching add drives count below zero and throws.
         */
        private synchronized boolean del() {
            --count;
            if (LOG.isDebugEnabled()) {
                LOG.debug("Removing connection for " + userName + ":  " + companySessionId + " (" + count + ")");
            }
            if (count < 0) {
                LOG.error("Error: count is negative");
                throw new RuntimeException("Error: count is negative");
            }
            return count == 0;
        }

        public synchronized int get() {
            return count;
        }
    }

    /**
     * Null company session ids from the authenticator are stored under CompanySessionId.EMPTY, so
     * every connection without an id shares this one counter.
     */
    private final Map<CompanySessionId, ConnectionCounter> connectionCount = new HashMap<>();
    /**
     * The license side holds each company session at most once per type, so it counts sessions,
     * not connections; a null licenseId is an ordinary HashMap key here.
     */
    private final Map<String, ClientCounter> licenseIdClientCount = new HashMap<>();

    @Override
    public synchronized void addConnection(final ConnectionType connectionType,
                                           final Authenticator authenticator, final String databaseName, String licenseId) {
        if (connectionType == null) {
            throw new IllegalArgumentException("ConnectionType can't be null");
        }
        // ALL is only a wildcard for queries; rejecting it keeps the stored type sets keyed by
        // concrete types.
        if (connectionType == ConnectionType.ALL) {
            throw new IllegalArgumentException("ConnectionType can't be ALL");
        }

        final CompanySessionId companySessionId =
                WSUtils.defaultIfNull(authenticator.getCompanySessionId(), CompanySessionId.EMPTY);

        // The program name shows the number of distinct company sessions, so it changes only when
        // a session is first seen or finally removed.
        if (!connectionCount.containsKey(companySessionId)) {
            connectionCount.put(companySessionId, new ConnectionCounter(companySessionId, authenticator.getAuthSessionId(), authenticator.getUser(), connectionType));
            if (LOG.isDebugEnabled()) {
                LOG.debug("Adding new client " + companySessionId + " (" + connectionCount.size() + ")");
            }
            TalreTroServer.setProgramName(connectionCount.size() + " users");
        }
        // Every call increments, so three addConnection calls for one session need three
        // delConnection calls before it drops out.
        connectionCount.get(companySessionId).add();

        if (!licenseIdClientCount.containsKey(licenseId)) {
            licenseIdClientCount.put(licenseId, new ClientCounter());
        }
        licenseIdClientCount.get(licenseId).add(companySessionId, connectionType);
    }

    @Override
    public synchronized void delConnection(CompanySessionId companySessionId, String licenseId) {
        // Uses the same null-to-EMPTY mapping as addConnection, so that connections added without
        // an id can be found and deleted.
        companySessionId = WSUtils.defaultIfNull(companySessionId, CompanySessionId.EMPTY);

        if (connectionCount.containsKey(companySessionId)) {
            if (connectionCount.get(companySessionId).del()) {
                connectionCount.remove(companySessionId);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Deleting client " + companySessionId + " (" + connectionCount.size() + ")");
                }
                TalreTroServer.setProgramName(connectionCount.size() + " users");
            }
        }

        // This step runs after the counter step because ClientCounter.del prunes the session only
        // once connectionCount no longer holds it. While the session still has other connections,
        // the license keeps listing it. The license entry itself is removed when all of its type
        // sets are empty.
        if (licenseIdClientCount.containsKey(licenseId)) {
            if (licenseIdClientCount.get(licenseId).del(companySessionId)) {
                licenseIdClientCount.remove(licenseId);
            }
        }
    }

    @Override
    public synchronized int getConnectedApplicationCount(ConnectionType connectionType, String licenseId) {
        if (!licenseIdClientCount.containsKey(licenseId)) {
            return 0;
        }
        ClientCounter clientCounter = licenseIdClientCount.get(licenseId);
        Set<AuthSessionId> uniqueActiveSessions = findUniqueActiveSessions(connectionType, clientCounter);
        return uniqueActiveSessions.size();
    }

    @Override
    public synchronized int getConnectedApplicationCount(ConnectionType connectionType) {
        // The sets from all licenses are joined in one set, so an auth session reached through
        // several licenses counts once.
        Set<AuthSessionId> uniqueActiveSessions = new HashSet<>();
        Collection<ClientCounter> clientCounters = licenseIdClientCount.values();
        for (ClientCounter clientCounter : clientCounters) {
            uniqueActiveSessions.addAll(findUniqueActiveSessions(connectionType, clientCounter));
        }
        return uniqueActiveSessions.size();
    }

    /**
     * Picks the license's company sessions (every type for ALL, otherwise one type's set) and maps
     * each to the auth session its counter recorded. Each auth session is kept only if
     * getIgnoreForLicense is false and getConsumesLicense is true. Sessions with no counter, no
     * auth id or no registered session are skipped. Example: two company sessions sharing one
     * qualifying auth session give a set of size 1.
     */
    private Set<AuthSessionId> findUniqueActiveSessions(ConnectionType connectionType, ClientCounter clientCounter) {
        Set<AuthSessionId> uniqueActiveSessions = new HashSet<>();
        Collection<CompanySessionId> companySessionsIds;
        if ((ConnectionType.ALL.equals(connectionType))) {
            companySessionsIds = clientCounter.getAllClientIds();
        } else {
            companySessionsIds = clientCounter.getSet(connectionType);
        }
        // The registry is looked up from the container on each call, not held as a field.
        AuthSessionRegistry authSessionRegistry = FlexiContainer.getMainComponent(AuthSessionRegistry.class);

        for (CompanySessionId companySessionId : companySessionsIds) {
            ConnectionCounter connectionCounter = connectionCount.get(companySessionId);
            if (connectionCounter == null) continue;

            AuthSessionId authSessionId = connectionCounter.getAuthSessionId();
            if (authSessionId == null) continue;

            AuthSessionInfo session = authSessionRegistry.getSession(authSessionId);
            if (session == null) continue;

            boolean ignorovana = session.getIgnoreForLicense();
            boolean konzumujeLicenci = session.getConsumesLicense();
            if (!ignorovana && konzumujeLicenci) {
                uniqueActiveSessions.add(authSessionId);
            }
        }
        return uniqueActiveSessions;
    }

    @Override
    public synchronized int getAllConnectedApplicationCount(ConnectionType connectionType, String licenseId) {
        if (licenseIdClientCount.containsKey(licenseId)) {
            if (connectionType == ConnectionType.ALL) {
                return licenseIdClientCount.get(licenseId).getAllClientIds().size();
            }
            return licenseIdClientCount.get(licenseId).getClientsCount(connectionType);
        }
        return 0;
    }

    @Override
    public synchronized void clearForLicense(String licenseId) {
        ClientCounter clientCounter = licenseIdClientCount.get(licenseId);
        if (clientCounter == null) {
            return;
        }
        Collection<CompanySessionId> allClientIds = clientCounter.getAllClientIds();
        for (CompanySessionId companySessionId : allClientIds) {
            connectionCount.remove(companySessionId);
        }
        licenseIdClientCount.remove(licenseId);
    }

    @Override
    public synchronized int getAllConnectedApplicationCount(final ConnectionType connectionType) {
        if (connectionType == ConnectionType.ALL) {
            return connectionCount.size();
        }
        int cnt = 0;
        for (ConnectionCounter cc : connectionCount.values()) {
            if (cc.connectionType == connectionType) {
                ++cnt;
            }
        }
        return cnt;
    }

    @Override
    public synchronized boolean contains(CompanySessionId companySessionId) {
        return connectionCount.containsKey(companySessionId);
    }

    @Override
    public Collection<Connection> getConnectionList(final ConnectionType connectionType) {
        final Collection<Connection> out = new ArrayList<>();
        for (final Map.Entry<CompanySessionId, ConnectionCounter> client : this.connectionCount.entrySet()) {
            final ConnectionCounter conCounter = client.getValue();
            out.add(new Connection(client.getKey(), conCounter.get(), conCounter.getAuthSessionId(), conCounter.getUserName(), conCounter.getConnectionType()));
        }
        return out;
    }

    /**
     * Declared as an inner, non-static class because del reads the outer connectionCount.
     */
    private final class ClientCounter {
        private Map<ConnectionType, Set<CompanySessionId>> clientsIds = new HashMap<>();

        /**
         * Adds the client id to the set of its connection type.<br>
         *
         * @param companySessionId clientId
         * @param connectionType connection type of the client
         */
        private synchronized void add(final CompanySessionId companySessionId, ConnectionType connectionType) {
            if (!getSet(connectionType).contains(companySessionId)) {
                getSet(connectionType).add(companySessionId);
            }
        }

        /**
         * Removes the client id from all connection type sets once it has no connections left.<br>
         *
         * @param companySessionId clientId
         * @return true if no connection type has any client left
         */
        private synchronized boolean del(CompanySessionId companySessionId) {
            // Example: session A is registered under one type and B under another; deleting A's
            // last connection removes A, but B keeps its set non-empty, so the result is false.
            // With no sets at all, the result is true.
            boolean isEmpty = true;
            for (Map.Entry<ConnectionType, Set<CompanySessionId>> entry : clientsIds.entrySet()) {
                if (!connectionCount.containsKey(companySessionId)) {
                    entry.getValue().remove(companySessionId);
                }
                if (!entry.getValue().isEmpty()) {
                    isEmpty = false;
                }
            }
            return isEmpty;
        }

        /**
         * Returns the set of client ids for the connection type, creating it if missing.
         *
         * @return a set of client ids for the connection type
         */
        private synchronized Set<CompanySessionId> getSet(ConnectionType connectionType) {
            // Sets are created lazily, so even getClientsCount adds an empty set for the type;
            // empty sets still let del report the counter as empty.
            Set<CompanySessionId> set = clientsIds.get(connectionType);
            if (set == null) {
                set = new HashSet<>();
                clientsIds.put(connectionType, set);
            }
            return set;
        }

        public synchronized int getClientsCount(ConnectionType connectionType) {
            return getSet(connectionType).size();
        }

        /**
         * Returns an unmodifiable copy built on each call; a session registered under several
         * types appears once per type.
         */
        public List<CompanySessionId> getAllClientIds() {
            List<CompanySessionId> list = new ArrayList<>();
            for (Map.Entry<ConnectionType, Set<CompanySessionId>> entry : clientsIds.entrySet()) {
                list.addAll(entry.getValue());
            }
            return Collections.unmodifiableList(list);
        }
    }
}
