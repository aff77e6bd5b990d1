/*
 * Marshals a collection of constants as a "talretro" document that carries a version attribute,
 * with a "constants" wrapper holding one "constant" element per entry. The collection comes from
 * the constructor or the setter, and the getter returns it unchanged.
 */
package cz.talretro.net.server.services.data;

import java.io.Serializable;
import java.util.Collection;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Constant is system value of selected type.
 *
 */
@XmlRootElement(name = "talretro")
public class Constants implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Final with a literal initializer, so every instance reports "1.0".
     */
    @XmlAttribute
    public final String version = "1.0";

    private Collection<Constant> constants;

    /**
     * Leaves the collection null, which marshals with no constant entries.
     */
    public Constants() {
    }

    public Constants(Collection<Constant> constants) {
        this.constants = constants;
    }

    /**
     * Returns all known constants
     *
     * @return Constants
     */
    @XmlElementWrapper(name = "constants")
    @XmlElement(name = "constant")
    public Collection<Constant> getConstants() {
        return constants;
    }

    /**
     * Replaces the reference rather than copying, so later changes to the passed collection are
     * seen.
     */
    public void setConstants(Collection<Constant> constants) {
        this.constants = constants;
    }
}
