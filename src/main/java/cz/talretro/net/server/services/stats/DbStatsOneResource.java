/*
 * Status endpoint at /status/db-usage giving database usage statistics for the single instance set
 * in the constructor. It takes no query parameters. getXML only checks the controller and returns
 * this object, and getList fetches the rows during serialisation.
 */
package cz.talretro.net.server.services.stats;

import com.sun.jersey.api.view.ImplicitProduces;

import cz.talretro.dao.WSDaoException;

import java.net.URI;
import java.util.Collection;

import javax.ws.rs.GET;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@ImplicitProduces("text/xml")
@XmlRootElement(name = "status")
public class DbStatsOneResource extends StatsResource {
    private String instanceName;

    public DbStatsOneResource(SecurityContext securityContext, String instanceName) {
        super(securityContext);
        this.instanceName = instanceName;
    }

    public DbStatsOneResource() {
    }

    @Override
    public URI getOwnURI(UriInfo uriInfo) {
        return UriBuilder.fromPath("/status/db-usage").buildFromEncoded();
    }

    @GET
    public StatsResource getXML() throws ConfigurationMissingException {
        // No server-auth check is made here, unlike the all-instances resources.
        checkController();
        return this;
    }

    @XmlElement(name = "dbUsage")
    public Collection<DbStat> getList() throws WSDaoException {
        // The instance name comes solely from the constructor; the no-argument constructor leaves
        // it null.
        return getController().listOneDb(instanceName);
    }
}
