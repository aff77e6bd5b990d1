/*
 * Builds lookup tables once, at class load, from every EvidenceType constant to one shared
 * ResourceMapping, keyed by primary path, by each alias path and by the type itself. Callers pick
 * a table by path, by alias or by type. The chosen mapping lazily loads the resource class named
 * by the type, and getEvidenceForMapping then instantiates that class and calls setup with the
 * company resource's user context and the request's security and URI data. A lookup that matches
 * nothing returns null, and the factory methods pass that null on instead of creating a resource.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.EvidenceType;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

/**
 * Maps evidence paths, alias paths and types to their resource classes.
 * @see EvidenceType
 */
public class EvidenceMapping {

    /**
     * Pairs one EvidenceType with its resource class, which is resolved by name on first use and
     * then cached in resourceClass.
     */
    public static class ResourceMapping {
        private Class<? extends EvidenceResource> resourceClass;
        private EvidenceType evidenceType;
        public ResourceMapping(EvidenceType evidenceType) {
            this.evidenceType = evidenceType;
        }
        public Class<? extends EvidenceResource> getResourceClass() {
            if (resourceClass == null) {
                try {
                    // A class name that does not resolve fails only here, on first use, wrapped in
                    // a RuntimeException.
                    resourceClass = (Class<? extends EvidenceResource>)Class.forName(evidenceType.getResourceClass());
                } catch (ClassNotFoundException e) {
                    throw new RuntimeException(e);
                }
            }
            return resourceClass;
        }
        public EvidenceType getEvidenceType() {
            return evidenceType;
        }
        public String getPath() {
            return getEvidenceType().getPath();
        }
        public String[] getAliasPaths() {
            return getEvidenceType().getAliasPaths();
        }
    }

    /**
     * Primary paths and alias paths live in separate maps, but the static block keeps them
     * disjoint, so one string routes to at most one type.
     */
    private static Map<String, ResourceMapping> mapping = new HashMap<String, ResourceMapping>();
    private static Map<EvidenceType, ResourceMapping> evidencesTypes = new HashMap<EvidenceType, ResourceMapping>();
    private static Map<String, ResourceMapping> aliasMapping = new HashMap<String, ResourceMapping>();

    static {
        for (EvidenceType type : EvidenceType.values()) {
            ResourceMapping rm = new ResourceMapping(type);
            // A path already used as a primary or alias path aborts class initialisation. The
            // primary path is stored before the aliases are checked, so an alias equal to its own
            // type's path is rejected too.
            if (mapping.containsKey(type.getPath()) || aliasMapping.containsKey(type.getPath())) {
                throw new IllegalArgumentException("Duplicate mapping for " + type);
            }
            mapping.put(type.getPath(), rm);
            evidencesTypes.put(type, rm);
            for (String alias : type.getAliasPaths()) {
                if (aliasMapping.containsKey(alias) || mapping.containsKey(alias)) {
                    throw new IllegalArgumentException("Duplicate mapping for " + type);
                }
                aliasMapping.put(alias, rm);
            }
        }

    }

    public static ResourceMapping getMappingForPath(String path) {
        return mapping.get(path);
    }

    public static ResourceMapping getMappingForAliases(String path) {
        return aliasMapping.get(path);
    }

    public static ResourceMapping getMappingForType(EvidenceType evidenceType) {
        return evidencesTypes.get(evidenceType);
    }

	/**
	 * Needs the resource class to have an accessible no-argument constructor, and each call
	 * creates a fresh instance.
	 */
	private static EvidenceResource getEvidenceForMapping(CompanyResource companyResource, ResourceMapping mapping,
                                                 SecurityContext securityContext, UriInfo uriInfo) {
        EvidenceResource er;
        try {
            if (mapping == null) return null;
            er = mapping.getResourceClass().newInstance();
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        er.setup(companyResource.getUserContext(), mapping.getPath(), mapping.getEvidenceType(), companyResource, securityContext, uriInfo);
        return er;
    }

    public static EvidenceResource getEvidenceForPath(CompanyResource companyResource, String path, SecurityContext securityContext,
                                               UriInfo uriInfo) {
        ResourceMapping mapping = getMappingForPath(path);
        return getEvidenceForMapping(companyResource, mapping, securityContext, uriInfo);
    }

    public static EvidenceResource getEvidenceForAliases(CompanyResource companyResource, String path, SecurityContext securityContext,
                                                  UriInfo uriInfo) {
        ResourceMapping mapping = getMappingForAliases(path);
        return getEvidenceForMapping(companyResource, mapping, securityContext, uriInfo);
    }

    public static EvidenceResource getEvidenceForType(CompanyResource companyResource, EvidenceType evidenceType,
                                               SecurityContext securityContext, UriInfo uriInfo) {
        ResourceMapping mapping = getMappingForType(evidenceType);
        return getEvidenceForMapping(companyResource, mapping, securityContext, uriInfo);
    }

}
