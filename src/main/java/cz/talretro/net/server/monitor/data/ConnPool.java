package cz.talretro.net.server.monitor.data;

import com.sun.jersey.api.view.ImplicitProduces;

import java.io.Serializable;
import java.util.Collection;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Tato třída reprezentuje sadu informací o stavu poolu připojení.
 * 
 */
@XmlRootElement
@ImplicitProduces(MediaType.TEXT_HTML)
public class ConnPool implements Serializable {
    /**
     * Plain holder of a pool snapshot. Constructor and setters accept any value, so the counts
     * need not agree with each other; for example, busy may exceed total.
     */
    private static final long serialVersionUID = -9036842761168948080L;
    /**
     * Počet právě používaných připojení k databázi.
     */
    private int numBusyConnectionsAllUsers;
    /**
     * Celkový počet připojení k databázi.
     */
    private int numConnectionsAllUsers;
    /**
     * Maximální velikost poolu
     */
    private int maxPoolSize;
    /**
     * Number of unused and available pooled connections managed by the DataSource
     */
    private int idleConnections;
    
    private boolean debugUnreturnedConnectionStackTraces;
    /**
     * Jméno DS
     */
    private String key;
    /**
     * ID instance.
     */
    private String instanceId;
    /**
     * ID firmy.
     */
    private String companyId;
    /**
     * Popis.
     */
    private String description;
    /**
     * Maximální stáří připojení.
     */
    private int maxConnectionAge;
    /**
     * Maximální doba nečinnosti připojení.
     */
    private int maxIdleTime;
    /**
     * Number of unclosed but unused and available pooled connections, 
     * which are still associated with PooledConnection objects managed by
     * the PooledDataSource and which have been forgotten by their clients. 
     */
    private int numUnclosedOrphanedConnectionsAllUsers;
    /**
     * user and the two failed-check counters are independent of the AllUsers counts; nothing here
     * keeps them consistent. The failed-check counters are long while the other counts are int.
     */
    private String user;
    private long numFailedCheckinsDefaultUser;
    private long numFailedCheckoutsDefaultUser;
    /**
     * Aktivní spojení
     */
    private Collection<ConnInfo> connections;
    
    /**
     * JAXB needs a no-argument constructor. It leaves every field at its default (null, 0 or
     * false) until the setters run.
     */
    ConnPool() {
        // Empty constructor for JAXB
    }
    
