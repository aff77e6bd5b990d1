/*
 * Serializable holder for one relation: its evidence type, name and URL, set through the
 * constructor or the public fields and read back through getters.
 */
package cz.talretro.net.server.services.data;

import cz.talretro.api.EvidenceType;

import java.io.Serializable;

public class RelationDescriptor implements Serializable {
    private static final long serialVersionUID = 1L;

    public String url;
    public EvidenceType evidenceType;
    public String name;

    public RelationDescriptor() {
    }

    /**
     * The argument order (type, name, url) differs from the field order.
     */
    public RelationDescriptor(EvidenceType evidenceType, String name, String url) {
        this.url = url;
        this.evidenceType = evidenceType;
        this.name = name;
    }

    public EvidenceType getEvidenceType() {
        return evidenceType;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }
}
