/*
 * Tracks one server thread for monitoring. A new record starts in CONNECTING with its start time,
 * requestStarted moves it to RUNNING and resets the request timers, and requestFinished moves it
 * to TERMINATING and stamps the finish time. Request times read the finish stamp once it is set
 * and the current clock before that, so an unfinished request shows a growing duration. Equality
 * and hashing rest on the thread name alone.
 */
package cz.talretro.net.server.monitor.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.net.brotherdiscovery.DisplayTool;
import cz.talretro.net.server.monitor.ServerThreadPoolMonitor;

import java.io.Serializable;
import java.util.Date;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Informace o jednom vlákně serveru.
 * 
 */
@XmlRootElement(name="threadInfo")
@ImplicitProduces(MediaType.TEXT_HTML)
public class ServerThreadInfo implements Serializable {
    private static final long serialVersionUID = -9092838909361855333L;
    
    /** Prázdná instance */
    public static final ServerThreadInfo VOID = new ServerThreadInfo();

    /**
     * requestStarted sets RUNNING without checking the state, so a TERMINATING record can go back
     * to RUNNING.
     */
    public enum ThreadState {
        /**
         * After the thread has started.
         */
        CONNECTING,
        /**
         * During processing of a single request or entire session.
         */
        RUNNING,
        /**
         * After all request processing, before terminating.
         */
        TERMINATING
    }
    
    private String server;
    private String thread;
    private ServerThreadPoolMonitor.ThreadType type;
    private String remoteAddr;
    private ThreadState state;
    private long startTime;

    private String request;
    private String user;
    
    private Long requestStartTime;
    private Long requestFinishTime;
    
    public ServerThreadInfo(String thread, ServerThreadPoolMonitor.ThreadType type) {
        // Both arguments are required; a null throws NullPointerException before any field is set.
        if (thread == null)
            throw new NullPointerException("thread is null");
        if (type == null)
            throw new NullPointerException("type is null");
        this.thread = thread;
        this.type = type;
        this.state = ThreadState.CONNECTING;
        this.startTime = System.currentTimeMillis();
    }
    
    /**
     * JAXB and VOID use this constructor, leaving thread, type and state null and startTime 0.
     */
    ServerThreadInfo() {
        // Empty constructor for JAXB
    }

    /**
     * @return the server
     */
    @XmlElement
    public String getServer() {
        return server;
    }

    /**
     * @param server the server to set
     */
    public void setServer(String server) {
        this.server = server;
    }

    @XmlElement
    public String getThread() {
        return thread;
    }

    @XmlElement
    public ServerThreadPoolMonitor.ThreadType getType() {
        return type;
    }

    @XmlElement
    public String getRemoteAddr() {
        return remoteAddr;
    }
    
    public void setRemoteAddr(String addr) {
        remoteAddr = addr;
    }

    @XmlElement
    public ThreadState getState() {
        return state;
    }

    @XmlElement
    public Date getStartTime() {
        return new Date(startTime);
    }
    
    @XmlElement
    public long getDuration() {
        // Recomputed on each read, so the marshalled value depends on when serialization happens.
        return System.currentTimeMillis() - startTime;
    }

    public String getDurationAsString() {
        return DisplayTool.formatDifferenceShort(getStartTime(), new Date());
    }

    /**
     * @return the currently processing request
     */
    @XmlElement
    public String getRequest() {
        return request;
    }

    /**
     * @return the user
     */
    @XmlElement
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    @XmlElement
    public Date getRequestStartTime() {
        if (requestStartTime == null)
            return null;
        return new Date(requestStartTime);
    }

    public Date getRequestFinishTime() {
        // Returns null until a request has started, and the current time while it is still
        // running.
        if (requestStartTime == null)
            return null;
        return new Date(getRequestFinishTimestamp());
    }
    
    private long getRequestFinishTimestamp() {
        return requestFinishTime != null
            ? requestFinishTime : System.currentTimeMillis();
    }
    
    @XmlElement
    public Long getRequestDuration() {
        if (requestStartTime == null)
            return null;
        // Example: a request started at 10,000 reads 250 at clock 10,250; after it finishes at
        // 10,400 it stays at 400.
        return getRequestFinishTimestamp() - requestStartTime;
    }

    public String getRequestDurationAsString() {
        if (requestStartTime == null)
            return null;
        long d = getRequestDuration();
        // Spans under a second print as milliseconds, so 250 gives "250 ms"; longer ones go to
        // DisplayTool between the start and finish times.
        if (d < 1000L)
            return String.format("%,d ms", d);
        return DisplayTool.formatDifferenceShort(
                getRequestStartTime(), getRequestFinishTime());
    }

    /**
     * Called when a new request starts.
     * 
     * @param request New value of field {@code request}
     */
    public void requestStarted(String request) {
        this.state = ThreadState.RUNNING;
        this.request = request;
        this.requestStartTime = System.currentTimeMillis();
        // Clearing the finish stamp makes the duration run live again when a record is reused for
        // the next request.
        this.requestFinishTime = null;
    }

    /**
     * Replaces only the request text; state and timers are left alone.
     */
    public void updateRequest(String request) {
        this.request = request;
    }
    
    /** Called when the request has finished */
    public void requestFinished() {
        this.state = ThreadState.TERMINATING;
        // requestStartTime is kept, so the duration freezes at the finished span.
        this.requestFinishTime = System.currentTimeMillis();
    }

    @Override
    public int hashCode() {
        // Uses only the thread name, matching equals, so records with the same name hash alike
        // whatever their state or times.
        return thread == null ? 0 : thread.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The getClass check, not instanceof, means an instance of a subclass is never equal to a
        // plain ServerThreadInfo.
        if (obj == null || obj.getClass() != getClass())
            return false;
        ServerThreadInfo other = (ServerThreadInfo) obj;
        if (thread == null) {
            if (other.thread != null)
                return false;
        }
        else if (!thread.equals(other.thread))
            return false;
        return true;
    }  
}
