/*
 * Captures a one-time snapshot of the web-hook machinery on one server for JAXB marshalling and,
 * through Jersey's implicit views, HTML rendering. The public constructor pulls all values from
 * the server configuration, the database change watcher and the hook processor, and nothing is
 * refreshed afterwards. Nested adapters turn the interface-typed resource list and the untyped
 * status maps into concrete elements. getStatus regroups the flags and the three status maps into
 * one ordered map for display.
 */
package cz.talretro.net.server.monitor.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.InstanceCompanyKeys;
import cz.talretro.api.ServerConfiguration;
import cz.talretro.net.server.events.DbDataChangesWatcher;
import cz.talretro.net.server.events.HookProcessor;
import cz.talretro.util.WatchingThread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlValue;
import javax.xml.bind.annotation.adapters.XmlAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * Field access makes JAXB read and write the private fields directly, so the annotations on the
 * fields, not the getters, decide the XML shape.
 */
@XmlRootElement
@ImplicitProduces("text/html")
@XmlAccessorType(XmlAccessType.FIELD)
public class WebHookInfo implements Serializable, ServerRelatedInfo {
    private static final long serialVersionUID = 7929859994970804226L;
    private String server;
    private long priority;
    private boolean enabled;
    private boolean dedicated;
    private long currentWatcherPriority;
    private WatchingThread.State watchingState;
    @XmlElementWrapper(name = "watchedResources")
    @XmlElement(name = "resource")
    @XmlJavaTypeAdapter(InstanceCompanyKeysImpl.Adapter.class)
    private List<InstanceCompanyKeys> watchedResources;
    private String fetchingChangesExecutorState;
    private String firingHooksExecutorState;
    /**
     * Each status map is written as a list of name/value property elements, and after a round trip
     * every value comes back as a string.
     */
    @XmlElement(name = "notifyHooksStatus")
    @XmlJavaTypeAdapter(StatusMapAdapter.class)
    private Map<String, Object> nhStatus;
    @XmlElement(name = "firingHooksStatus")
    @XmlJavaTypeAdapter(StatusMapAdapter.class)
    private Map<String, Object> fhStatus;
    @XmlElement(name = "httpClientStatus")
    @XmlJavaTypeAdapter(StatusMapAdapter.class)
    private Map<String, Object> hcStatus;
    @XmlElementWrapper(name = "notifyingCompanies")
    @XmlElement(name = "company")
    private List<String> currentlyNotifyingCompanies;
    @XmlElementWrapper(name = "scheduledHooks")
    @XmlElement(name = "hook")
    private List<String> currentlyScheduledHooks;
    @XmlElementWrapper(name = "firingHooks")
    @XmlElement(name = "hook")
    private List<String> currentlyFiringHooks;

    /**
     * No-argument constructor for JAXB unmarshalling; it leaves every field null, false or zero.
     */
    WebHookInfo() {}

    /**
     * The maps and lists are stored as the watcher and processor return them, with no copy made
     * here.
     */
    public WebHookInfo(String server, long priority, ServerConfiguration cfg,
            DbDataChangesWatcher changesWatcher, HookProcessor hookProcessor) {
        this.server = server;
        this.priority = priority;
        this.enabled = cfg.getEnableHooks();
        this.dedicated = cfg.isHooksProcessor();
        this.currentWatcherPriority = changesWatcher.getCurrent();
        this.watchingState = changesWatcher.getWatchingState();
        this.watchedResources = changesWatcher.getWatchedResources();
        this.nhStatus = hookProcessor.getNotifyHooksStats();
        this.fhStatus = hookProcessor.getFiringHooksStats();
        this.hcStatus = hookProcessor.getHttpClientStats();
        this.currentlyNotifyingCompanies = hookProcessor.getCurrentlyNotifyingCompanies();
        this.currentlyScheduledHooks = hookProcessor.getCurrentlyScheduledHooks();
        this.currentlyFiringHooks = hookProcessor.getCurrentlyFiringHooks();
    }

    @Override
    public String getServer() {
        return server;
    }

