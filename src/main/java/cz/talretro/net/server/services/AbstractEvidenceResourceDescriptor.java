package cz.talretro.net.server.services;

import cz.talretro.api.EvidenceTypeContract;

/**
 * Maps an evidence type to its resource class, which is loaded by name.
 */
public abstract class AbstractEvidenceResourceDescriptor<T extends EvidenceTypeContract, R> {

    private T evidenceType;
    private Class<? extends R> evidenceResourceClass;

    public AbstractEvidenceResourceDescriptor(T evidenceType) {
        this.evidenceType = evidenceType;
    }

    /**
     * Načte java třídu resource
     * @return třída
     */
    public Class<? extends R> getEvidenceResourceClass() {
        // The class is loaded on first call and then cached. A missing class throws
        // RuntimeException on every call, because nothing is cached on failure. The cast to R is
        // unchecked, so a wrong class only fails where it is used.
        if (evidenceResourceClass == null) {
            try {
                evidenceResourceClass = (Class<? extends R>) Class.forName(evidenceType.getResourceClass());
            } catch (ClassNotFoundException e) {
                throw new RuntimeException(e);
            }
        }
        return evidenceResourceClass;
    }

    /**
     * Vrací typ evidence
     * @return typ evidence
     */
    public T getEvidenceType() {
        return evidenceType;
    }

    /**
     * Generuje cestu k hlavní evidenci
     * @return prefix
     */
    public String getPath() {
        return getEvidenceType().getPath();
    }

    /**
     * Vrací alternativní cesty k evidenci
     * @return alternativní cesty
     */
    public String[] getAliasPaths() {
        return getEvidenceType().getAliasPaths();
    }

}
