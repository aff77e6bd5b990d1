/*
 * Builds three lookup tables of descriptors for one family of evidence types (by primary path, by
 * alias and by type) and creates configured evidence resources from them. The constructor fills
 * the tables from every given type and rejects conflicting paths. The ForPath, ForAliases and
 * ForType getters choose a descriptor and instantiate its resource class reflectively, after which
 * the subclass's setupEvidence attaches the company resource, user context and security context.
 * REAL covers EvidenceType and VIRTUAL covers VirtualEvidenceType.
 */
package cz.talretro.net.server.services;

import cz.talretro.api.EvidenceType;
import cz.talretro.api.EvidenceTypeContract;
import cz.talretro.api.VirtualEvidenceType;

import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriInfo;

public abstract class EvidenceResourceMapping<T extends EvidenceTypeContract, R, RD extends AbstractEvidenceResourceDescriptor<T, R>> {

    /**
     * Keyed by each type's primary path.
     */
    private Map<String, RD> pathMapping = new HashMap<>();
    /**
     * Alias path to descriptor; several aliases can share one descriptor.
     */
    private Map<String, RD> aliasMapping = new HashMap<>();
    /**
     * One entry per type, sharing the descriptor stored under its path.
     */
    private Map<T, RD> evidenceTypeMapping = new HashMap<>();

    public EvidenceResourceMapping(T[] evidenceTypes) {
        for (T et : evidenceTypes) {
            RD resourceMapping = buildEvidenceResourceDescriptor(et);
            String path = et.getPath();

            // A primary path must not already be any earlier type's path or alias; such a clash
            // throws IllegalArgumentException and stops construction.
            if (pathMapping.containsKey(path) || aliasMapping.containsKey(path)) {
                throw new IllegalArgumentException("Duplicate mapping for " + et + ", path: " + path);
            } else {
                pathMapping.put(path, resourceMapping);
                evidenceTypeMapping.put(et, resourceMapping);
            }

            // An alias may repeat an entry of its own type, even its own primary path, but not one
            // belonging to another type. A repeated alias of the same type simply overwrites it
            // with the same descriptor.
            for (String alias : et.getAliasPaths()) {
                if (pathMapping.containsKey(alias) && !pathMapping.get(alias).getEvidenceType().equals(et)) {
                    throw new IllegalArgumentException("Duplicate mapping for " + et + ", alias: " + alias
                            + " original: " + pathMapping.get(alias));
                }
                if (aliasMapping.containsKey(alias) && !aliasMapping.get(alias).getEvidenceType().equals(et)) {
                    throw new IllegalArgumentException("Duplicate mapping for " + et + ", alias: " + alias
                            + " original: " + aliasMapping.get(alias));
                }
                aliasMapping.put(alias, resourceMapping);
            }
        }
    }

    /**
     * Called from this constructor before any subclass fields are initialised, so implementations
     * should rely only on the type argument.
     */
    protected abstract RD buildEvidenceResourceDescriptor(T evidenceType);

    public RD getDescriptorForPath(String path) {
        return pathMapping.get(path);
    }

    public RD getDescriptorForAliases(String path) {
        return aliasMapping.get(path);
    }

    public RD getDescriptorForType(T evidenceType) {
        return evidenceTypeMapping.get(evidenceType);
    }

    private R createEvidenceForDescriptor(AbstractCompanyResource companyResource, RD descriptor,
            SecurityContext securityContext, UriInfo ui) {
        R evidenceResource;
        try {
            // An unknown path or type yields null before any reflection is attempted.
            if (descriptor == null) {
                return null;
            }
            // Requires an accessible no-argument constructor on the resource class; reflective
            // failures are rethrown as unchecked exceptions.
            evidenceResource = descriptor.getEvidenceResourceClass().newInstance();
        } catch (InstantiationException ex) {
            throw new RuntimeException(ex);
        } catch (IllegalAccessException ex) {
            throw new RuntimeException(ex);
        }
        // Every call produces a new, fully set-up instance; nothing is cached.
        setupEvidence(evidenceResource, companyResource, descriptor, securityContext, ui);
        return evidenceResource;
    }

