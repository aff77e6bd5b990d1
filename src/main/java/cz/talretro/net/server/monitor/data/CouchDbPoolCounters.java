/*
 * Holds two counts for a CouchDB connection pool, the current connection count and its maximum.
 * Both are fixed at construction, read through the annotated getters that JAXB marshals, and
 * offered as HTML by Jersey.
 */
package cz.talretro.net.server.monitor.data;

import com.sun.jersey.api.view.ImplicitProduces;

import java.io.Serializable;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Sada čítačů poolu CouchDB připojení.
 * 
 */
@XmlRootElement
@ImplicitProduces(MediaType.TEXT_HTML)
public class CouchDbPoolCounters implements Serializable {
    private static final long serialVersionUID = -6249266311629413967L;
    private int connections;
    private int maxConnections;
    
    /**
     * Creates object with the given counters.
     */
    public CouchDbPoolCounters(int connections, int maxConnections) {
        this.connections = connections;
        this.maxConnections = maxConnections;
    }
    
    /**
     * JAXB uses this constructor, and both counts then stay 0.
     */
    CouchDbPoolCounters() {
        // Empty constructor for JAXB
    }

    @XmlElement
    public int getConnections() {
        return connections;
    }

    @XmlElement
    public int getMaxConnections() {
        return maxConnections;
    }
}
