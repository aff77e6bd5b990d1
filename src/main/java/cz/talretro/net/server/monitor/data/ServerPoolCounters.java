/*
 * Snapshot of the server thread pool taken as nine counts: thread bounds, live and idle threads,
 * queue fill and limit, and JDBC threads with their maximum. All are set once by the constructor
 * and read through getters, and JAXB marshals every getter marked with @XmlElement.
 */
package cz.talretro.net.server.monitor.data;

import com.sun.jersey.api.view.ImplicitProduces;

import java.io.Serializable;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sada čítačů threadového poolu serveru.
 * 
 */
@XmlRootElement
@ImplicitProduces(MediaType.TEXT_HTML)
public class ServerPoolCounters implements Serializable {
    private static final long serialVersionUID = -481084102050845901L;
    private int minThreads;
    private int maxThreads;
    private int threads;
    private int threadsMax;
    private int idleThreads;
    private int queueSize;
    private int queueMaxSize;
    private int jdbcThreads;
    private int jdbcThreadsMax;
    
    /**
     * Creates object with the given set of fields.
     */
    public ServerPoolCounters(int minThreads, int maxThreads, int threads, int threadsMax,
                        int idleThreads, int queueSize, int queueMaxSize, int jdbcThreads, int jdbcThreadsMax) {
        this.minThreads = minThreads;
        this.maxThreads = maxThreads;
        this.threads = threads;
        this.threadsMax = threadsMax;
        this.idleThreads = idleThreads;
        this.queueSize = queueSize;
        this.queueMaxSize = queueMaxSize;
        this.jdbcThreads = jdbcThreads;
        this.jdbcThreadsMax = jdbcThreadsMax;
    }
    
    /**
     * JAXB uses this constructor, which leaves every count at 0.
     */
    ServerPoolCounters() {
        // Empty constructor for JAXB
    }

    @XmlElement
    public int getMinThreads() {
        return minThreads;
    }

    @XmlElement
    public int getMaxThreads() {
        return maxThreads;
    }

    @XmlElement
    public int getThreads() {
        return threads;
    }

    @XmlElement
    public int getIdleThreads() {
        return idleThreads;
    }

    @XmlElement
    public int getQueueSize() {
        return queueSize;
    }

    /**
     * Kept only for its XML element; it reads no field and always reports -1, while queueMaxSize
     * carries the queue limit.
     */
    @Deprecated
    @XmlElement
    public int getMaxQueued() {
        return -1;
    }

    @XmlElement
    public int getJdbcThreads() {
        return jdbcThreads;
    }

    @XmlElement
    public int getJdbcThreadsMax() {
        return jdbcThreadsMax;
    }

    @XmlElement
    public int getQueueMaxSize() {
        return queueMaxSize;
    }

    public int getThreadsMax() {
        return threadsMax;
    }
}