    protected abstract void setupEvidence(R evidenceResource, AbstractCompanyResource companyResource, RD descriptor,
            SecurityContext securityContext, UriInfo ui);

    public R getEvidenceForPath(AbstractCompanyResource companyResource, String path,
            SecurityContext securityContext, UriInfo ui) {
        RD descriptor = getDescriptorForPath(path);
        return createEvidenceForDescriptor(companyResource, descriptor, securityContext, ui);
    }

    /**
     * Aliases only; the accessor tries getEvidenceForPath first.
     */
    public R getEvidenceForAliases(AbstractCompanyResource companyResource, String path,
            SecurityContext securityContext, UriInfo ui) {
        RD descriptor = getDescriptorForAliases(path);
        return createEvidenceForDescriptor(companyResource, descriptor, securityContext, ui);
    }

    public R getEvidenceForType(AbstractCompanyResource companyResource, T evidenceType,
            SecurityContext securityContext, UriInfo ui) {
        RD descriptor = getDescriptorForType(evidenceType);
        return createEvidenceForDescriptor(companyResource, descriptor, securityContext, ui);
    }

    public static class EvidenceResourceDescriptor extends
            AbstractEvidenceResourceDescriptor<EvidenceType, EvidenceResource> {

        public EvidenceResourceDescriptor(EvidenceType evidenceType) {
            super(evidenceType);
        }
    }

    /**
     * Built during class initialisation from every EvidenceType value, so a duplicate path or
     * alias makes loading this class fail.
     */
    public static final EvidenceResourceMapping<EvidenceType, EvidenceResource, EvidenceResourceDescriptor> REAL = new EvidenceResourceMapping<EvidenceType, EvidenceResource, EvidenceResourceDescriptor>(
            EvidenceType.values()) {

        @Override
        protected EvidenceResourceDescriptor buildEvidenceResourceDescriptor(EvidenceType evidenceType) {
            return new EvidenceResourceDescriptor(evidenceType);
        }

        @Override
        protected void setupEvidence(EvidenceResource evidenceResource, AbstractCompanyResource companyResource,
                EvidenceResourceDescriptor descriptor, SecurityContext securityContext, UriInfo ui) {
            // An alias lookup returns the same descriptor as the primary path, so the setup here
            // does not depend on which of the two matched.
            evidenceResource.setup(companyResource.getUserContext(), descriptor.getPath(), descriptor
                    .getEvidenceType(), companyResource, securityContext, ui);
        }

    };

    public static class VirtualEvidenceResourceDescriptor extends
            AbstractEvidenceResourceDescriptor<VirtualEvidenceType, VirtualEvidenceResource> {

        public VirtualEvidenceResourceDescriptor(VirtualEvidenceType evidenceType) {
            super(evidenceType);
        }
    }

    /**
     * Built the same way from every VirtualEvidenceType value, in a table separate from the real
     * types.
     */
    public static final EvidenceResourceMapping<VirtualEvidenceType, VirtualEvidenceResource, VirtualEvidenceResourceDescriptor> VIRTUAL = new EvidenceResourceMapping<VirtualEvidenceType, VirtualEvidenceResource, VirtualEvidenceResourceDescriptor>(
            VirtualEvidenceType.values()) {

        @Override
        protected VirtualEvidenceResourceDescriptor buildEvidenceResourceDescriptor(VirtualEvidenceType evidenceType) {
            return new VirtualEvidenceResourceDescriptor(evidenceType);
        }

        @Override
        protected void setupEvidence(VirtualEvidenceResource evidenceResource, AbstractCompanyResource companyResource,
                VirtualEvidenceResourceDescriptor descriptor, SecurityContext securityContext, UriInfo ui) {
            // Virtual resources receive only the type, the user context and the security context;
            // the path and URI info are not passed.
            evidenceResource.setup(descriptor.getEvidenceType(), companyResource.getUserContext(), securityContext);
        }

    };

}
