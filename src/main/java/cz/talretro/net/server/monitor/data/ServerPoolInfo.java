package cz.talretro.net.server.monitor.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.net.server.events.MailEventLoop;
import cz.talretro.net.server.events.MainEventLoop;

import java.io.Serializable;
import java.util.Collection;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tato třída reprezentuje sadu informací o stavu threadového poolu
 * http serveru.
 * 
 */
@XmlRootElement
@ImplicitProduces(MediaType.TEXT_HTML)
public class ServerPoolInfo implements Serializable, ServerRelatedInfo {
    private static final long serialVersionUID = -9036842761168948080L;
    /**
     * Null until setServer is called. BY_SERVER_COMPARATOR needs it set before sorting.
     */
    private String server;
    private ServerPoolCounters serverPoolCounters;
    private CouchDbPoolCounters couchDbPoolCounters;
    
    private int mainEventLoopQueueSize;
    private int mailEventLoopQueueSize;
    
    /**
     * JAXB writes this field as a threads element with one thread child per entry.
     */
    @XmlElementWrapper(name="threads")
    @XmlElement(name="thread")
    private Collection<ServerThreadInfo> threadList;
    
    /**
     * Creates object with the given set of fields and remaining
     * unspecified fields set to {@code null}.
     */
    public ServerPoolInfo(ServerPoolCounters serverCounters, Collection<ServerThreadInfo> threadList) {
        this.serverPoolCounters = serverCounters;
        this.threadList = threadList;
        // Both event-loop queue sizes are sampled once here; later calls return this snapshot, not
        // live values. The no-argument constructor skips this and leaves both at 0.
        mainEventLoopQueueSize = MainEventLoop.get().getQueueSize();
        mailEventLoopQueueSize = MailEventLoop.get().getQueueSize();
    }
    
    ServerPoolInfo() {
        // Empty constructor for JAXB
    }

    /**
     * @return the server
     */
    @Override
    public String getServer() {
        return server;
    }

    /**
     * @param server the server to set
     * @return Self
     */
    public ServerPoolInfo setServer(String server) {
        // Returns this so the call can be chained.
        this.server = server;
        return this;
    }

    /**
     * @return the metrics
     */
    public ServerPoolCounters getServerPoolCounters() {
        return serverPoolCounters;
    }

    public void setServerPoolCounters(ServerPoolCounters counters) {
        this.serverPoolCounters = counters;
    }

    /**
     * @return the metrics
     */
    public CouchDbPoolCounters getCouchDbPoolCounters() {
        return couchDbPoolCounters;
    }

    public void setCouchDbPoolCounters(CouchDbPoolCounters couchDbPoolCounters) {
        this.couchDbPoolCounters = couchDbPoolCounters;
    }

    /**
     * @return the mainEventLoopQueueSize
     */
    public int getMainEventLoopQueueSize() {
        return mainEventLoopQueueSize;
    }

    /**
     * @return the mailEventLoopQueueSize
     */
    public int getMailEventLoopQueueSize() {
        return mailEventLoopQueueSize;
    }

    /**
     * @return the threadList
     */
    public Collection<ServerThreadInfo> getThreadList() {
        return threadList;
    }

    /**
     * Throws NullPointerException when threadList is null, as after the no-argument constructor or
     * when null was passed in.
     */
    public int getThreadListSize() {
        return threadList.size();
    }

    /**
     * Nulls both counter objects so JAXB leaves them out of later output. The queue sizes and
     * thread list stay as they are.
     */
    public void removeCounters() {
        setServerPoolCounters(null);
        setCouchDbPoolCounters(null);        
    }
}
