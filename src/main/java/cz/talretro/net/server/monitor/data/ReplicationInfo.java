package cz.talretro.net.server.monitor.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.net.brotherdiscovery.DisplayTool;

import java.io.Serializable;
import java.util.Date;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Tato třída reprezentuje sadu informací o stavu replikace jednoho klienta
 * 
 */
@XmlRootElement
@ImplicitProduces(MediaType.TEXT_HTML)
public class ReplicationInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * URL klienta.
     */
    private String url;
    /**
     * Čas poslední synchronizace v milisekundách.
     */
    private long lastSyncTimestamp;
    
    /**
     * lastSyncTimestamp is read as epoch milliseconds by getLastSyncTime. It is stored without any
     * check.
     */
    public ReplicationInfo(String url, long lastSyncTimestamp) {
        this.url = url;
        this.lastSyncTimestamp = lastSyncTimestamp;
    }
    
    /**
     * Leaves the timestamp at 0, so getLastSyncTime gives the epoch and the delay is measured from
     * then.
     */
    ReplicationInfo() {
        // Empty constructor for JAXB
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the lastSyncTimestamp
     */
    public long getLastSyncTimestamp() {
        return lastSyncTimestamp;
    }

    /**
     * @return the time of the last sync
     */
    public Date getLastSyncTime() {
        return new Date(lastSyncTimestamp);
    }

    /**
     * Time from the last sync up to now. It grows on every call until a newer timestamp is stored.
     */
    public String getDelayAsString() {
        return DisplayTool.formatDifferenceShort(getLastSyncTime(), new Date());
    }  
}
