/*
 * Records one pool connection's URL, user and creation time, and JAXB marshals it to XML, with
 * HTML as Jersey's implicit view. Age is worked out from the current clock on every read, so two
 * reads give different values.
 */
package cz.talretro.net.server.monitor.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.net.brotherdiscovery.DisplayTool;

import java.io.Serializable;
import java.util.Date;

import javax.ws.rs.core.MediaType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Immutable information about a connection in the pool.
 */
@XmlRootElement
@ImplicitProduces(MediaType.TEXT_HTML)
public class ConnInfo implements Serializable {
    private static final long serialVersionUID = 3649855340101662686L;
    private String url;
    private String user;
    private long startTime;
    
    /**
     * JAXB builds instances through this constructor, which leaves startTime at 0, so age and the
     * formatted age then count from the epoch.
     */
    ConnInfo() {
        // JAXB
    }
    
    public ConnInfo(String url, String user) {
        this.url = url;
        this.user = user;
        // The start moment is taken here rather than passed in, so age counts from when this
        // object was built.
        startTime = System.currentTimeMillis();
    }

    /**
     * @return the url
     */
    public String getUrl() {
        return url;
    }

    /**
     * @return the user
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the startTime
     */
    public Date getStartTime() {
        return new Date(startTime);
    }

    public long getAge() {
        return System.currentTimeMillis() - startTime;
    }

    public String getAgeAsString() {
        return DisplayTool.formatDifferenceShort(getStartTime(), new Date());
    }    
}
