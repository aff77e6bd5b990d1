/*
 * Lists connection pool infos as a "connPolInfo" document with one "info" element per entry, and
 * also serves an HTML view through the implicit-produces annotation. The collection comes only
 * through the constructor. The GET method returns the object itself for serialization.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;
import cz.talretro.net.server.monitor.data.ConnPoolInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Class representing list of connection pool infos.
 * 
 * @see cz.talretro.net.server.monitor.data.ConnPoolInfo
 */
@XmlRootElement(name = "connPolInfo")
@ImplicitProduces("text/html")
public class ConnPoolInfos implements Serializable, Documentable {
    
    private static final long serialVersionUID = 1L;
    
    /**
     * Private but annotated, so JAXB reads the field directly rather than going through a getter.
     */
    @XmlElement(name = "info")
	private Collection<ConnPoolInfo> info;

    public ConnPoolInfos(Collection<ConnPoolInfo> info) {
        this.info = info;
    }

    /**
     * Package-private and leaves info null, so getTotalCount throws NullPointerException on such
     * an instance.
     */
    ConnPoolInfos() {
        // for JAXB only
    }

    public Collection<ConnPoolInfo> getList() {
        return info;
    }
    
    public int getTotalCount() {
        return info.size();
    }
    
    @GET
    public ConnPoolInfos getXml() {
        return this;
    }
    
    /**
     * Builds a new list on each call, so changing the result affects nothing else.
     */
    public Collection<DataType> getSupportedFormats() {
        return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
    }

    /**
     * These page titles use the "threads" message keys.
     */
    public String getName() {
        return "threads.list";
    }

    public String getShortName() {
        return "threads.goBack";
    }

}
