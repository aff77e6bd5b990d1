/*
 * Per-brother record kept by the discovery service: remote stub, address, last health state, sync
 * progress, and whether the entry is this node. It is exposed as XML through its annotated
 * getters, with the address flattened to a host string and the stub left out.
 */
package cz.talretro.net.server.brotherdiscovery;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.HostAndPort;
import cz.talretro.net.brotherdiscovery.HostState;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlTransient;

@XmlRootElement
@ImplicitProduces("text/html")
public final class BrotherState implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Highest change version received through syncBrother; 0 makes the first sync ask for
     * everything.
     */
    private long lastVersion = 0;

    private Date lastUpdate = new Date();

    private HostAndPort hostAndPort;

    private BrotherDiscovery discovery;

    /**
     * Holds an empty HostState until the first check result replaces it.
     */
    private HostState state = new HostState();

    /**
     * Set by the health-check callback when the remote uuid equals this server's id.
     */
    private boolean itsMyself = false;

    public BrotherState(BrotherDiscovery discovery, HostAndPort hostAndPort)
    {
        this.discovery = discovery;
        this.hostAndPort = hostAndPort;
    }

    public BrotherState()
    {

    }

    @XmlElement
    public long getLastVersion()
    {
        return lastVersion;
    }

    @XmlElement
    public Date getLastUpdate()
    {
        return lastUpdate;
    }

    @XmlTransient
    public HostAndPort getHostAndPort()
    {
        return hostAndPort;
    }

    @XmlElement
    public String getHost()
    {
        return hostAndPort.toString();
    }

    @XmlTransient
    public BrotherDiscovery getDiscovery()
    {
        return discovery;
    }

    public void setLastUpdate(Date lastUpdate)
    {
        this.lastUpdate = lastUpdate;
    }

    public void setLastVersion(long lastVersion)
    {
        this.lastVersion = lastVersion;
    }

    /**
     * Only the state accessors are synchronized; the other fields are plain.
     */
    @XmlElement
    public synchronized HostState getState()
    {
        return state;
    }

    public synchronized void setState(HostState state)
    {
        this.state = state;
    }

    public boolean getItsMyself()
    {
        return itsMyself;
    }

    public void setItsMyself(boolean itsMyself)
    {
        this.itsMyself = itsMyself;
    }

    @Override
    public String toString()
    {
        // Prints "?" when state has been set to null.
        return String.format("%s(%s)", hostAndPort, (state != null ? state.getState() : "?"));
    }
}
