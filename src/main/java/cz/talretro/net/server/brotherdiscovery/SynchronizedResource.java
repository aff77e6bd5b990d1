/*
 * Base for serializable resources that carry an instance id, a version counter starting at 1 and a
 * last-update time. Subclasses call refreshIfNeeded when a value changes, which bumps the version
 * and time, and merge adopts another copy's version and time when that copy is newer.
 */
package cz.talretro.net.server.brotherdiscovery;

import cz.talretro.net.brotherdiscovery.DisplayTool;

import java.io.Serializable;
import java.util.Date;

import javax.xml.bind.annotation.XmlElement;

public abstract class SynchronizedResource implements Serializable {

    private final String uuid = null;


    private static final long serialVersionUID = -2849030614997697390L;

    final private String instanceId; // read-only val
    private int version;
    private Date lastUpdate;

    protected SynchronizedResource(String instanceId) {
        this.instanceId = instanceId;
        this.version = 1;
        this.lastUpdate = new Date();
    }

    /**
     * Compares with equals on the new value. Null to null or equal values leave state alone, while
     * "a" to "b" or "a" to null moves version 1 to 2 and resets lastUpdate.
     */
    protected <T> void refreshIfNeeded(T oldValue, T newValue) {
        if ((newValue == null && oldValue != null) ||
                (newValue != null && !newValue.equals(oldValue))) {
            this.version++;
            this.lastUpdate = new Date();
        }
    }

    @SuppressWarnings("unused")
    public String getUuid() {
        return uuid;
    }

    @XmlElement
    public String getInstanceId() {
        return instanceId;
    }

    @XmlElement
    public int getVersion() {
        return version;
    }

    @XmlElement
    public Date getLastUpdate() {
        return lastUpdate;
    }

    public String getLastUpdateAsString() {
        return DisplayTool.formatDifference(lastUpdate, new Date());
    }

    /**
     * Only a strictly higher version wins, and only version and time are copied. On a tie the
     * local copy is kept and false is returned.
     */
    protected boolean merge(SynchronizedResource other) {
        if (this.version < other.version) {
            this.version = other.version;
            this.lastUpdate = other.lastUpdate;
            return true;
        } else {
            return false;
        }
    }
}