    /**
     * Parameter order differs from field order: connections comes fourth and the counters follow
     * it. Many neighbours are ints, so swapped arguments still compile. Every value is stored as
     * given, with no range check.
     */
    public ConnPool(String key, String instanceId, String companyId, Collection<ConnInfo> connections,
            int numBusyConnectionsAllUsers, int numConnectionsAllUsers, int maxPoolSize, int idleConnections,
            boolean debugUnreturnedConnectionStackTraces, String description, int maxConnectionAge, int maxIdleTime,
            int numUnclosedOrphanedConnectionsAllUsers, String user, long numFailedCheckinsDefaultUser,
            long numFailedCheckoutsDefaultUser) {
        this.key = key;
        this.instanceId = instanceId;
        this.companyId = companyId;
        // The collection is kept by reference, not copied, so later changes by the caller show
        // through getConnections.
        this.connections = connections;
        this.numBusyConnectionsAllUsers = numBusyConnectionsAllUsers;
        this.numConnectionsAllUsers = numConnectionsAllUsers;
        this.maxPoolSize = maxPoolSize;
        this.idleConnections = idleConnections;
        this.debugUnreturnedConnectionStackTraces = debugUnreturnedConnectionStackTraces;
        this.description = description;
        this.maxConnectionAge = maxConnectionAge;
        this.maxIdleTime = maxIdleTime;
        this.numUnclosedOrphanedConnectionsAllUsers = numUnclosedOrphanedConnectionsAllUsers;
        this.user = user;
        this.numFailedCheckinsDefaultUser = numFailedCheckinsDefaultUser;
        this.numFailedCheckoutsDefaultUser = numFailedCheckoutsDefaultUser;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @param key the key to set
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * @return the numBusyConnectionsAllUsers
     */
    public int getNumBusyConnectionsAllUsers() {
        return numBusyConnectionsAllUsers;
    }

    /**
     * @param numBusyConnectionsAllUsers the numBusyConnectionsAllUsers to set
     */
    public void setNumBusyConnectionsAllUsers(int numBusyConnectionsAllUsers) {
        this.numBusyConnectionsAllUsers = numBusyConnectionsAllUsers;
    }

    /**
     * @return the numConnectionsAllUsers
     */
    public int getNumConnectionsAllUsers() {
        return numConnectionsAllUsers;
    }

    /**
     * @param numConnectionsAllUsers the numConnectionsAllUsers to set
     */
    public void setNumConnectionsAllUsers(int numConnectionsAllUsers) {
        this.numConnectionsAllUsers = numConnectionsAllUsers;
    }

    /**
     * @return the maxPoolSize
     */
    public int getMaxPoolSize() {
        return maxPoolSize;
    }

    /**
     * @param maxPoolSize the maxPoolSize to set
     */
    public void setMaxPoolSize(int maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * @return the instanceId
     */
    public String getInstanceId() {
        return instanceId;
    }

    /**
     * @param instanceId the instanceId to set
     */
    public void setInstanceId(String instanceId) {
        this.instanceId = instanceId;
    }

    /**
     * @return the companyId
     */
    public String getCompanyId() {
        return companyId;
    }

    /**
     * @param companyId the companyId to set
     */
    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    /**
     * @return the connections
     */
    public Collection<ConnInfo> getConnections() {
        // Returns the stored reference itself, so callers can change the pool's contents. There is
        // no setter for it.
        return connections;
    }

    /**
     * @return the maxConnectionAge
     */
    public int getMaxConnectionAge() {
        return maxConnectionAge;
    }

    /**
     * @param maxConnectionAge the maxConnectionAge to set
     */
    public void setMaxConnectionAge(int maxConnectionAge) {
        this.maxConnectionAge = maxConnectionAge;
    }

    /**
     * @return the maxIdleTime
     */
    public int getMaxIdleTime() {
        return maxIdleTime;
    }

    /**
     * @param maxIdleTime the maxIdleTime to set
     */
    public void setMaxIdleTime(int maxIdleTime) {
        this.maxIdleTime = maxIdleTime;
    }

    /**
     * @return the idleConnections
     */
    public int getIdleConnections() {
        return idleConnections;
    }

    /**
     * @param idleConnections the idleConnections to set
     */
    public void setIdleConnections(int idleConnections) {
        this.idleConnections = idleConnections;
    }

    /**
     * @return the numUnclosedOrphanedConnectionsAllUsers
     */
    public int getNumUnclosedOrphanedConnectionsAllUsers() {
        return numUnclosedOrphanedConnectionsAllUsers;
    }

    /**
     * @param numUnclosedOrphanedConnectionsAllUsers the numUnclosedOrphanedConnectionsAllUsers to set
     */
    public void setNumUnclosedOrphanedConnectionsAllUsers(
            int numUnclosedOrphanedConnectionsAllUsers) {
        this.numUnclosedOrphanedConnectionsAllUsers = numUnclosedOrphanedConnectionsAllUsers;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user the user to set
     */
    public void setUser(String user) {
        this.user = user;
    }

    /**
     * @return the numFailedCheckinsDefaultUser
     */
    public long getNumFailedCheckinsDefaultUser() {
        return numFailedCheckinsDefaultUser;
    }

    /**
     * @param numFailedCheckinsDefaultUser the numFailedCheckinsDefaultUser to set
     */
    public void setNumFailedCheckinsDefaultUser(long numFailedCheckinsDefaultUser) {
        this.numFailedCheckinsDefaultUser = numFailedCheckinsDefaultUser;
    }

    /**
     * @return the numFailedCheckoutsDefaultUser
     */
    public long getNumFailedCheckoutsDefaultUser() {
        return numFailedCheckoutsDefaultUser;
    }

    /**
     * @param numFailedCheckoutsDefaultUser the numFailedCheckoutsDefaultUser to set
     */
    public void setNumFailedCheckoutsDefaultUser(long numFailedCheckoutsDefaultUser) {
        this.numFailedCheckoutsDefaultUser = numFailedCheckoutsDefaultUser;
    }

    /**
     * @return the debugUnreturnedConnectionStackTraces
     */
    public boolean isDebugUnreturnedConnectionStackTraces() {
        return debugUnreturnedConnectionStackTraces;
    }

    /**
     * @param debugUnreturnedConnectionStackTraces the debugUnreturnedConnectionStackTraces to set
     */
    public void setDebugUnreturnedConnectionStackTraces(
            boolean debugUnreturnedConnectionStackTraces) {
        this.debugUnreturnedConnectionStackTraces = debugUnreturnedConnectionStackTraces;
    }

    @Override
    public String toString() {
        // Reflection lists every field, including each ConnInfo in connections, so the text grows
        // with the connection count.
        return ReflectionToStringBuilder.toString(this);
    }
}
