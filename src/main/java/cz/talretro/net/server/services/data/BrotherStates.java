/*
 * Lists brother states as a "clusters" document with one "cluster" element per state, and also
 * serves an HTML view through the implicit-produces annotation. Its GET method returns the object
 * itself for the JAX-RS runtime to serialize. getBrothers and getList return the same collection.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.brotherdiscovery.BrotherState;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "clusters")
@ImplicitProduces("text/html")
public class BrotherStates implements Serializable, Documentable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Public so JAXB marshals it directly, and both getters hand out this reference.
     */
    @XmlElement(name = "cluster")
	public Collection<BrotherState> brothers;

    public BrotherStates(Collection<BrotherState> brothers) {
        this.brothers = brothers;
    }

    /**
     * Leaves the collection null, so getTotalCount throws NullPointerException until one is set.
     */
    public BrotherStates() {
        // for JAXB only
    }

    public Collection<BrotherState> getBrothers() {
        return brothers;
    }

    public Collection<BrotherState> getList() {
        return brothers;
    }
    
    public int getTotalCount() {
        return brothers.size();
    }
    
    @GET
    public BrotherStates getXml() {
        return this;
    }
    
    /**
     * Builds a new list on each call, so a caller may change the result freely.
     */
    public Collection<DataType> getSupportedFormats() {
        return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
    }

    /**
     * Returns message keys rather than display text.
     */
    public String getName() {
        return "brothers.list";
    }

    public String getShortName() {
        return "brothers.goBack";
    }
}