    /**
     * A LinkedHashMap keeps insertion order, so the watching state comes first and the three
     * status maps come last. watchingState is dereferenced unconditionally, so a null state throws
     * NullPointerException here.
     */
    public Map<String, Object> getStatus() {
        Map<String, Object> status = new LinkedHashMap<>();
        status.put("webHooksInfo.status.watchingState", watchingState.toString());
        status.put("webHooksInfo.status.enabled", enabled);
        status.put("webHooksInfo.status.dedicated", dedicated);
        status.put("webHooksInfo.status.priority", priority);
        status.put("webHooksInfo.status.currentWatcherPriority", currentWatcherPriority);
        status.put("webHooksInfo.status.notifyHooksExecutor", nhStatus);
        status.put("webHooksInfo.status.firingHooksExecutor", fhStatus);
        status.put("webHooksInfo.status.httpClient", hcStatus);
        return status;
    }

    public String getFetchingChangesExecutorState() {
        return fetchingChangesExecutorState;
    }

    public String getFiringHooksExecutorState() {
        return firingHooksExecutorState;
    }

    public List<String> getCurrentlyNotifyingCompanies() {
        return currentlyNotifyingCompanies;
    }

    public List<String> getCurrentlyScheduledHooks() {
        return currentlyScheduledHooks;
    }

    public List<String> getCurrentlyFiringHooks() {
        return currentlyFiringHooks;
    }

    public List<InstanceCompanyKeys> getWatchedResources() {
        return watchedResources;
    }

    static class InstanceCompanyKeysImpl implements InstanceCompanyKeys {
        @XmlAttribute
        String instanceId;
        @XmlAttribute
        String companyId;

        InstanceCompanyKeysImpl() {}

        /**
         * Copies both ids out of any InstanceCompanyKeys, so the marshalled element does not
         * depend on the source implementation.
         */
        InstanceCompanyKeysImpl(InstanceCompanyKeys v) {
            this.instanceId = v.getInstanceId();
            this.companyId = v.getCompanyId();
        }

        @Override
        public String getInstanceId() {
            return instanceId;
        }

        @Override
        public String getCompanyId() {
            return companyId;
        }

        static class Adapter extends XmlAdapter<InstanceCompanyKeysImpl, InstanceCompanyKeys> {
            @Override
            public InstanceCompanyKeys unmarshal(InstanceCompanyKeysImpl v) throws Exception {
                // The unmarshalled object already implements the interface, so it is returned as
                // is.
                return v;
            }

            @Override
            public InstanceCompanyKeysImpl marshal(InstanceCompanyKeys v) throws Exception {
                return new InstanceCompanyKeysImpl(v);
            }
        }
    }

    /**
     * Converts Map<String, Object> to and from a list of property elements, because JAXB has no
     * direct binding for a map with untyped values.
     */
    static class StatusMapAdapter extends XmlAdapter<StatusMapAdapter.AdaptedMap, Map<String, Object>> {

        static class AdaptedMap {
            @XmlElement(name = "property")
            List<Property> entries;

            /**
             * JAXB needs this constructor; it starts with an empty list that unmarshalling fills.
             */
            AdaptedMap() {this(0);}

            AdaptedMap(int size) {
                this.entries = new ArrayList<>(size);
            }
        }

        static class Property {
            @XmlAttribute(name = "name")
            String key;
            /**
             * The key becomes the name attribute and the value the element's text, so the entry
             * k=3 is written as a property named k with text 3.
             */
            @XmlValue
            String value;

            Property() {}

            Property(String key, String value) {
                this.key = key;
                this.value = value;
            }
        }

        @Override
        public AdaptedMap marshal(Map<String, Object> map) throws Exception {
            AdaptedMap adaptedMap = new AdaptedMap(map.size());
            for (Map.Entry<String, Object> e : map.entrySet()) {
                // String.valueOf turns a null value into the text "null" and any other object into
                // its toString, so the number 3 becomes "3".
                adaptedMap.entries.add(new Property(e.getKey(), String.valueOf(e.getValue())));
            }
            return adaptedMap;
        }

        @Override
        public Map<String, Object> unmarshal(AdaptedMap adaptedMap) throws Exception {
            List<Property> entries = adaptedMap.entries;
            // Rebuilds a plain HashMap, so document order is lost and every value is a String: the
            // "3" written above comes back as text, not a number. A repeated name keeps its last
            // value.
            Map<String, Object> map = new HashMap<>(entries.size());
            for (Property e : entries) {
                map.put(e.key, e.value);
            }
            return map;
        }
    }
}
