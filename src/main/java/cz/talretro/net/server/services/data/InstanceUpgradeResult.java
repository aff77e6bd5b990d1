/*
 * Reports, as an "instanceUpgrade" XML element, how upgrading one instance went: its success flag,
 * new and old app server pools, duration, and per-company results that failed or were skipped.
 * JAXB reads it through the annotated getters. The constructor fills everything except message and
 * skipped. Skipped companies are attached afterwards through setSkipped.
 */
package cz.talretro.net.server.services.data;

import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "instanceUpgrade")
public class InstanceUpgradeResult {

    private String instanceId;
    private boolean success;
    private String appServerPool;
    private String appServerPoolOld;
    private String message;
    private long duration;
    private Collection<CompanyUpgradeResult> errors;
    private Collection<CompanyUpgradeResult> skipped;

	public InstanceUpgradeResult() {
    }

    /**
     * Leaves message and skipped null, so their elements are omitted from the XML until something
     * sets them.
     */
    public InstanceUpgradeResult(String instanceId, boolean success, String appServerPool, String appServerPoolOld, long duration, Collection<CompanyUpgradeResult> errors) {
        this.instanceId = instanceId;
        this.success = success;
        this.appServerPool = appServerPool;
        this.appServerPoolOld = appServerPoolOld;
        this.duration = duration;
        this.errors = errors;
    }

    @XmlElement
    public String getInstanceId() {
        return instanceId;
    }

    @XmlElement
    public boolean isSuccess() {
        return success;
    }

    @XmlElement
    public String getAppServerPool() {
        return appServerPool;
    }

    @XmlElement
    public String getAppServerPoolOld() {
        return appServerPoolOld;
    }

    @XmlElement
    public String getMessage() {
        return message;
    }

    @XmlElement
    public long getDuration() {
        return duration;
    }

    /**
     * Wraps the entries in one "errors" element, named after the property, with each failed
     * company as an "error" child; a null collection drops the wrapper entirely.
     */
    @XmlElementWrapper
    @XmlElement(name = "error")
    public Collection<CompanyUpgradeResult> getErrors() {
        return errors;
    }

    /**
     * Companies whose upgrade was not attempted, in one skipped element.
     */
    @XmlElementWrapper
    @XmlElement(name = "company")
    public Collection<CompanyUpgradeResult> getSkipped() {
        return skipped;
    }

    public void setSkipped(Collection<CompanyUpgradeResult> skipped) {
        this.skipped = skipped;
    }
}
