package cz.talretro.net.server.monitor.data;

import com.sun.jersey.api.view.ImplicitProduces;

import java.io.Serializable;
import java.util.Collection;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;

/**
 * Tato třída reprezentuje sadu informací o stavu poolů připojení.
 * 
 */
@XmlRootElement
@ImplicitProduces(MediaType.TEXT_HTML)
public class ConnPoolInfo implements Serializable, ServerRelatedInfo {
    private static final long serialVersionUID = -9036842761168948080L;
    /**
     * Null until setServer is called. BY_SERVER_COMPARATOR calls compareTo on it, so set it before
     * sorting.
     */
    private String server;
    private Collection<ConnPool> connPools;
    
    /**
     * Creates object with the given set of fields and remaining
     * unspecified fields set to {@code null}.
     */
    public ConnPoolInfo(Collection<ConnPool> connPools) {
        // The collection is stored as given, not copied.
        this.connPools = connPools;
    }
    
    ConnPoolInfo() {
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
     */
    public void setServer(String server) {
        this.server = server;
    }

    /**
     * Wraps the list as a conn-pools element with one conn-pool child per pool.
     */
    @XmlElementWrapper(name="conn-pools")
    @XmlElement(name="conn-pool")
    public Collection<ConnPool> getConnPools() {
        return connPools;
    }

    public void setConnPools(Collection<ConnPool> connPools) {
        this.connPools = connPools;
    }

    @Override
    public String toString() {
        return ReflectionToStringBuilder.toString(this);
    }
}
