/*
 * Carries requested changes for one instance to InstanceRegistry.updateInstance; InstanceResource
 * fills id and its query parameters, leaving fingerprint and regex fields null.
 */
package cz.talretro.net.server.services.cloud;

import java.util.Set;

public class InstanceUpdate {
    public String id;
    public Set<String> addHosts;
    public Set<String> addPorts;
    public String setAuthClass;
    public String setDbServerPool;
    public String setAppServerPool;
    public String parentInstance;
    public String adminKeyFingerprint;
    public String caCertFingerprint;
    public String caCommonNameRegex;
    public Boolean blocked;
}
