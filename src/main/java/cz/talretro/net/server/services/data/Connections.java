/*
 * Lists connections for a connections page or for XML and JSON output, with one "connection"
 * element per entry. Two totals are offered. getTotalCount counts entries, while
 * getTotalConnectionCount sums each entry's count. The GET method returns the object itself for
 * serialization.
 */
package cz.talretro.net.server.services.data;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.api.DataType;
import cz.talretro.net.server.action.Documentable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
@ImplicitProduces("text/html")
public class Connections implements Serializable, Documentable {

    private static final long serialVersionUID = 1L;
    
    /**
     * Public so JAXB marshals it directly, and getConnections and getList return this reference.
     */
    @XmlElement
	public Collection<Connection> connection;

    public Connections(Collection<Connection> connection) {
        this.connection = connection;
    }

    /**
     * Leaves the collection null, so both totals throw NullPointerException until one is set.
     */
    public Connections() {
        // for JAXB only
    }

    public Collection<Connection> getConnections() {
        return connection;
    }

    public Collection<Connection> getList() {
        return connection;
    }
    
    public int getTotalCount() {
        return connection.size();
    }

	/**
	 * Adds up the per-entry counts; two entries with counts 2 and 3 give 5, while getTotalCount
	 * gives 2. An empty list gives 0.
	 */
	public int getTotalConnectionCount() {
		int result = 0;
		for (Connection c : connection) {
			result += c.getCount();
		}
		return result;
	}
    
    @GET
    public Connections getXml() {
        return this;
    }
    
    public Collection<DataType> getSupportedFormats() {
        return new ArrayList<DataType>(Arrays.asList(DataType.xml, DataType.json));
    }

    /**
     * These message keys are shared with AuthSessionInfos.
     */
    public String getName() {
        return "connections.list";
    }

    public String getShortName() {
        return "connections.goBack";
    }

}
